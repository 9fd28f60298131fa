/*
 * Limits the collaboration bill list to bills on which the current user is one of the
 * collaboration handlers, by adding an equality filter on the handler field to the list's filters.
 * Column setup is delegated to the shared form service, which is given the person number field
 * path.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class ExpedCoopBillList extends HRDataBaseList {

    private static final FormCommonService formCommonService =
            FormServiceFactory.getService(FormCommonService.class);

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 协作人只能查看关联自己的数据
        QFilter idEqualsFilter =
                new QFilter("coophandler.fbasedataid", "=", RequestContext.get().getCurrUserId());
        evt.getQFilters().add(idEqualsFilter);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        formCommonService.beforeCreateListColumns(args, "person.number");
    }
}
