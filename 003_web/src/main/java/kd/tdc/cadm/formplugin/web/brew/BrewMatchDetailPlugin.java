/*
 * Fills a modal match-detail form from custom parameters set by the page that opens it, then hands
 * the rows back when the user confirms. beforeBindData first sets the candidate employee, current
 * position, nominated position and the derived person, then rebuilds the match entry with one row
 * per examination item from a Base64-serialized list of match records. Clicking the confirm button
 * reads the entry back into match records keyed by the candidate employee id, serializes that map
 * to Base64 for the parent and closes the view.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;

public class BrewMatchDetailPlugin extends HRDynamicFormBasePlugin {

    /**
     * 确认按钮
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化基本信息
        initInfoFromParent();
        //初始化匹配结果分录
        initMatchEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The listener is registered only for the confirm button, so the key check below is the
        // sole branch.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (BTN_OK.equals(key)) {
            Map<Long, List<BrewMatchBo>> matchResult = getBrewMatchData();
            // The parent receives a Base64 string, not the map, and must deserialize it.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(matchResult));
            this.getView().close();
        }
    }

    /**
     * Builds a map with one key, the candidate employee id, pointing to one record per entry row;
     * each record holds only the nominated position id, the row's result and its item key, so
     * person info and position requirements are not sent back. An empty entry gives an empty list
     * under that key.
     */
    private Map<Long, List<BrewMatchBo>> getBrewMatchData() {
        List<BrewMatchBo> brewMatchBoList = new ArrayList<>();
        DynamicObject dataEntity = getModel().getDataEntity();
        //候选人id
        Long employeeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("employee"));
        //提名岗位id
        Long brewPositionId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("brewposition"));

        DynamicObjectCollection matchEntry = this.getModel().getEntryEntity("matchentry");
        for (DynamicObject entry : matchEntry) {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            brewMatchBo.setMatchPositionId(brewPositionId);
            brewMatchBo.setMatchResult(entry.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(entry.getString("itemkey"));
            brewMatchBoList.add(brewMatchBo);
        }

        Map<Long, List<BrewMatchBo>> matchResult = new HashMap<>(16);
        matchResult.put(employeeId, brewMatchBoList);
        return matchResult;
    }

    /**
     * 初始化匹配结果分录
     */
    private void initMatchEntry() {
        //获取匹配数据信息
        String dataBase64String = (String) this.getView().getFormShowParameter().getCustomParam("matchdata");
        // The matchdata parameter must be a Base64 string of a List of BrewMatchBo, and the cast
        // is unchecked.
        List<BrewMatchBo> matchData =  (List<BrewMatchBo>) SerializationUtils.deSerializeFromBase64(dataBase64String);
        // Keyed by item number so each enum item can find its record; Collectors.toMap throws
        // IllegalStateException if two records share an item number.
        Map<String, BrewMatchBo> brewMatchBoMap = matchData.stream().collect(Collectors.toMap(BrewMatchBo::getMatchItemNumber, data -> data));

        //获取匹配考察项
        BrewPersonPositionMatchEnum[] matchItems = BrewPersonPositionMatchEnum.values();
        // Clearing first and creating exactly one row per enum constant makes row i correspond to
        // matchItems[i].
        this.getModel().deleteEntryData("matchentry");
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow("matchentry", matchItems.length);

        for (int i = 0; i < newEntryRow.length; i++) {
            String matchItemNumber = matchItems[i].getNumber();
            String matchItemName = matchItems[i].getName();
            // A record is expected for every enum item, since it is dereferenced without a check
            // below.
            BrewMatchBo brewMatchBo = brewMatchBoMap.get(matchItemNumber);
            //匹配考察项基本信息
            this.getModel().setValue("itemkey", matchItemNumber, i);
            this.getModel().setValue("matchitem", matchItemName, i);
            this.getModel().setValue("personinfo", brewMatchBo.getPersonInfo().getLocaleValue(), i);
            this.getModel().setValue("positioninfo", brewMatchBo.getPositionReq(), i);
            //如果匹配结果不为空，且不是不考察则设置匹配结果
            String matchResult = brewMatchBo.getMatchResult();
            // For an empty result or "30" the matchresult field keeps its default value.
            if (!HRStringUtils.isEmpty(matchResult) && !"30".equals(matchResult)) {
                this.getModel().setValue("matchresult",matchResult, i);
            }

        }
    }

    /**
     * 初始化候选人、候选人岗位、提名岗位等基本信息
     */
    private void initInfoFromParent() {
        // Each parameter must be a numeric string, or Long.valueOf throws NumberFormatException;
        // the employee must be set before reading it back, because the person id comes from the
        // stored employee object.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //获取自定义参数
        String employeeId = (String)customParams.get("candcardemployee");
        String positionId = (String)customParams.get("candcardposition");
        String brewPositionId = (String)customParams.get("brewposition");

        this.getModel().setValue("employee", Long.valueOf(employeeId));
        this.getModel().setValue("personposition", Long.valueOf(positionId));
        this.getModel().setValue("brewposition", Long.valueOf(brewPositionId));

        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        Long personId = HRDyObjectPropUtil.getId(employee.getDynamicObject("person"));

        this.getModel().setValue("person", personId);
    }
}
