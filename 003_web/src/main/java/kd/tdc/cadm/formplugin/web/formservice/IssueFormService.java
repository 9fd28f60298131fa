/*
 * Builds a PDF of the chosen notice document through the platform print service, then either shows
 * it in a modal preview form or sends it to the browser as a download. Both public actions call
 * createIssueFilePdfUrl first and stop when it returns an empty string, which happens when no
 * notice document is chosen.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 任免通知文件下载预览服务类
 */
public class IssueFormService {

    /**
     * 生成任命通知文件Url
     */
    public String createIssueFilePdfUrl(IDataModel model, IFormView formView) {
        String pageId = formView.getPageId();
        String formId = formView.getFormShowParameter().getFormId();
        DynamicObject fileObject = model.getDataEntity().getDynamicObject("appnoticedoc");
        if (fileObject == null) {
            // 请先选择签发通知文件
            formView.showErrorNotification(ResManager.loadKDString("请先选择签发通知文件", "IssueFormService_0", "tdc-cadm-formplugin", new Object[0]));
            // Returning empty rather than null lets both callers skip with one isEmpty check after
            // the error is shown.
            return "";
        }

        List<Object> pkIds = new ArrayList<>(10);
        // On the cadm_appointissue form the current record's id is printed; from any other form
        // the records come from the ids custom parameter, which the opener must set, since addAll
        // throws on null.
        if ("cadm_appointissue".equals(formId)) {
            Object pkId = model.getValue("id");
            pkIds.add(pkId);
        } else {
            @SuppressWarnings("unchecked")
            List<Object> ids = (List<Object>) formView.getFormShowParameter().getCustomParam("ids");
            pkIds.addAll(ids);
        }

        // The chosen notice document's id is used as the print template id, both for the task and
        // to load its print metadata.
        String templateId = fileObject.getString("id");

        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setTplId(templateId);
        task.setPageId(pageId);
        task.setPrintType("billForm");
        PrintMetadata printMetadata = PrintMetadataUtil.getPrintMetadata(templateId);
        task.setMetadata(printMetadata);
        task.setPkIds(pkIds);
        PrintWork work = new PrintWork();
        work.add(task);
        work.setPrintLang(RequestContext.get().getLang().toString());
        work.setPageId(pageId);
        work.setExpType("pdf");

        // The result is cast to String and used as the PDF URL by both callers.
        return (String) DispatchServiceHelper.invokeBOSService("bos", "BosPrintService", "doPreview", new Object[]{work});
    }

    public void previewIssueFile(IDataModel model, IFormView formView) {
        String pdfUrl = createIssueFilePdfUrl(model, formView);
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_printpreview");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, String> reservedSpace = new HashMap<>(16);
            reservedSpace.put("reservedSpace", "true");
            para.getOpenStyle().setCustParam(reservedSpace);
            para.setCustomParam("src", pdfUrl);
            formView.showForm(para);
        }
    }

    public void downloadIssueFile(IDataModel model, IFormView formView) {
        String pdfUrl = createIssueFilePdfUrl(model, formView);
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            String downloadUrl = pdfUrl;
            // For download, print.do in the URL is swapped for download.do; a URL without it is
            // passed on unchanged.
            if (pdfUrl.contains("print.do")) {
                downloadUrl = pdfUrl.replace("print.do", "download.do");
            }
            formView.download(downloadUrl);
        }
    }

}
