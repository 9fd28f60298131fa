/*
 * Reads brew bill data. getBrewEntry loads the bill by id from cadm_brewbill with its entry rows'
 * candidate, person, nomhandler and depemp fields and returns that entry collection, while
 * querySourcevId fetches one row of any entity by id with the properties the caller names.
 */
package kd.tdc.cadm.bussiness.domain.brew.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 酝酿评估明细 数据服务
 */
public class BrewEntryEntityService {
    private static final HRBaseServiceHelper brewBillRepository = new HRBaseServiceHelper("cadm_brewbill");

    public DynamicObjectCollection getBrewEntry(long brewId){
        DynamicObject entryEntity = brewBillRepository.queryOne("entryentity,entryentity.candidate,entryentity.person,entryentity.nomhandler,entryentity.depemp", brewId);
        return entryEntity.getDynamicObjectCollection("entryentity");
    }

    public DynamicObject querySourcevId(String entityName,String selectedProperties,long baseDataId){
        QFilter[] filters = {new QFilter("id",QCP.equals,baseDataId)};
        return QueryServiceHelper.queryOne(entityName, selectedProperties, filters);
    }
}
