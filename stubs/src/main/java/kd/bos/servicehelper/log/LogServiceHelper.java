// Stand-in for the platform class kd.bos.servicehelper.log.LogServiceHelper: each operation log is
// a stored row of entity sa_operatelog.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves one row per call, stamped with the current request user, the view's form id and the
 * current time.
 */
public class LogServiceHelper {

    public static void addLog(IFormView view, String opName, String opDescription) {
        DynamicObject log = new HRBaseServiceHelper("sa_operatelog").generateEmptyDynamicObject();
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("formid", view.getFormShowParameter().getFormId());
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("optime", new Date());
        Store.save(log);
    }
}
