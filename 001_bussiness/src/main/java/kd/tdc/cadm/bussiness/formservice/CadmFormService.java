/*
 * Gathers helpers that the appointment bill form plugins call to drive their views. Most methods
 * open a child form, either modally or embedded in a named container of the calling view, and pass
 * their data as custom parameters. The header path reads the current bill and keys three parallel
 * switches on its entity name to get a type label, a status name and type pair, and a handle time,
 * then shows cadm_headbillinfo with that map. Other methods clear business-changed flags on model
 * properties and format multi-select person columns in list rows. They also copy brewing-bill
 * fields into the model and build rating, label and flex panel metadata from exam items.
 */
package kd.tdc.cadm.bussiness.formservice;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.ExamStatusEnum;

import org.apache.commons.lang.StringUtils;

public class CadmFormService {

    private static final Log LOG = LogFactory.getLog(CadmFormService.class);
    /**
     * TERMINATION is the action id of the close callback set in terminated, so the callback plugin
     * must match on it; IDS and ENTITY_ID are the custom parameter keys that cadm_termination must
     * read the bill ids and entity id from.
     */
    public static final String TERMINATION = "termination";
    public static final String IDS = "ids";
    public static final String ENTITY_ID = "ENTITY_ID";

    /**
     * 还原表单控件及模型的数据修改标志
     *
     * @param model         设置数据的模型
     * @param propertyNames 设置属性
     */
    public void setPropertyNotDataChanged(IDataModel model, String... propertyNames) {

        DynamicObject dataEntity = model.getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

        // Each name is looked up on the header type first; a name not found there is treated as an
        // entry field and cleared on every row of every entry, so a name shared by two entries is
        // reset in both, and a name found nowhere changes nothing.
        Arrays.stream(propertyNames).forEach(propertyName -> {

            IDataEntityProperty property = properties.get(propertyName);
            if (property != null) {
                //普通字段
                removePropertyChanged(dataEntity, propertyName);
            } else {
                //分录字段
                List<ICollectionProperty> propertyList = dataEntity.getDataEntityType().getProperties().getCollectionProperties(false);
                // This return sits inside the forEach lambda, so it skips only the current
                // property name, not the names after it.
                if (CollectionUtils.isEmpty(propertyList)) {
                    return;
                }

                //排除非分录属性
                List<ICollectionProperty> entryPropertyList = propertyList.stream().filter(collectionProperty -> collectionProperty instanceof EntryProp).collect(Collectors.toList());

                entryPropertyList.forEach(entryProperty -> {
                    DynamicObjectCollection collection = (DynamicObjectCollection) entryProperty.getValueFast(dataEntity);
                    // Again only this entry is skipped; the remaining entries are still processed.
                    if (CollectionUtils.isEmpty(collection)) {
                        return;
                    }

                    // removePropertyChanged resolves the name against the row's own type, so rows
                    // whose type lacks the property are left untouched by its null check.
                    collection.forEach(rowDataEntity -> removePropertyChanged(rowDataEntity, propertyName));
                });

            }

        });
    }

    /**
     * 还原字段状态
     *
     * @param dataEntity
     * @param propertyName
     */
    private void removePropertyChanged(DynamicObject dataEntity, String propertyName) {
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            // The changed flag of a basedata field is kept on its companion id property, so the
            // flag is cleared on "<name>_id", e.g. "org" becomes "org_id".
            if (property instanceof BasedataProp) {
                property = properties.get(propertyName + "_id");
            } else if (property instanceof MulBasedataProp || property instanceof EntryProp) {
                // This check is only reached when the attachment property is also a multi-basedata
                // or entry property, and its own ordinal flag is cleared as well as the flags of
                // its items.
                if (property instanceof AttachmentProp) {
                    dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
                DynamicObjectCollection entryEntities = (DynamicObjectCollection) property.getValueFast(dataEntity);
                entryEntities.forEach(entry -> {
                    entry.getDataEntityState().setBizChanged(false);
                    entry.getDataEntityState().setRemovedItems(Boolean.FALSE);
                });
                return;
            }

            // Plain fields, and basedata fields through their id property, are reset by clearing
            // the single bizChanged bit at the property's ordinal.
            dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
        }
    }

    public void showBosDefaultOperationResult(String title, List<String> errorMsg, IFormView view) {
        // Opens the platform operation result form modally with the title bar hidden; the form
        // receives the title and the message list as the "title" and "errorMsg" custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_operationresult");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("errorMsg", errorMsg);
        formShowParameter.setShowTitle(false);
        // 显示表单view
        view.showForm(formShowParameter);
    }

    /**
     * 调起终止原因界面
     *
     * @param view             view
     * @param nominateBillIds  提名id
     * @param callbackClassName 回调类
     * @param entityId 单据entityId
     */
    public void terminated(IFormView view, List<Long> nominateBillIds, String callbackClassName,String entityId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_termination");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put(IDS, nominateBillIds);
        customMap.put(ENTITY_ID, entityId);
        showParameter.setCustomParams(customMap);
        // The result comes back through a close callback on the plugin class named by
        // callbackClassName, with action id TERMINATION, once the modal termination form closes.
        showParameter.setCloseCallBack(new CloseCallBack(callbackClassName, TERMINATION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * 显示人员信息，Flex前端工位
     *
     * @param view           IFormView 表单视图
     * @param targetFlexName string flex容器名
     */
    public void showPersonInfoCard(IFormView view, String targetFlexName){
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_appointbaseinfo");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The current bill must have nominatebill set, because the linked bill is dereferenced
        // directly to read the department employee id; the person id comes from the current bill
        // itself.
        formShowParameter.setCustomParam("depEmpId", dataEntity.getDynamicObject("nominatebill").getString("depemp.id"));
        formShowParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        formShowParameter.getOpenStyle().setTargetKey(targetFlexName);
        view.showForm(formShowParameter);
    }

    public void showPersonInfoFlex(IFormView view, String targetFlexName) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_personresume");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Both ids are read through the nominatebill path, so the resume shows the nominated
        // person and employee, not the current bill's own person field.
        formShowParameter.setCustomParam("personId", dataEntity.getString("nominatebill.person.id"));
        formShowParameter.setCustomParam("employee", dataEntity.getString("nominatebill.employee.id"));
        formShowParameter.getOpenStyle().setTargetKey(targetFlexName);
        view.showForm(formShowParameter);
    }

    public void showAppointInfoFlex(IFormView view, String targetFlexName,List<String> hideFlexList) {
        DynamicObject dataEntity = view.getModel().getDataEntity();

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cadm_nominatetabview");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // When no nominate bill is linked the primary key falls back to 0.
        showParameter.setPkId(dataEntity.getDynamicObject("nominatebill") != null ? dataEntity.getDynamicObject("nominatebill").getPkValue() :0);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetFlexName);
        //隐藏tabPage
        showParameter.setCustomParam("hiddenPage",hideFlexList);
        view.showForm(showParameter);
    }

    public void showAppointInfoFlex(IFormView view, String targetFlexName) {
        this.showAppointInfoFlex(view,targetFlexName,new ArrayList<>());
    }

    /**
     * 单据列表获取处理人
     *
     * @param eve PackageDataEvent
     */
    public void billListShowHandler(PackageDataEvent eve) {

        // Uses "handler" as the default multi-select field name.
        this.billListShowHandler(eve,"handler");
    }

    public void billListShowHandler(PackageDataEvent eve,String fieldName) {

        DynamicObject rowData = eve.getRowData();
        // The field must be a multi-select collection whose items reference the person record
        // through "fbasedataid"; each item becomes "name number", joined with ";", e.g. "A 001;B
        // 002", and an empty collection formats as an empty string.
        DynamicObjectCollection handler = (DynamicObjectCollection) rowData.get(fieldName);
        List<String> names = new ArrayList<>();
        for (DynamicObject item : handler) {
            DynamicObject per = item.getDynamicObject("fbasedataid");
            String number = per.getString("number");
            String name = per.getString("name");
            names.add(name + " " + number);
        }
        String peopleName = StringUtils.join(names.toArray(), ";");
        eve.setFormatValue(peopleName);
    }

    public void billListShowBrewList(PackageDataEvent eve,String listField) {
        DynamicObject rowData = eve.getRowData();
        DynamicObjectCollection listFieldCol = (DynamicObjectCollection) rowData.get(listField);
        List<String> names = new ArrayList<>();
        for (DynamicObject item : listFieldCol) {
            DynamicObject per = item.getDynamicObject("fbasedataid");
            String number;
            String name;
            // For the "brewcandidate" field the referenced record is a candidate, so name and
            // number are read through its person; any other field reads them directly from the
            // referenced record.
            if ("brewcandidate".equals(listField)) {
                number = per.getString("person.number");
                name = per.getString("person.name");
            } else {
                number = per.getString("number");
                name = per.getString("name");
            }
            names.add(name + " " + number);
        }
        String peopleName = StringUtils.join(names.toArray(), ";");
        eve.setFormatValue(peopleName);
    }

    /**
     * 展示头部信息
     * @param view  视图
     * @param targetKey  容器key
     */
    public void showBillHead(IFormView view, String targetKey){
        IDataModel model = view.getModel();
        DynamicObject billDy = model.getDataEntity();

        //自定义参数
        Map<String, Object> customParams = buildCustomParams(billDy);
        // Builds the header parameters from the bill currently shown, then delegates to the
        // overload that opens the header form.
        showBillHead(view, targetKey, customParams);

    }

    /**
     * 展示头部信息
     * @param view  视图
     * @param targetKey  容器key
     * @param customParams 自定义参数
     */
    public void showBillHead(IFormView view, String targetKey,Map<String, Object> customParams) {
        //定义头部表单参数
        FormShowParameter showParameter = new FormShowParameter();
        // The header form opens in view status inside the container targetKey, and customParams
        // replaces any parameters already set on the show parameter.
        showParameter.setFormId("cadm_headbillinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        //展示表单
        view.showForm(showParameter);
    }


    /**
     * 构造头部信息数据
     * @param bill 单据页面数据
     * @return Map<String, Object> 参数
     */
    private Map<String, Object> buildCustomParams(DynamicObject bill) {
        Map<String, Object> customParams = new HashMap<>();
        //单据编号
        String entityName = bill.getDataEntityType().getName();
        customParams.put("billno", bill.getString("billno"));
        //任免方式
        customParams.put("appointtype", bill.getDynamicObject("nominatebill").getString("appointtype.name"));
        //组织名
        customParams.put("orgname",bill.getString("org.name"));
        //名称
        customParams.put("billtypename", getBillName(entityName));
        //状态
        Map<String, Object>  billStatus = getBillStatus(bill, entityName);
        customParams.putAll(billStatus);
        //处理人
        DynamicObject subHandler = bill.getDynamicObject("subhandler");
        // handlername and handlernumber are only put when a sub-handler is set, so the header form
        // must cope with both keys being absent.
        if(!Objects.isNull(subHandler)){
            String handlerName =subHandler.getString("name");
            String handlerNumber = subHandler.getString("number");
            customParams.put("handlername",handlerName);
            customParams.put("handlernumber",handlerNumber);
        }
        //处理时间
        customParams.put("handletime",getHandleTime(bill,entityName));

        String applyType = bill.getString("nominatebill.applytype");
        // Comparing from the enum side means a missing apply type yields false rather than an
        // exception.
        customParams.put("isfastapply",ApplyTypeEnum.FAST.getVal().equals(applyType));
        return customParams;
    }

    /**
     * 获取处理时间
     * @param bill 单据
     * @param entityName 实体名称
     * @return Date
     */
    private Date getHandleTime(DynamicObject bill, String entityName) {
        // Each bill type stores its handling time under its own field name; any unlisted type
        // falls back to new Date(), so it shows the moment the header is built.
        switch (entityName) {
            case "cadm_reviewbill":
               return bill.getDate("revdealtime");
            case "cadm_publicity":
                return bill.getDate("pubhandletime");
            case "cadm_examinebill":
                return bill.getDate("examinetime");
            case "cadm_appointrelease":
                return bill.getDate("relsdealtime");
            case "cadm_appointaudit":
                return bill.getDate("dealtime");
            case "cadm_appointissue":
                return bill.getDate("issuetime");
            default:
                return new Date();
        }
    }

    /**
     * 获取各单据状态
     * @param bill 单据
     * @param entityName 实体名称
     * @return Map<String, Object>
     */
    private Map<String, Object> getBillStatus(DynamicObject bill, String entityName) {
        // Each case uses the bill type's own status field and enum lookup, e.g. a cadm_publicity
        // bill maps "pubstatus" through PublicityStatusEnum into statusname and statustype; the
        // review and publicity enums supply the name via getDesc while the others use getName or
        // getStatusName.
        Map<String, Object> billStatusMap = new HashMap<>(16);
        ReviewStatusEnum reviewStatus;
        PublicityStatusEnum pubStatus;
        ExamineStatusEnum examineStatus;
        ReleaseStatusEnum releaseStatus;
        IssueStatusEnum issueStatus;
        AppointAuditStatusEnum auditStatus;

        switch (entityName) {
            case "cadm_reviewbill":
                reviewStatus = ReviewStatusEnum.getEnumByReviewStatus(bill.getString("reviewstatus"));
                billStatusMap.put("statusname", reviewStatus.getDesc());
                billStatusMap.put("statustype", reviewStatus.getStatusType());
                return billStatusMap;
            case "cadm_publicity":
                pubStatus = PublicityStatusEnum.getEnumByPubStatus(bill.getString("pubstatus"));
                billStatusMap.put("statusname", pubStatus.getDesc());
                billStatusMap.put("statustype", pubStatus.getStatusType());
                return billStatusMap;
            case "cadm_examinebill":
                examineStatus = ExamineStatusEnum.getEnumByVal(bill.getString("examinestatus"));
                billStatusMap.put("statusname", examineStatus.getName());
                billStatusMap.put("statustype", examineStatus.getStatusType());
                return billStatusMap;
            case "cadm_appointrelease":
                releaseStatus = ReleaseStatusEnum.getEnumByVal(bill.getString("releasestatus"));
                billStatusMap.put("statusname", releaseStatus.getName());
                billStatusMap.put("statustype", releaseStatus.getStatusType());
                return billStatusMap;
            case "cadm_appointissue":
                issueStatus = IssueStatusEnum.getEnumByStatus(bill.getString("issuestatus"));
                billStatusMap.put("statusname", issueStatus.getStatusName());
                billStatusMap.put("statustype", issueStatus.getStatusType());
                return billStatusMap;
            case "cadm_appointaudit":
                auditStatus = AppointAuditStatusEnum.getEnumByVal(bill.getString("appoauditstatus"));
                billStatusMap.put("statusname", auditStatus.getName());
                billStatusMap.put("statustype", auditStatus.getStatusType());
                return billStatusMap;
            default:
                return billStatusMap;
        }
    }

    /**
     * 获取各单据名称
     * @param entityName 实体名称
     * @return  String
     */
    private String getBillName(String entityName) {
        // The map is rebuilt with freshly localized labels on every call, and get returns null for
        // any entity name outside the six keys.
        Map<String,String> billInfoNames = Maps.newHashMap();
        billInfoNames.put("cadm_publicity",ResManager.loadKDString("公示", "CadmFormService_0", "tdc-cadm-business",new Object[0]));
        billInfoNames.put("cadm_reviewbill",ResManager.loadKDString("评议记录", "CadmFormService_1", "tdc-cadm-business",new Object[0]));
        billInfoNames.put("cadm_examinebill",ResManager.loadKDString("考察记录", "CadmFormService_2", "tdc-cadm-business",new Object[0]));
        billInfoNames.put("cadm_appointrelease",ResManager.loadKDString("发布", "CadmFormService_3", "tdc-cadm-business",new Object[0]));
        billInfoNames.put("cadm_appointaudit",ResManager.loadKDString("资格审查", "CadmFormService_4", "tdc-cadm-business",new Object[0]));
        billInfoNames.put("cadm_appointissue",ResManager.loadKDString("签发", "CadmFormService_5", "tdc-cadm-business",new Object[0]));

        return billInfoNames.get(entityName);

    }

    /**
     * 获取单据状态描述
     * @param formId 单据formId
     * @return String
     */
    public String getActBillStatusDesc(String formId) {
        // Returns the localized caption of each bill type's status field, loaded from the
        // tdc-cadm-formplugin resource project, or an empty string for unknown form ids.
        switch (formId) {
            case "cadm_examinebill":
                return ResManager.loadKDString("考察状态", "CadmFormService_6", "tdc-cadm-formplugin", new Object[0]);
            case "cadm_publicity":
                return ResManager.loadKDString("公示状态", "CadmFormService_7", "tdc-cadm-formplugin", new Object[0]);
            case "cadm_reviewbill":
                return ResManager.loadKDString("评议状态", "CadmFormService_8", "tdc-cadm-formplugin", new Object[0]);
            case "cadm_appointrelease":
                return ResManager.loadKDString("发布状态", "CadmFormService_9", "tdc-cadm-formplugin", new Object[0]);
            case "cadm_appointissue":
                return ResManager.loadKDString("签发状态", "CadmFormService_10", "tdc-cadm-formplugin", new Object[0]);
            case "cadm_appointaudit":
                return ResManager.loadKDString("审查状态", "CadmFormService_11", "tdc-cadm-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 获取单据中文状态说明
     * @param actBill 单据对象
     * @return String
     */
    public String getStatusName(DynamicObject actBill) {
        // Applies the same field and enum pairing as getBillStatus but returns only the status
        // name.
        String name = actBill.getDataEntityType().getName();
        switch (name) {
            case "cadm_examinebill":
                return ExamineStatusEnum.getEnumByVal(actBill.getString("examinestatus")).getName();
            case "cadm_publicity":
                return PublicityStatusEnum.getEnumByPubStatus(actBill.getString("pubstatus")).getDesc();
            case "cadm_reviewbill":
                return ReviewStatusEnum.getEnumByReviewStatus(actBill.getString("reviewstatus")).getDesc();
            case "cadm_appointrelease":
                return ReleaseStatusEnum.getEnumByVal(actBill.getString("releasestatus")).getName();
            case "cadm_appointissue":
                return IssueStatusEnum.getEnumByStatus(actBill.getString("issuestatus")).getStatusName();
            case "cadm_appointaudit":
                return AppointAuditStatusEnum.getEnumByVal(actBill.getString("appoauditstatus")).getName();
            default:
                return "";
        }
    }

    /**
     * 将单据实体数据转为考评项实体
     *
     * @param coopBill 单据实体对象
     * @return 考评项实体数据
     */
    public List<ExamItemBo> convertCoopBillToExamItemBos(DynamicObject coopBill) {
        // Produces one ExamItemBo per entry row in row order, taking id, name and description from
        // the referenced exam item and the score from the row itself.
        DynamicObjectCollection entryEntity = coopBill.getDynamicObjectCollection("entryentity");
        List<ExamItemBo> examItemBoList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject examItem = dynamicObject.getDynamicObject("examitem");
            String examItemId = examItem.getString("id");
            String examItemName = examItem.getString("name");
            String description = examItem.getString("description");
            BigDecimal score = dynamicObject.getBigDecimal("score");
            ExamItemBo examItemBo = new ExamItemBo(examItemId, examItemName, description, score);
            examItemBoList.add(examItemBo);
        }
        return examItemBoList;
    }

    /**
     * 创建上边距样式
     * @param marginTop 值
     * @return 上边距样式
     */
    private Style createMarginTopStyle(String marginTop) {
        // Builds a style carrying only a top margin, given as a CSS length such as "8px" or
        // "16px".
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop(marginTop);
        style.setMargin(margin);
        return style;
    }

    /**
     * 评分控件
     *
     * @param examItemId 考评项Id
     * @param lock       是否锁定
     * @return 评分控件
     */
    public RateAp createRateAp(String examItemId, String lock) {
        Style style = createMarginTopStyle("8px");
        RateAp rateAp = new RateAp();
        // Id and key are both "rateap-" plus the exam item id, so each item gets its own control
        // key, and the label built for the same item uses a different prefix.
        rateAp.setId("rateap-" + examItemId);
        rateAp.setKey("rateap-" + examItemId);
        rateAp.setAllowHalf(true);
        rateAp.setShowTextType(1);
        rateAp.setStyle(style);
        // The lock value is applied only when non-empty, so null or "" leaves the control's
        // default lock state.
        if (HRStringUtils.isNotEmpty(lock)) {
            rateAp.setLock(lock);
        }
        return rateAp;
    }

    /**
     * 创建label控件
     *
     * @param index      顺序
     * @param examItemBo 考评项对象
     * @return label控件
     */
    public LabelAp createLabelAp(int index, ExamItemBo examItemBo) {
        Style style = createMarginTopStyle("16px");
        String examItemId = examItemBo.getExamItemId();
        String examItemName = examItemBo.getExamItemName();
        String description = examItemBo.getDescription();
        LabelAp labelAp = new LabelAp();
        String labelApId = "labelAp-" + examItemId;
        labelAp.setId(labelApId);
        labelAp.setKey(labelApId);
        // MessageFormat renders the text as "index、name：description", e.g. index 1, name X,
        // description Y gives "1、X：Y"; because the index is formatted as a number, 1000 would
        // appear as "1,000".
        labelAp.setName(new LocaleString(MessageFormat.format("{0}、{1}：{2}", index, examItemName, description)));
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * 创建流式面板
     *
     * @param key 面板key值
     * @return 流式面板
     */
    public FlexPanelAp createFlexPanelAp(String key) {
        // Returns a single-column flex container whose children start at the top, stretch to full
        // width and do not wrap; callers add the rate and label controls to it.
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setKey(key);
        containerAp.setDirection("column");
        containerAp.setJustifyContent("flex-start");
        containerAp.setAlignItems("stretch");
        containerAp.setWrap(false);
        return containerAp;
    }

    /**
     * 根据酝酿单设置关联字段
     *
     * @param model 单据
     */
    public void setBrewBillRelatedField(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject brewBill = dataEntity.getDynamicObject("brewingbill");
        // Without a linked brewing bill nothing is copied and the model fields keep their values.
        if (brewBill == null) {
            return;
        }
        Date brewDate = brewBill.getDate("brewdate");
        DynamicObjectCollection brewFollowUpper = brewBill.getDynamicObjectCollection("brewfollowupper");
        model.setValue("brewdate", brewDate);
        model.setValue("brewfollowupper", brewFollowUpper);

        DynamicObjectCollection entryEntity = brewBill.getDynamicObjectCollection("entryentity");
        long personId = dataEntity.getLong("person.id");
        // Only the first entry row whose person id equals the current bill's person receives the
        // copy; if no row matches, brewcomment keeps its previous value.
        for (DynamicObject entryRow : entryEntity) {
            long entryRowPersonId = entryRow.getLong("person.id");
            if (personId == entryRowPersonId) {
                String brewComment = entryRow.getString("brewcomment");
                model.setValue("brewcomment", brewComment);
                break;
            }
        }
    }

    public void showPositionMatchPage(Long brewBillId, Long employeeId, String targetKey, IFormView view) {
        // A null brewing bill id shows nothing; a null employee id is still passed, as the string
        // "null", because String.valueOf turns a null Long into that text.
        if (brewBillId == null) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("brewbillid", String.valueOf(brewBillId));
        customParams.put("employeeid", String.valueOf(employeeId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_positionmatch");
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setStatus(OperationStatus.VIEW);
        view.showForm(formShowParameter);
    }

    public void updateAppointInfoTabPageName(IFormView view, String tabPageKey) {
        String applyKind = view.getModel().getDataEntity().getDynamicObject("nominatebill").getString("applykind");
        // The tab is relabelled with the localized dismissal caption only when the nominate bill's
        // apply kind equals the DISMISS number; otherwise its designed text stays.
        if (ApplyKindEnum.DISMISS.getNumber().equals(applyKind)) {
            TabPage tabPage = view.getControl(tabPageKey);
            tabPage.setText(new LocaleString(ResManager.loadKDString("免职信息", "CadmFormService_12", "tdc-cadm-business", new Object[0])));
        }
    }

}
