// Stand-in for the tdcs app's plug-in of its batch confirm page (form tdcs_batchconfirm, opened
// through ConfirmPageUtil): shows the counts, offers the rows as a sheet, and on OK returns
// {"iscofirm": true} plus, on the reason page, "details" = the entered reason.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchConfirmPlugin extends AbstractFormPlugin {

    private static final String[] LABELS = {"allnumlbl", "fitnumlbl", "fitlbl", "nofitnumlbl", "nofitlbl", "finallbl"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "btnexport");
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        for (String key : LABELS) {
            ((Label) getControl(key)).setText(parameter.getCustomParam(key));
        }
        String reasonName = parameter.getCustomParam("reasonname");
        if (reasonName == null) {
            getView().setVisible(false, "reasonlbl", "details");
        } else {
            ((Label) getControl("reasonlbl")).setText(reasonName);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnexport".equals(key)) {
            getView().download(writeSheet());
        } else if ("btnok".equals(key)) {
            Map<String, Object> result = new HashMap<>();
            result.put("iscofirm", Boolean.TRUE);
            if (getView().getFormShowParameter().getCustomParam("reasonname") != null) {
                result.put("details", getModel().getValue("details"));
            }
            getView().returnDataToParent(result);
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    /** Writes the rows as a comma-separated sheet (captions first) and returns its path. */
    private String writeSheet() {
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Map<String, Object>> heads = parameter.getCustomParam("exporthead");
        List<Map<String, Object>> rows = parameter.getCustomParam("exportdata");
        StringBuilder sheet = new StringBuilder();
        for (int i = 0; i < heads.size(); i++) {
            sheet.append(i == 0 ? "" : ",").append(cell(heads.get(i).get("caption")));
        }
        sheet.append('\n');
        for (Map<String, Object> row : rows) {
            for (int i = 0; i < heads.size(); i++) {
                sheet.append(i == 0 ? "" : ",").append(cell(row.get(heads.get(i).get("key"))));
            }
            sheet.append('\n');
        }
        try {
            Path file = Files.createTempFile(parameter.getCustomParam("excelname") + "-", ".csv");
            Files.write(file, sheet.toString().getBytes(StandardCharsets.UTF_8));
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String cell(Object value) {
        return value == null ? "" : "\"" + value.toString().replace("\"", "\"\"") + "\"";
    }
}
