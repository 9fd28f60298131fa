// Stand-in engine for the platform's list views: the rows of an entity the list plug-ins filter, their columns,
// the selected rows, and the bills opened from them.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * A list view of an entity. Columns: the metadata's "listColumns" (default: the header fields); common filter
 * columns: "filterColumns" ({"org.name": default value}); a filter column's non-empty default value filters the rows.
 * Runner API besides {@link FormView}'s: {@link #openList(String)}, {@link #select(String...)}, {@link #openBill(Object)},
 * {@link #filter(String)}; {@link #refresh()} reloads the rows.
 */
public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();

    ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** Opens the list of an entity, as the runner's user would. */
    public static ListView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        return (ListView) show(parameter, null);
    }

    @Override
    protected String pluginListName() {
        return "listPlugins";
    }

    @Override
    protected boolean loadData() {
        if (meta != null) {
            Iterator<Map.Entry<String, JsonNode>> columns = meta.path("filterColumns").fields();
            while (columns.hasNext()) {
                Map.Entry<String, JsonNode> column = columns.next();
                FilterColumn filterColumn = new FilterColumn(column.getKey());
                filterColumn.setDefaultValue(column.getValue().asText());
                filterColumns.add(filterColumn);
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(init);
        }
        refresh();
        return true;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            list.add((AbstractListPlugin) plugin);
        }
        return list;
    }

    /** Loads the rows: setFilter, beforeCreateListColumns, the query, then packageData for every cell. */
    public void refresh() {
        SetFilterEvent setFilter = new SetFilterEvent(this, null);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilter);
        }
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        for (FilterColumn column : filterColumns) {
            if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                filters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        List<IListColumn> columns = new ArrayList<>();
        if (meta != null && meta.has("listColumns")) {
            for (JsonNode key : meta.get("listColumns")) {
                columns.add(new ListColumn(key.asText()));
            }
        } else if (meta != null) {
            Iterator<String> fields = meta.path("fields").fieldNames();
            while (fields.hasNext()) {
                columns.add(new ListColumn(fields.next()));
            }
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columnArgs);
        }
        List<String> fixed = new ArrayList<>();
        for (IListColumn column : columns) {
            if (((ListColumn) column).isFixed()) {
                fixed.add(column.getListFieldKey());
            }
        }
        if (!fixed.isEmpty()) {
            record("fixed columns " + fixed);
        }
        rowIds.clear();
        rowIds.addAll(ids(entityId, filters, setFilter.getOrderBy()));
        record(rowIds.size() + " rows");
        for (String id : rowIds) {
            DynamicObject row = Store.load(entityId, Long.valueOf(id));
            StringBuilder line = new StringBuilder("  " + id + ":");
            for (IListColumn column : columns) {
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(column.getListFieldKey()), row,
                        cell(row, column.getListFieldKey()));
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.packageData(event);
                }
                line.append(' ').append(column.getListFieldKey()).append('=').append(event.getFormatValue());
            }
            record(line.toString());
        }
        selectedRows.retainAll(rowsOf(rowIds.toArray(new String[0])));
    }

    /** A cell's own value by its dotted path; a multi-select column joins the values of its rows with ";". */
    private static Object cell(DynamicObject row, String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && row.getDataEntityType().getProperties().get(key.substring(0, dot)) instanceof MulBasedataProp) {
            StringBuilder joined = new StringBuilder();
            for (DynamicObject item : row.getDynamicObjectCollection(key.substring(0, dot))) {
                joined.append(joined.length() > 0 ? ";" : "").append(item.get("fbasedataid" + key.substring(dot)));
            }
            return joined.toString();
        }
        Object value = row.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<ListSelectedRow> rowsOf(String[] ids) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(new ListSelectedRow(Long.valueOf(id)));
        }
        return rows;
    }

    /** Selects the rows with these ids (only rows the list shows). */
    public void select(String... ids) {
        selectedRows.clear();
        for (String id : ids) {
            if (!rowIds.contains(id)) {
                record(id + " is not in the list");
                return;
            }
        }
        selectedRows.addAll(rowsOf(ids));
        record("selected " + java.util.Arrays.toString(ids));
    }

    /** Opens the bill of a row (pk) or a new bill (null): beforeShowBill, then the bill form. */
    public void openBill(Object pk) {
        BillShowParameter parameter = billParameter(getBillFormId(), pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeShowBill(event);
        }
        showForm(parameter);
    }

    /** Opens a filter field's F7 list: filterColumnSetFilter and filterContainerBeforeF7Select, then its rows. */
    public void filter(String fieldName) {
        SetFilterEvent setFilter = new SetFilterEvent(this, fieldName);
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterColumnSetFilter(setFilter);
            plugin.filterContainerBeforeF7Select(f7);
        }
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        filters.addAll(f7.getCustomQFilters());
        String field = fieldName.substring(0, fieldName.indexOf('.') > 0 ? fieldName.indexOf('.') : fieldName.length());
        String type = fieldType(field);
        String refEntity = type.substring(type.indexOf(':') + 1);
        record("filter " + fieldName + " lists " + refEntity + " " + ids(refEntity, filters, null));
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected OperationResult runOperation(String operateKey, JsonNode op, OperateOption option) {
        switch (op == null ? "" : op.path("type").asText()) {
            case "new":
                openBill(null);
                return success();
            case "refresh":
                refresh();
                return success();
            default:
                List<DynamicObject> data = new ArrayList<>();
                for (ListSelectedRow row : selectedRows) {
                    DynamicObject obj = Store.load(getBillFormId(), row.getPrimaryKeyValue());
                    if (obj != null) {
                        data.add(obj);
                    }
                }
                return OperationRunner.run(operateKey, getBillFormId(), data.toArray(new DynamicObject[0]), option);
        }
    }
}
