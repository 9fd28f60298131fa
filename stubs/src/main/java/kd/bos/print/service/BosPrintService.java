// Stand-in for the platform's print service BosPrintService (reached through DispatchServiceHelper).
// The renderer is not rebuilt: the bills are read from the template's form, the print service
// plug-ins of the printed form ("printPlugins" in its metadata) may replace them, the template's
// print plug-ins run over the rows of its fields (then over those of its other data sources: the
// rows the bills refer to), and the rows are written to a plain text file whose path is returned as
// the preview URL.
package kd.bos.print.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

public class BosPrintService {

    public String doPreview(PrintWork work) {
        StringBuilder out = new StringBuilder();
        for (PrintTask task : work.getTaskList()) {
            PrintMetadata tpl = task.getMetadata();
            if (tpl == null) {
                throw new IllegalStateException("print template " + task.getTplId() + " not found");
            }
            // The template's own form is the data source; the task's form id names the printing page.
            String dsName = tpl.getFormId() != null ? tpl.getFormId() : task.getFormId();
            List<Object> plugins = new ArrayList<>();
            JsonNode form = EntityMetadataCache.getFormJson(task.getFormId());
            List<String> classNames = new ArrayList<>();
            if (form != null) {
                for (JsonNode className : form.path("printPlugins")) {
                    classNames.add(className.asText());
                }
            }
            classNames.addAll(tpl.getPlugins());
            for (String className : classNames) {
                plugins.add(FormView.newInstance(className));
            }
            List<DynamicObject> entities = new ArrayList<>();
            for (Object pk : task.getPkIds()) {
                DynamicObject bill = Store.load(dsName, pk);
                if (bill != null) {
                    entities.add(bill);
                }
            }
            CustomPrintDataEntitiesArgs dataArgs = new CustomPrintDataEntitiesArgs(task.getPkIds(), entities);
            for (Object plugin : plugins) {
                if (plugin instanceof AbstractPrintServicePlugin) {
                    ((AbstractPrintServicePlugin) plugin).customPrintDataEntities(dataArgs);
                }
            }
            Map<String, List<DynamicObject>> sources = new LinkedHashMap<>();
            sources.put(dsName, dataArgs.getDataEntities());
            for (String other : tpl.getOtherSources().keySet()) {
                sources.put(other, referenced(dsName, dataArgs.getDataEntities(), other));
            }
            for (Map.Entry<String, List<DynamicObject>> source : sources.entrySet()) {
                List<String> fields = source.getKey().equals(dsName) ? tpl.getFields()
                        : tpl.getOtherSources().get(source.getKey());
                printSource(out, tpl.getNumber(), new PrtDataSource(source.getKey()), source.getValue(), fields, plugins);
            }
        }
        try {
            Path file = Files.createTempFile("print-" + work.getPageId() + "-", "." + work.getExpType() + ".txt");
            Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8));
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One data source of the template: its rows, the print plug-ins' load events, then the rows written out. */
    private static void printSource(StringBuilder out, String tplNumber, PrtDataSource ds, List<DynamicObject> entities,
                                    List<String> fields, List<Object> plugins) {
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractPrintPlugin) {
                ((AbstractPrintPlugin) plugin).beforeLoadData(new BeforeLoadDataEvent());
            }
        }
        List<DataRowSet> rows = new ArrayList<>();
        for (DynamicObject entity : entities) {
            DataRowSet row = new DataRowSet();
            for (String field : fields) {
                Object value = entity.get(field);
                row.put(field, value instanceof Date ? new DateTimeField((Date) value) : new TextField(text(value)));
            }
            rows.add(row);
        }
        List<DataRowSet> customRows = new ArrayList<>();
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractPrintPlugin) {
                ((AbstractPrintPlugin) plugin).loadCustomData(new CustomDataLoadEvent(customRows));
            }
        }
        rows.addAll(customRows);
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractPrintPlugin) {
                ((AbstractPrintPlugin) plugin).afterLoadData(new AfterLoadDataEvent(ds, rows));
            }
        }
        out.append("template ").append(tplNumber).append(" source ").append(ds.getDsName()).append('\n');
        for (DataRowSet row : rows) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, Field> cell : row.getFields().entrySet()) {
                line.append(line.length() == 0 ? "" : "\t").append(cell.getKey()).append('=').append(cell.getValue());
            }
            out.append(line).append('\n');
        }
    }

    /** The rows of another data source: the rows of that entity the printed bills refer to by a base data field. */
    private static List<DynamicObject> referenced(String dsName, List<DynamicObject> bills, String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> fields = EntityMetadataCache.getFormJson(dsName).path("fields").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (("basedata:" + entity).equals(field.getValue().asText())) {
                for (DynamicObject bill : bills) {
                    if (bill.getDynamicObject(field.getKey()) != null) {
                        rows.add(bill.getDynamicObject(field.getKey()));
                    }
                }
            }
        }
        return rows;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : value.toString();
    }
}
