/*
 * Edit plugin for a configuration record that has rich-text content and an upload. At bind time
 * the rich-text editor is filled from content_tag. The content is written back to content_tag from
 * the editor text before save, or from the client through a custom event. After a successful save,
 * the cached configuration for the record's key is removed through CadmConfigFormService. The key
 * read at bind time is kept in the page cache, so the cache entry removed is the one for the key
 * the record had before it was edited.
 */
package kd.tdc.cadm.formplugin.web.database;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmConfigFormService;

public class AppointConfigPlugin extends HRBaseDataCommonEdit implements UploadListener {
    private static final CadmConfigFormService cadmConfigFormService = ServiceFactory.getService(CadmConfigFormService.class);
    private static final String OP_SAVE = "save";
    private static final String FIELD_CONTENT_TAG = "content_tag";
    // 控件标识
    private static final String KEY_CONTENTEDITORAP = "richtext";
    private static final String OLD_KEY = "oldKey";

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded URL is stored in "value". A null or empty URL array returns
        // without changing the model.
        Object[] urls = evt.getUrls();
        if (Objects.isNull(urls) || urls.length < 1) {
            return;
        }
        this.getModel().setValue("value", urls[0]);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 找到界面的富文本控件，将model上的值放到富文本中
        String content = (String) this.getModel().getValue("content_tag");
        RichTextEditor contentEdit = (RichTextEditor) this.getView().getControl(KEY_CONTENTEDITORAP);
        contentEdit.setText(content);

        // The key is cached only when non-empty. A record without a key therefore stores nothing,
        // and afterDoOperation then skips the cache removal.
        String oldKey = this.getModel().getDataEntity().getString("key");
        if (!HRStringUtils.isEmpty(oldKey)) {
            this.getPageCache().put(OLD_KEY, oldKey);
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventArgs = evt.getEventArgs();
        // 点击保存，由于界面的富文本内容更改，需要触发服务端事件获取其内容
        if (HRStringUtils.isNotEmpty(eventArgs)) {
            // 存入数据库的富文本内容
            this.getModel().setValue(FIELD_CONTENT_TAG, eventArgs);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (OP_SAVE.equals(operateKey)) {
            // 点击保存时，获取页面富文本内容，并更新model
            RichTextEditor contentEdit = (RichTextEditor) this.getView().getControl(KEY_CONTENTEDITORAP);
            String content = contentEdit.getText();

            // Empty editor text does not overwrite content_tag, so the value already in the model
            // stays.
            if (HRStringUtils.isNotEmpty(content)) {
                // 存入数据库的富文本内容
                this.getModel().setValue(FIELD_CONTENT_TAG, content);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // Cache removal happens only after a save that succeeded, so a failed save leaves the
        // cached configuration in place.
        if (OP_SAVE.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 找到原key值
            String oldKey = this.getPageCache().get(OLD_KEY);
            // 找到真正的key
            if (HRStringUtils.isNotEmpty(oldKey)) {
                // The old key is passed through getRealKey, and its result is the cache key that
                // gets removed.
                String realKey = cadmConfigFormService.getRealKey(oldKey);
                // 删除当前table缓存数据
                cadmConfigFormService.removeCache(realKey);
            }
        }
    }
}
