/*
 * Keeps message-tracking rows in cadm_msgmaintain and reads exam items. addNewAfterSendMessage
 * records a sent message under its bill id, entity name and template number with status SENT.
 * dismissingMsg later finds rows by those same three keys, retracts each message not yet withdrawn
 * and marks its row withdrawn. getExamItemData is a separate read of cadm_examitem.
 */
package kd.tdc.cadm.bussiness.domain.basedata.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.common.constants.MsgMaintainConstants;

/**
 * 共用的服务类，
 * 数据操作的代码放在这里。
 */
public class AppointBaseDataDomainService {
    private final static Log logger = LogFactory.getLog(AppointBaseDataDomainService.class);

    private final static HRBaseServiceHelper appointConfigRepository = new HRBaseServiceHelper("cadm_config");

    private final static HRBaseServiceHelper appointActivityRepository = new HRBaseServiceHelper("cadm_appointactv");

    private final static HRBaseServiceHelper msgMaintainRepository = new HRBaseServiceHelper("cadm_msgmaintain");

    private final static HRBaseServiceHelper examItemRepository = new HRBaseServiceHelper("cadm_examitem");


    public static final String PLAN_CODE = "plan_code";
    public static final String DEFAULT_CAMD_ACTOR = "cadm_actor";

    public AppointBaseDataDomainService() {
    }

    /**
     * All three filters must match, so the arguments must equal the billid, entityname and type
     * written by addNewAfterSendMessage for the rows to be found.
     */
    public void dismissingMsg(Long billId, String entityName, String type) {
        QFilter billIdFilter = new QFilter("billid", QCP.equals, billId);
        QFilter entityNameFilter = new QFilter("entityname", QCP.equals, entityName);
        QFilter typeFilter = new QFilter("type", QCP.equals, type);

        DynamicObject[] dynObjs = msgMaintainRepository.query("msgid,status,modifier,modifytime", new QFilter[]{billIdFilter,entityNameFilter,typeFilter});
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject dynObj : dynObjs) {
            // Rows already WITHDRAWED are skipped, so a repeated call retracts nothing twice; e.g.
            // three rows with one already withdrawn retract two messages.
            if (!MsgMaintainConstants.WITHDRAWED.equals(dynObj.getString("status"))){
                Long msgId = dynObj.getLong("msgid");
                // The message is retracted before its row is changed, and the row then records the
                // current user and time as modifier and modify time.
                BosMessageService.retractMessage(msgId);

                dynObj.set("status",MsgMaintainConstants.WITHDRAWED);
                dynObj.set("modifier",RequestContext.get().getCurrUserId());
                dynObj.set("modifytime",new Date());
                list.add(dynObj);
            }

        }
        // Only the changed rows are saved, and nothing is written when no row changed.
        if (! list.isEmpty()){
            msgMaintainRepository.save(list.toArray(new DynamicObject[list.size()]));
        }
    }

    /**
     * 保存消息侧的信息
     * @param msgId 消息ID
     * @param senderId 发送者ID
     * @param entityNumber 实体编码
     * @param tempNumber 动作编号
     * @param bizDataId 单据ID
     */
    public void addNewAfterSendMessage(long msgId,long senderId,String entityNumber,String tempNumber,Long bizDataId){
        DynamicObject msgObj = msgMaintainRepository.generateEmptyDynamicObject();
        msgObj.set("billid",bizDataId);
        msgObj.set("entityname",entityNumber);
        msgObj.set("type",tempNumber);
        msgObj.set("msgid",msgId);
        msgObj.set("status",MsgMaintainConstants.SENT);
        msgObj.set("creator", senderId);
        msgObj.set("createtime", new Date());
        msgMaintainRepository.save(new DynamicObject[]{msgObj});

    }

    public DynamicObject[] getExamItemData() {
        // Returns current-version rows whose status is "C" and enable flag is '1', with id,
        // number, name and group, sorted by number ascending.
        QFilter hisVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        return examItemRepository.query("id,number,name,group", new QFilter[]{hisVersionFilter, statusFilter, enableFilter}, "number asc");
    }
}
