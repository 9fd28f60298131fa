package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量操作在表单方案
 *
 */
public interface IBatchOpFormService {

    /**
     * 调用校验器before doOperation
     *
     * @param args         事件参数
     * @param opKey        操作key
     * @param formPlugin   FormPlugin
     */
    void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String opKey, AbstractFormPlugin formPlugin);

    /**
     * doOperation避免二次校验关闭执行的回调
     *
     * @param returnData 返回值
     * @param opKey      操作Key
     * @param formPlugin FormPlugin
     */
    void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin);

    /**
     * The base class leaves this empty, so subclasses override it when they need it.
     */
    void doOperationConfirmCallBack(AbstractFormPlugin formPlugin);

    /**
     * The base implementation refreshes the view only when the result exists and reports success.
     */
    void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin);

}
