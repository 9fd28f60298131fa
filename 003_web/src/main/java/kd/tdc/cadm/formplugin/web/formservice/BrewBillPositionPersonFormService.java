/*
 * Fills the card entry "pospersonentry" on a brew bill form with the people who currently hold the
 * bill's selected position. loadPositionPersonCardEntry reads the position, queries its work-role
 * records and the employees' job relations, and turns each person into a map of card_ keys through
 * getPositionCardPersonInfo. setPositionPersonCardEntry then clears the entry and writes one card
 * row per map. When the position has no staff, the entry is emptied. When no position is chosen,
 * the entry is left as it was.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

/**
 * 酝酿动议单-岗位信息-人员卡片录入页签 服务
 */
public class BrewBillPositionPersonFormService {


    /**
     * Both services are fetched once per class. The candidate service is used only to default null
     * job fields.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    private static final BrewBillCandidateFormService candidateFormService = ServiceFactory.getService(BrewBillCandidateFormService.class);

    /**
     * 获取岗位上的员工名单，录入岗位人员页签卡片信息
     * @param plugin 插件
     */
    public void loadPositionPersonCardEntry(AbstractFormPlugin plugin){
        // 获取单据信息
        DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
        // 获取岗位信息
        DynamicObject brewPosition = dataEntity.getDynamicObject("brewposition");
        // With no position on the bill, the method returns without clearing any cards already
        // shown.
        if(brewPosition == null){
            return;
        }
        Long positionId = brewPosition.getLong("id");
        // Each returned map is read by the keys "employee.id", "person.id", "age", "gender.id",
        // "socialworkage" and "servicelength".
        List<Map<String, Object>> personInfoList = brewBillApplicationService.queryPositionWorkRole(positionId);
        if(CollectionUtils.isEmpty(personInfoList)){
            // 岗位上无员工，清空卡片信息并返回
            IDataModel model = plugin.getView().getModel();
            // Old cards are removed and the view refreshed, so an empty position shows no stale
            // people.
            model.deleteEntryData("pospersonentry");
            plugin.getView().updateView("pospersonentry");
            return;
        }
        // 查找岗位员工任职信息
        List<Long> employeeIds = personInfoList.stream().filter(personInfo -> !HRObjectUtils.isEmpty(personInfo)).
                map(personInfo -> Long.valueOf(personInfo.get("employee.id").toString())).collect(Collectors.toList());
        // The job relations come back keyed by id, and getPositionCardPersonInfo looks each one up
        // by the person's "person.id".
        Map<Long, Map<String, Object>> empJobRelInfo = brewBillApplicationService.getEmpJobRelGroupByPersonId(employeeIds);
        // 转换员工卡片需要的信息
       List<Map<String, Object>> positionPersonInfo = getPositionCardPersonInfo(personInfoList,empJobRelInfo);
        // 设置员工卡片
        setPositionPersonCardEntry(positionPersonInfo,plugin);
    }


    /**
     * 设置岗位人员卡片信息
     * @param positionCardPersonInfo 转换后的岗位人员信息
     * @param plugin 插件
     */
    private void setPositionPersonCardEntry(List<Map<String, Object>> positionCardPersonInfo, AbstractFormPlugin plugin){
        IDataModel model = plugin.getView().getModel();
        // 删除无效数据
        model.deleteEntryData("pospersonentry");
        // The cache is refreshed after the delete so the old rows are gone before new rows are
        // added.
        model.updateCache();
        int size = positionCardPersonInfo.size();
        // An empty list leaves the entry cleared and skips creating any rows.
        if(size <= 0){
            return;
        }
        CardEntry cardEntry = plugin.getControl("pospersonentry");
        // All row writes happen between beginInit and endInit, and endInit runs after the view
        // update.
        model.beginInit();
        // All rows are created at once. entryIndex[i] is the row index that receives the i-th
        // person map.
        int[] entryIndex = model.batchCreateNewEntryRow("pospersonentry", size);
        for(int i=0; i < size; i++){
            Map<String, Object> personInfo = positionCardPersonInfo.get(i);
            Long personId = (Long) personInfo.get("card_person");
            String age = (String) personInfo.get("card_age");
            Long genderId = (Long) personInfo.get("card_gender");
            String serviceLen = (String) personInfo.get("card_servicelen");
            String entServiceLen = (String) personInfo.get("card_entservicelen");
            // card_joblevel holds the StringBuilder built in getPositionCardPersonInfo, not a
            // String.
            StringBuilder jobLevelInfo = (StringBuilder) personInfo.get("card_joblevel");
            // 设值
            model.setValue("posperson",personId,entryIndex[i]);
            model.setValue("posperage",age,entryIndex[i]);
            model.setValue("pospergender",genderId,entryIndex[i]);
            model.setValue("posperservicelen",serviceLen,entryIndex[i]);
            model.setValue("posperentservicelen",entServiceLen,entryIndex[i]);
            // An empty builder means no job relation was found. In that case, or when the text is
            // only "-", the job-level field is hidden on that card instead of being filled.
            if(HRStringUtils.isEmpty(jobLevelInfo.toString()) || HRStringUtils.equals(jobLevelInfo.toString(),"-")){
                cardEntry.setChildVisible(Boolean.FALSE,entryIndex[i],"poscardjoblevel");
            }else {
                model.setValue("posperjoblevel",jobLevelInfo.toString(),entryIndex[i]);
            }
        }
        plugin.getView().updateView("pospersonentry");
        model.endInit();
    }


    /**
     * 将酝酿动议岗位上员工转换为台帐查询到的员工信息
     * @param personInfoList 酝酿动议岗位员工信息
     * @param empJobRelInfo 需要查询任职经历信息
     * @return 岗位人员任职信息
     */
    private List<Map<String, Object>> getPositionCardPersonInfo(List<Map<String, Object>> personInfoList,Map<Long, Map<String, Object>> empJobRelInfo){
        List<Map<String,Object>> positionPersonInfoList = new ArrayList<>(personInfoList.size());
        // The output keeps the input order, and each map becomes one card row.
        for(Map<String,Object> personInfo : personInfoList){
            // 转换数据
            Map<String, Object> personInfoMap = new HashMap<>(16);
            Long personId = (Long) personInfo.get("person.id");
            personInfoMap.put("card_person",personId);

            // 年龄默认0
            Object age = HRObjectUtils.isEmpty(personInfo.get("age")) ? 0 : personInfo.get("age");
            personInfoMap.put("card_age",String.valueOf(age));

            personInfoMap.put("card_gender",personInfo.get("gender.id"));

            // 社会工龄默认0，保留1位小数
            BigDecimal socialWorkAge = HRObjectUtils.isEmpty(personInfo.get("socialworkage")) ? BigDecimal.ZERO : (BigDecimal) personInfo.get("socialworkage");
            // Rounding up to one decimal and then stripping zeros gives, for example, 3.42 to
            // "3.5", 5.00 to "5" and 10 to "10". toPlainString keeps 10 from showing as "1E+1".
            personInfoMap.put("card_servicelen",socialWorkAge.setScale(1,RoundingMode.UP).stripTrailingZeros().toPlainString());

            // 司龄默认0,保留1位小数
            BigDecimal serviceLength = HRObjectUtils.isEmpty(personInfo.get("servicelength")) ? BigDecimal.ZERO : (BigDecimal) personInfo.get("servicelength");
            // Company service length uses the same rounding as social work age; for example, 2.01
            // becomes "2.1".
            personInfoMap.put("card_entservicelen",serviceLength.setScale(1, RoundingMode.UP).stripTrailingZeros().toPlainString());

            // 职务级别：职务序列+职务级别-职务等级
            StringBuilder jobLevelInfo = new StringBuilder();
            // A person with no job relation entry gets an empty builder, which later hides the
            // job-level field.
            Map<String, Object> empJobRel = empJobRelInfo.get(personId);
            if(empJobRel != null){
                // 职务序列
                String jobSeq = (String)candidateFormService.setDefaultValueIfNullObject(empJobRel.get("jobseq.name"),String.class);
                // 职务级别
                String jobLevel = (String)candidateFormService.setDefaultValueIfNullObject(empJobRel.get("joblevel.name"),String.class);
                // 职务等级
                String jobGrade = (String)candidateFormService.setDefaultValueIfNullObject(empJobRel.get("jobgrade.name"),String.class);
                // The text is sequence and level joined directly, then a hyphen and the grade; for
                // example, sequence "M", level "3" and grade "A" give "M3-A".
                jobLevelInfo.append(jobSeq).append(jobLevel).append("-").append(jobGrade);
            }
            personInfoMap.put("card_joblevel",jobLevelInfo);
            positionPersonInfoList.add(personInfoMap);
        }
        return positionPersonInfoList;
    }

}
