/*
 * Offers the same PDF printing path as a reusable helper. buildPdfURL wraps one billForm print
 * task in a PDF print work, in the user's language, and asks the platform print service for a
 * preview URL. previewFile opens that URL in a modal print preview form. Callers supply the page,
 * form, record ids and template id themselves.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PrintFormService {

    public String buildPdfURL(String pageId, String formId, List<Object> pkIds, String printTemplateId) {
        // The template id selects both the task's template and the print metadata loaded for it.
        PrintTask task = buildPrintTask(pageId, formId, pkIds, printTemplateId);

        PrintWork work = new PrintWork();
        work.add(task);
        work.setPrintLang(RequestContext.get().getLang().toString());
        work.setPageId(pageId);
        work.setExpType("pdf");
        return (String) DispatchServiceHelper.invokeBOSService("bos", "BosPrintService", "doPreview", new Object[]{work});
    }

    private PrintTask buildPrintTask(String pageId, String formId, List<Object> pkIds, String templateId) {
        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setTplId(templateId);
        task.setPageId(pageId);
        task.setPrintType("billForm");
        PrintMetadata printMetadata = PrintMetadataUtil.getPrintMetadata(templateId);
        task.setMetadata(printMetadata);
        task.setPkIds(pkIds);
        return task;
    }

    public void previewFile(IFormView iFormView, String pdfUrl) {
        // An empty or null URL opens nothing, so the result of buildPdfURL can be passed straight
        // in.
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_printpreview");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, String> reservedSpace = Maps.newHashMap();
            // The reservedSpace option goes into the open style's custom parameters, and the PDF
            // URL goes into src for the preview form.
            reservedSpace.put("reservedSpace", "true");
            para.getOpenStyle().setCustParam(reservedSpace);
            para.setCustomParam("src", pdfUrl);
            iFormView.showForm(para);
        }
    }

}
