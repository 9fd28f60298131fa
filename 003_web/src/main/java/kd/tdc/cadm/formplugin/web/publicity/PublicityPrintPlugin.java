/*
 * Prepares publicity bill print data. customPrintDataEntities loads the bills for the ids being
 * printed and rebuilds each as a fresh object holding the nominate bill, a combined person name
 * and number, and the appointment date. afterLoadData then adjusts the loaded row sets for each
 * data source.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;

/**
 * 公示单打印插件
 *
 */
public class PublicityPrintPlugin extends AbstractPrintPlugin {

    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);

    /**
     * Property paths into the nominate bill; the name path is overwritten on the printed object
     * with the name and number joined by a space.
     */
    private static final String NOMINATE_PERSON_NAME = "nominatebill.person.name";
    private static final String NOMINATE_PERSON_NUMBER = "nominatebill.person.number";
    private static final String NOMINATE_APPOINTDATE = "nominatebill.appointdate";


    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);

    }


    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        if ("cadm_publicity".equals(dsName)) {
            dataRowSets.forEach(dataRowSet -> {
                dataRowSet.put("pubfilenum",new TextField("file number"));
            });
            dataRowSets.forEach(dataRowSet -> {
                dataRowSet.put("pubstartdate", new DateTimeField(new Timestamp(new Date().getTime())));
            });

        }
        if ("cadm_nominatebill".equals(dsName)) {
            for (int i = 0, size = dataRowSets.size(); i < size; i++) {
                // Inserting a copy of each row in front of itself duplicates every row in place.
                // For example, with [A, B]: i=0 inserts A at 0, giving [A, A, B]; i=1 inserts the
                // element at 2, which is B, giving [A, A, B, B]. The size is captured before the
                // loop, so it runs once per original row.
                dataRowSets.add(2 * i, dataRowSets.get(2 * i));
            }
        }


    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        evt.getCustomDataRows();

    }

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs args) {
        // 校验数据合法性
        if (CollectionUtils.isEmpty(args.getPkIds())) {
            // With no ids, the print entities are left as the framework supplied them.
            return;
        }
        // 获取公示单数据
        DynamicObject[] pubBills = publicityBillApplicationService.queryPublicityBillById("id,nominatebill,pubfile,pubstartdate,pubenddate",
                args.getPkIds());

        // 重组数据
        args.setDataEntities(constructData(pubBills));
    }


    private List<DynamicObject> constructData(DynamicObject[] bills) {
        List<DynamicObject> pubBillList = new ArrayList<>();
        // The entity type is taken from the first bill so the empty objects match the queried
        // type, which requires at least one bill to be returned.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(bills[0].getDataEntityType().getName());
        Arrays.stream(bills).forEach(bill -> {
            DynamicObject emptyBill = serviceHelper.generateEmptyDynamicObject();
            // 拟任对象
            emptyBill.set("nominatebill", bill.get("nominatebill"));
            // Joins the name and the number with a space; for example name "A" and number "001"
            // give "A 001", and a null name prints as "null".
            emptyBill.set(NOMINATE_PERSON_NAME, bill.get(NOMINATE_PERSON_NAME) + " " + bill.get(NOMINATE_PERSON_NUMBER));
            // 任命日期
            Date appointDate = bill.getDate(NOMINATE_APPOINTDATE);
            // The date is set only when present, so a missing appointment date leaves the empty
            // object's default value.
            if (!Objects.isNull(appointDate)) {
                emptyBill.set(NOMINATE_APPOINTDATE, appointDate);
            }
            pubBillList.add(emptyBill);
        });
        return pubBillList;
    }
}
