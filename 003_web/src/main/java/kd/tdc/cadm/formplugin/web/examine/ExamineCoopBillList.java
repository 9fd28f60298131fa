/*
 * List plugin for examination collaboration bills. It shows only bills whose collaboration handler
 * includes the current user, sorted by collaboration status and then newest first. Column setup is
 * delegated with the person number field key, and the collaboration handler name column is
 * reformatted through the shared form service.
 */
package kd.tdc.cadm.formplugin.web.examine;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 【类简介】
 * 协作人员考察人员列表插件
 *
 */
public class ExamineCoopBillList extends HRCoreBaseList {
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);

    private static final CadmFormService cadmFormService =
            ServiceFactory.getService(CadmFormService.class);

    @Override
    public void setFilter(SetFilterEvent evt) {
        QFilter coopHandlerFilter = new QFilter("coophandler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        evt.getQFilters().add(coopHandlerFilter);
        evt.setOrderBy("coopstatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        // Only the coophandler name column is reformatted, and "coophandler" is passed as the
        // handler field to read.
        if ("coophandler.name".equals(fieldKey)) {
            cadmFormService.billListShowHandler(eve, "coophandler");
        }
    }

}
