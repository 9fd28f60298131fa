/*
 * Lists the review help bills whose cooperater is the current user, ordered by coop status
 * ascending and then newest coop creation time first. The base filters are kept and the cooperater
 * filter is appended to them, and column setup is delegated to the shared form service with the
 * person number field key.
 */
package kd.tdc.cadm.formplugin.web.review;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class ReviewHelpListPlugin extends HRCoreBaseBillList {
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 只有当前协助者才查询评议单
        setFilterEvent.getQFilters().add(new QFilter("cooperater", "=", RequestContext.get().getCurrUserId()));
        setFilterEvent.setOrderBy("coopstatus asc,coopcreatetime desc");
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        formCommonService.beforeCreateListColumns(args, "person.number");
    }
}
