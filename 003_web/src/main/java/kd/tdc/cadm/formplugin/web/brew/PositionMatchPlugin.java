/*
 * Shows a candidate's position-match summary as label toggles and opens a detail form on demand.
 * After binding, it loads the match records for the bill and employee passed as parameters, stores
 * them Base64-serialized in the page cache, and for each record makes one of three labels visible
 * for its examination item. Clicking the detail button reads the cached list back and opens
 * cadm_brewmatchdetail as a modal in view mode, passing the candidate, the positions and the full
 * list. The button is hidden when no records exist, and the cache lets the click handler reuse the
 * bind-time list without a second query.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;

public class PositionMatchPlugin extends HRDynamicFormBasePlugin {

    /**
     * One service instance is shared by every instance of this plugin.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    /**
     * 缓存
     */
    private static final String CACHE_BREWMATCHDATA = "brewmatchdata";

    private static final String BTN_MATCHDETAIL = "matchdetail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_MATCHDETAIL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取自定义参数
        String brewBillId = (String) this.getView().getFormShowParameter().getCustomParam("brewbillid");
        String employeeId = (String)this.getView().getFormShowParameter().getCustomParam("employeeid");
        //查询匹配结果
        List<BrewMatchBo> brewMatchData = getBrewMatchData(brewBillId, employeeId);
        //匹配数据存缓存
        getPageCache().put(CACHE_BREWMATCHDATA, SerializationUtils.serializeToBase64(brewMatchData));
        //初始化标签
        this.initPositionMatchLabel(brewMatchData);
        //若匹配记录为空，则标签打开按钮隐藏
        if (CollectionUtils.isEmpty(brewMatchData)) {
            this.getView().setVisible(Boolean.FALSE, BTN_MATCHDETAIL);
        }
    }

    /**
     * 初始化匹配结果
     *
     * @param brewMatchData
     */
    private void initPositionMatchLabel(List<BrewMatchBo> brewMatchData) {

        // Each record is matched to the first enum constant with the same number; a record whose
        // item number matches no constant changes no labels.
        for (BrewMatchBo brewMatchBo : brewMatchData) {
            String matchResult = brewMatchBo.getMatchResult();
            String matchItemNumber = brewMatchBo.getMatchItemNumber();
            //根据匹配项设置综合匹配结果标签
            Arrays.stream(BrewPersonPositionMatchEnum.values())
                    .filter(matchEnum -> matchEnum.getNumber().equals(matchItemNumber)).findFirst().ifPresent(positionMatchEnum -> {
                        // Each case passes its item's three labels in the order default, fit,
                        // unfit; for example an AGE record with the fit code shows agematch2 and
                        // hides agematch1 and agematch3.
                        switch (positionMatchEnum) {
                            case DIPLOMA:
                                setMatchLabelVisible(matchResult, "diplomamatch1", "diplomamatch2", "diplomamatch3");
                                break;
                            case AGE:
                                setMatchLabelVisible(matchResult, "agematch1", "agematch2", "agematch3");
                                break;
                            case KNOWLEDGE:
                                setMatchLabelVisible(matchResult, "knowledgematch1", "knowledgematch2", "knowledgematch3");
                                break;
                            case SKILL:
                                setMatchLabelVisible(matchResult, "skillmatch1", "skillmatch2", "skillmatch3");
                                break;
                            case ABILITY:
                                setMatchLabelVisible(matchResult, "abilitymatch1", "abilitymatch2", "abilitymatch3");
                                break;
                            case EXPERIENCE:
                                setMatchLabelVisible(matchResult, "expmatch1", "expmatch2", "expmatch3");
                                break;
                            default:
                                break;
                        }
                    });
        }
    }

    /**
     * Makes exactly one of the three labels visible: the fit code shows fitLabel, the unfit code
     * shows unFitLabel, and any other result shows defaultLabel. matchResult must not be null
     * because equals is called on it.
     */
    private void setMatchLabelVisible(String matchResult, String defaultLabel, String fitLabel, String unFitLabel) {
        if (matchResult.equals(BrewMatchBo.MatchCode.FIT.getMatchCode())) {
            this.getView().setVisible(Boolean.TRUE, fitLabel);
            this.getView().setVisible(Boolean.FALSE, unFitLabel, defaultLabel);
        } else if (matchResult.equals(BrewMatchBo.MatchCode.UNFIT.getMatchCode())) {
            this.getView().setVisible(Boolean.TRUE, unFitLabel);
            this.getView().setVisible(Boolean.FALSE, fitLabel, defaultLabel);
        } else {
            this.getView().setVisible(Boolean.TRUE, defaultLabel);
            this.getView().setVisible(Boolean.FALSE, fitLabel, unFitLabel);
        }
    }

    /**
     * 查询匹配记录
     *
     * @param brewBillId
     * @param employeeId
     * @return
     */
    private List<BrewMatchBo> getBrewMatchData(String brewBillId, String employeeId) {
        // Each returned object becomes a BrewMatchBo carrying the bill id, candidate employee,
        // current position, matched position, result, item number and the localized person info
        // and position requirement, in the order the service returns them.
        DynamicObject[] brewMatchDys = brewBillApplicationService.queryBrewMatchResult(Long.valueOf(brewBillId), Long.valueOf(employeeId));

        return Arrays.stream(brewMatchDys).map(matchResultDy -> {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            brewMatchBo.setBrewBillId(Long.valueOf(brewBillId));
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("candemployee")));
            brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("personposition")));
            brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("matchposition")));
            brewMatchBo.setMatchResult(matchResultDy.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(matchResultDy.getString("matchitemnumber"));
            brewMatchBo.setPersonInfo(matchResultDy.getLocaleString("personinfo"));
            brewMatchBo.setPositionReq(matchResultDy.getLocaleString("positionreq"));
            return brewMatchBo;
        }).collect(Collectors.toList());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTN_MATCHDETAIL)) {
            //打开候选人选拔匹配详情
            showMatchDetailForm();
        }
    }

    /**
     * 展示候选人选拔匹配详情
     */
    private void showMatchDetailForm() {
        // Relies on the list cached in afterBindData; because the button is hidden for an empty
        // list, the first record is expected to exist below.
        String matchDataBase64String = this.getPageCache().get(CACHE_BREWMATCHDATA);
        List<BrewMatchBo> brewMatchBoList =  (List<BrewMatchBo>) SerializationUtils.deSerializeFromBase64(matchDataBase64String);
        //构建打开参数
        Map<String, Object> customParams = new HashMap<>();
        // Candidate and position ids are taken from the first record and passed as strings, which
        // the detail form parses back with Long.valueOf.
        customParams.put("candcardemployee", String.valueOf(brewMatchBoList.get(0).getCandEmployeeId()));
        customParams.put("candcardposition", String.valueOf(brewMatchBoList.get(0).getPersonPositionId()));
        customParams.put("brewposition", String.valueOf(brewMatchBoList.get(0).getMatchPositionId()));
        // The detail form keys this full list by item number to fill one row per examination item.
        customParams.put("matchdata", SerializationUtils.serializeToBase64(brewMatchBoList));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewmatchdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }
}
