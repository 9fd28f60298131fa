// Stand-in engine for the platform's form views: a view built from metadata/<formId>.json that fires the plug-in
// events as the platform does and records what the user would see.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Rate;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A form view. The runner drives views through this API:
 * <ul>
 * <li>{@link #open(String, Object, Map)} opens a form, new (pk null) or stored (pk); {@link ListView#openList(String)}
 * opens the list of an entity. Both return null when the form did not open (the reason is recorded).</li>
 * <li>{@link #setText(String, int, String)} types a value into a header field (row -1) or an entry cell (row &gt;= 0):
 * propertyChanged (a rich text editor just takes the text); {@link #click(String)}, {@link #itemClick(String, String)},
 * {@link #hyperLink(String, int, String)},
 * {@link #rate(String, String)}, {@link #upload(String, String...)}, {@link #customEvent(String, String, String)} are
 * the user's other acts; {@link #f7(String, int, String...)} opens a base data field's F7 list and picks rows from it.</li>
 * <li>{@link #invokeOperation(String)} runs an operation as its button would; {@link #confirm(boolean)} answers the
 * open confirm box; {@link #closeWith(Object)} returns data and closes (the parent's closedCallBack);
 * {@link #lastChild()} / {@link #child(String)} give the forms this view showed.</li>
 * <li>{@link #takeRecords()} returns (and clears) the lines recorded since the last call: notifications, messages,
 * confirm boxes, shown and closed forms, visibility, enabled state, captions, control changes, operation results;
 * {@link #describe()} tells the view's current state.</li>
 * </ul>
 * Lists ({@link ListView}) add: select, openBill (a row's bill), filter (a filter field's F7 list).
 * {@link #selectEntryRow(String, int)} makes a row the current row of an entry (for card and row operations).
 * <p>
 * Metadata read besides fields and entries: "plugins" (for lists "listPlugins"); "controls" {key: control class simple
 * name of kd.bos.form.control/field/container/cardentry, e.g. Button, Label, Toolbar, EntryGrid, CardEntry, Container,
 * TabPage, BasedataEdit, DateTimeEdit}, keys not named there get the control their field or entry implies;
 * "formType" ("base" or "dynamic"; default a bill) for the show parameter the runner opens it with; "caption";
 * "operations" {key: {"type", "name", "entry"}}: the view runs new, refresh and deleteentry itself, any other type
 * through {@link OperationRunner}.
 */
public class FormView implements IFormView {

    private static final List<String> RECORDS = new ArrayList<>();
    private static final ObjectMapper JSON = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private static int pageSeq;

    protected final FormShowParameter parameter;
    protected final JsonNode meta;
    protected final String entityId;
    protected final FormView parent;
    protected final String pageId;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    protected final IPageCache pageCache = new PageCache();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<String, String> runtimeControlTypes = new HashMap<>();
    protected final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    protected final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    protected final Map<String, Boolean> enabled = new LinkedHashMap<>();
    protected final List<FormView> children = new ArrayList<>();
    protected ConfirmCallBackListener pendingConfirm;
    protected MessageBoxOptions pendingOptions;
    protected Object returnData;
    protected boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = EntityMetadataCache.getFormJson(parameter.getFormId());
        this.entityId = parameter.getFormId();
        this.pageId = "page" + (++pageSeq);
        this.model = new AbstractFormDataModel(entityId);
        this.model.setChangeListener(this::firePropertyChanged);
    }

    // ---------------------------------------------------------------- runner API

    /** Opens a form as the runner's user would (a bill, a base data form or a dialog, by the metadata's "formType"). */
    public static FormView open(String formId, Object pk, Map<String, Object> customParams) {
        JsonNode json = EntityMetadataCache.getFormJson(formId);
        FormShowParameter parameter = json != null && "dynamic".equals(json.path("formType").asText())
                ? new FormShowParameter() : billParameter(formId, pk);
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return show(parameter, null);
    }

    /** The show parameter of a bill (a base data form by the metadata's "formType"), new when pk is null. */
    static BillShowParameter billParameter(String formId, Object pk) {
        JsonNode json = EntityMetadataCache.getFormJson(formId);
        BillShowParameter bill = json != null && "base".equals(json.path("formType").asText())
                ? new BaseShowParameter() : new BillShowParameter();
        bill.setFormId(formId);
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return bill;
    }

    /** Returns and clears what was recorded since the last call. */
    public static List<String> takeRecords() {
        List<String> lines = new ArrayList<>(RECORDS);
        RECORDS.clear();
        return lines;
    }

    public void record(String line) {
        RECORDS.add("[" + parameter.getFormId() + "] " + line);
    }

    /** Types text into a header field (row -1) or an entry cell; multi-select fields take ids separated by commas. */
    public void setText(String field, int row, String text) {
        if (fieldType(field).isEmpty() && getControl(field) instanceof kd.bos.form.control.RichTextEditor) {
            ((kd.bos.form.control.RichTextEditor) getControl(field)).setText(text);
            return;
        }
        if (isLocked(field)) {
            record(field + " is locked");
            return;
        }
        String type = fieldType(field);
        Object value = text;
        if (type.startsWith("mulbasedata:")) {
            value = text.isEmpty() ? new Object[0] : text.split(",");
        } else if (text.isEmpty()) {
            value = null;
        }
        if (row >= 0) {
            model.setEntryCurrentRowIndex(entryOfField(field), row);
        }
        model.setValue(field, value, row);
    }

    /** Makes a row the current row of an entry (a card or grid row the user picks). */
    public void selectEntryRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Button();
            control.setKey(key);
            control.setView(this);
        }
        List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key, new ArrayList<>()));
        if (control instanceof Button) {
            listeners.addAll(((Button) control).getClickListeners());
        }
        EventObject event = new EventObject(control);
        for (ClickListener listener : listeners) {
            listener.click(event);
        }
    }

    public void itemClick(String toolbarKey, String itemKey) {
        Control control = getControl(toolbarKey);
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>()));
        if (control instanceof Toolbar) {
            listeners.addAll(((Toolbar) control).getItemClickListeners());
        }
        ItemClickEvent event = new ItemClickEvent(control, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(event);
        }
    }

    public void hyperLink(String entryKey, int row, String field) {
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener listener : grid.getHyperLinkListeners()) {
            listener.hyperLinkClick(event);
        }
    }

    public void rate(String key, String score) {
        Rate rate = getControl(key);
        rate.setRateScore(new java.math.BigDecimal(score));
        RateEvent event = new RateEvent(rate, rate.getRateScore());
        for (RateListener listener : rate.getRateListeners()) {
            listener.update(event);
        }
    }

    /**
     * The user uploads files to an attachment panel: afterUpload, and the files wait in the page cache, as the platform
     * keeps them ("TampAttCache" + page id: {key: [{name, url, uid, size, type}]}) until the form saves them. Without
     * files an upload has begun and not finished ("UploadingAtt" + page id).
     */
    @SuppressWarnings("unchecked")
    public void upload(String key, String... urls) {
        if (urls.length == 0) {
            pageCache.put("UploadingAtt" + pageId, key);
            record("uploading to " + key);
            return;
        }
        try {
            String cached = pageCache.get("TampAttCache" + pageId);
            Map<String, Object> temp = cached == null ? new LinkedHashMap<>() : JSON.readValue(cached, LinkedHashMap.class);
            List<Object> files = (List<Object>) temp.computeIfAbsent(key, k -> new ArrayList<>());
            for (String url : urls) {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("name", url.substring(url.lastIndexOf('/') + 1));
                file.put("url", url);
                file.put("uid", "upload-" + pageId + "-" + files.size());
                file.put("size", 0);
                file.put("type", url.substring(url.lastIndexOf('.') + 1));
                files.add(file);
            }
            pageCache.put("TampAttCache" + pageId, JSON.writeValueAsString(temp));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Control control = getControl(key);
        UploadEvent event = new UploadEvent(control, urls);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof UploadListener) {
                ((UploadListener) plugin).afterUpload(event);
            }
        }
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(getControl(key), eventName, eventArgs);
        for (IFormPlugin plugin : plugins) {
            plugin.customEvent(event);
        }
    }

    /**
     * Opens the F7 list of a base data field (header: row -1): beforeF7Select, then records the rows the list offers;
     * with picks, sets the field to them (only rows the list offers) and fires afterF7Select.
     */
    public void f7(String field, int row, String... picks) {
        if (isLocked(field) && !((BasedataEdit) getControl(field)).isOpened()) {
            record(field + " is locked");
            return;
        }
        BasedataEdit edit = getControl(field);
        DynamicObject owner = row < 0 ? model.getDataEntity() : model.getEntryRowEntity(entryOfField(field), row);
        IDataEntityProperty property = owner.getDataEntityType().getProperties().get(field);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, property);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(before);
        }
        if (before.isCancel()) {
            record(field + ": F7 cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(before.getCustomQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        String refEntity = fieldType(field).substring(fieldType(field).indexOf(':') + 1);
        List<String> offered = ids(refEntity, filters, null);
        record(field + ": F7 lists " + refEntity + " " + offered);
        if (picks.length == 0) {
            return;
        }
        for (String pick : picks) {
            if (!offered.contains(pick)) {
                record(field + ": " + pick + " is not in the F7 list");
                return;
            }
        }
        if (row >= 0) {
            model.setEntryCurrentRowIndex(entryOfField(field), row);
        }
        model.setValue(field, fieldType(field).startsWith("mulbasedata:") ? picks : picks[0], row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
        for (AfterF7SelectListener listener : edit.getAfterF7SelectListeners()) {
            listener.afterF7Select(after);
        }
    }

    /** Answers the open confirm box: yes = Yes/OK, no = No or Cancel. */
    public void confirm(boolean yes) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            record("no confirm box is open");
            return;
        }
        pendingConfirm = null;
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : pendingOptions == MessageBoxOptions.YesNo || pendingOptions == MessageBoxOptions.YesNoCancel
                ? MessageBoxResult.No : MessageBoxResult.Cancel;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin plugin : plugins) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** Returns data to the parent (when given) and closes this view. */
    public void closeWith(Object data) {
        if (data != null) {
            returnDataToParent(data);
        }
        close();
    }

    /** The last form this view showed that is still open and not embedded. */
    public FormView lastChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            if (!child.closed && child.parameter.getOpenStyle().getShowType() != ShowType.InContainer) {
                return child;
            }
        }
        return null;
    }

    /** The last open form with this id this view showed. */
    public FormView child(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            if (!child.closed && child.parameter.getFormId().equals(formId)) {
                return child;
            }
        }
        return null;
    }

    public FormView getParent() {
        return parent;
    }

    /** The view's state: form, status, data of the header and entries, hidden and disabled keys, open children. */
    public String describe() {
        StringBuilder text = new StringBuilder(parameter.getFormId() + " " + parameter.getStatus());
        if (parameter.getCaption() != null) {
            text.append(" \"").append(parameter.getCaption()).append('"');
        }
        if (model.getDataEntity() != null) {
            text.append("\n  data ").append(model.getDataEntity());
        }
        text.append("\n  visible ").append(visible).append(" enabled ").append(enabled);
        if (pendingConfirm != null) {
            text.append("\n  confirm box open: ").append(pendingConfirm.getCallBackId());
        }
        for (FormView child : children) {
            if (!child.closed) {
                text.append("\n  child ").append(child.parameter.getFormId())
                        .append(' ').append(child.parameter.getOpenStyle().getShowType());
            }
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- opening

    /** Shows a form: builds its view, fires the opening events; null when a plug-in cancelled the opening. */
    static FormView show(FormShowParameter parameter, FormView parent) {
        parameter.setCustomParams(throughJson(parameter.getCustomParams()));
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(parameter, parent);
        if (parent != null) {
            parent.children.add(view);
            String target = parameter.getOpenStyle().getTargetKey();
            parent.record("shows " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType()
                    + (target != null ? " in " + target : "") + " " + parameter.getCustomParams());
        }
        return view.open() ? view : null;
    }

    protected String pluginListName() {
        return "plugins";
    }

    protected boolean open() {
        if (meta != null) {
            for (JsonNode className : meta.path(pluginListName())) {
                IFormPlugin plugin = (IFormPlugin) newInstance(className.asText());
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            closed = true;
            record("not opened: " + preOpen.getCancelMessage());
            return false;
        }
        LoadCustomControlMetasArgs customMetas = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(customMetas);
        }
        for (Map<String, Object> item : customMetas.getItems()) {
            registerRuntimeControls(item);
        }
        EventObject event = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        if (!loadData()) {
            closed = true;
            return false;
        }
        bindData();
        if (parameter.getCaption() != null) {
            record("caption " + parameter.getCaption());
        }
        return true;
    }

    /** Creates the new data or loads the stored row, with afterCreateNewData or afterLoadData. */
    protected boolean loadData() {
        if (meta == null || !meta.has("fields")) {
            return true;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject event = new EventObject(this);
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
            model.createNewData();
            parameter.setStatus(parameter.getStatus() == null ? OperationStatus.ADDNEW : parameter.getStatus());
            for (IFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(event);
            }
            return true;
        }
        DynamicObject row = Store.load(entityId, pk instanceof String ? Long.valueOf((String) pk) : pk);
        if (row == null) {
            record("not opened: " + entityId + " " + pk + " does not exist");
            return false;
        }
        model.setDataEntity(row);
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterLoadData(event);
        }
        return true;
    }

    protected void bindData() {
        EventObject event = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
    }

    /**
     * Custom parameters reach the shown page as JSON, as on the platform: dates become "yyyy-MM-dd HH:mm:ss" text,
     * enums their names, whole numbers Long, arrays and sets lists, other objects maps.
     */
    private static Map<String, Object> throughJson(Map<String, Object> params) {
        try {
            return JSON.readValue(JSON.writeValueAsString(params), new TypeReference<Map<String, Object>>() { });
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Custom parameters cannot pass as JSON: " + params, e);
        }
    }

    /** Creates a plug-in (form, list, operation or print plug-in) by its class name. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    /** The metadata type of a header or entry field ("" when none). */
    protected String fieldType(String field) {
        if (meta == null) {
            return "";
        }
        if (meta.path("fields").has(field)) {
            return meta.path("fields").get(field).asText();
        }
        String entry = entryOfField(field);
        return entry == null ? "" : meta.path("entries").path(entry).path(field).asText();
    }

    protected String entryOfField(String field) {
        if (meta != null) {
            java.util.Iterator<Map.Entry<String, JsonNode>> entries = meta.path("entries").fields();
            while (entries.hasNext()) {
                Map.Entry<String, JsonNode> entry = entries.next();
                if (entry.getValue().has(field)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private boolean isLocked(String field) {
        return parameter.getStatus() == OperationStatus.VIEW || Boolean.FALSE.equals(enabled.get(field))
                || Boolean.FALSE.equals(visible.get(field));
    }

    /** The ids (as text) of the stored rows of an entity that pass the filters, in the given order. */
    protected static List<String> ids(String entity, List<QFilter> filters, String orderBy) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, "id", filters.toArray(new QFilter[0]), orderBy)) {
            ids.add(String.valueOf(row.getPkValue()));
        }
        return ids;
    }

    /** Makes the keys of runtime control metadata known to getControl, with their control type. */
    @SuppressWarnings("unchecked")
    private void registerRuntimeControls(Map<String, Object> item) {
        if (item.get("key") != null && item.get("type") != null) {
            runtimeControlTypes.put((String) item.get("key"), (String) item.get("type"));
        }
        Object items = item.get("items");
        if (items instanceof List) {
            for (Object child : (List<Object>) items) {
                registerRuntimeControls((Map<String, Object>) child);
            }
        }
    }

    private static Control findIn(Iterable<Control> items, String key) {
        for (Control item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
            if (item instanceof Container) {
                Control found = findIn(((Container) item).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A new control of the type the metadata ("controls", or runtime metadata) names or the field type implies. */
    private Control createControl(String key) {
        String type = runtimeControlTypes.get(key);
        if (type == null && meta != null && meta.path("controls").has(key)) {
            type = meta.path("controls").get(key).asText();
        }
        if (type == null) {
            String fieldType = fieldType(key);
            if (meta != null && meta.path("entries").has(key)) {
                type = "EntryGrid";
            } else if (fieldType.startsWith("basedata:")) {
                type = "BasedataEdit";
            } else if (fieldType.startsWith("mulbasedata:")) {
                type = "MulBasedataEdit";
            } else if ("date".equals(fieldType)) {
                type = "DateEdit";
            } else if ("combo".equals(fieldType)) {
                type = "ComboEdit";
            } else if (!fieldType.isEmpty()) {
                type = "FieldEdit";
            } else {
                return null;
            }
        }
        for (String pkg : Arrays.asList("kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
                "kd.bos.form.cardentry.")) {
            try {
                Control control = (Control) Class.forName(pkg + type).newInstance();
                control.setKey(key);
                return control;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unknown control type " + type + " of " + parameter.getFormId() + "." + key);
    }

    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, property, value) -> record(key + ": " + property + " " + value);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = findIn(controls.values(), key);
            if (control == null) {
                control = createControl(key);
            }
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            for (IFormPlugin plugin : plugins) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control != null) {
                if (control.getView() == null) {
                    control.setView(this);
                }
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        record("status " + status);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        record("visible " + visible + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
        record("enabled " + enable + " " + Arrays.toString(keys));
    }

    @Override
    public void updateView(String key) {
        // the view shows the model's data itself; nothing is cached apart from it
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        registerRuntimeControls(metadata);
        record("layout of " + key + " " + metadata);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show(parameter, this);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        record("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        pendingOptions = options;
        record("confirm (" + listener.getCallBackId() + "): " + message + (detail != null ? " / " + detail : "")
                + (buttonNames != null ? " " + buttonNames : ""));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, "");
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        record(operateName + " result: " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() != null ? " " + result.getMessage() : ""));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            record("  " + info.getPkValue() + ": " + info.getMessage());
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JsonNode op = meta == null ? null : meta.path("operations").get(operateKey);
        String name = op != null && op.has("name") ? op.get("name").asText() : operateKey;
        FormOperate operate = new FormOperate(operateKey, name, option == null ? OperateOption.create() : option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            record(operateKey + " cancelled");
            return result;
        }
        result = runOperation(operateKey, op, operate.getOption());
        if (result.isShowMessage()) {
            showOperationResult(result, name);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /**
     * The operation itself (op = its metadata): the view's own kinds (new, refresh, and newentry and deleteentry on
     * the op's "entry") or the entity operation.
     */
    protected OperationResult runOperation(String operateKey, JsonNode op, OperateOption option) {
        OperationResult result;
        String entry = op == null ? "" : op.path("entry").asText();
        switch (op == null ? "" : op.path("type").asText()) {
            case "newentry":
                model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
                return success();
            case "deleteentry":
                if (model.getEntryCurrentRowIndex(entry) >= 0) {
                    model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                    model.setEntryCurrentRowIndex(entry, -1);
                }
                return success();
            case "new":
                model.createNewData();
                parameter.setStatus(OperationStatus.ADDNEW);
                if (parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(null);
                }
                for (IFormPlugin plugin : plugins) {
                    plugin.afterCreateNewData(new EventObject(this));
                }
                bindData();
                return success();
            case "refresh":
                Object pk = model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
                if (parameter instanceof BillShowParameter && pk != null && !"0".equals(String.valueOf(pk))) {
                    ((BillShowParameter) parameter).setPkId(pk);
                    if (loadData()) {
                        bindData();
                    }
                }
                return success();
            default:
                result = OperationRunner.run(operateKey, entityId, new DynamicObject[]{model.getDataEntity(true)}, option);
                if (result.isSuccess() && op != null && "save".equals(op.path("type").asText())
                        && parameter.getStatus() == OperationStatus.ADDNEW) {
                    parameter.setStatus(OperationStatus.EDIT);
                    ((BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
                }
                return result;
        }
    }

    protected static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeClosed(before);
        }
        closed = true;
        record("closed" + (returnData != null ? ", returns " + returnData : ""));
        if (parent != null && parameter.getCloseCallBack() != null) {
            String className = parameter.getCloseCallBack().getClassName();
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            for (IFormPlugin plugin : new ArrayList<>(parent.plugins)) {
                if (plugin.getClass().getName().equals(className)) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the runner sees every view's changes at once; there is no client to push them to
    }

    @Override
    public void download(String url) {
        record("download " + url);
    }
}
