/*
 * Keeps examination cooperation records (form cadm_examinecooperate), each linked to an
 * examination bill by examinebillid. initData first discards every record of the bill that is not
 * already discarded, by way of terminationUnHandledExamCoop, then builds and saves one
 * to-be-handled record per plan entry whose handler policy has handlers. urge flags a single
 * record. The query and exists methods read records by bill id, some of them leaving out the
 * discard status. Status changes send a template message to each record's handlers before the
 * records are written back in one batch update.
 */
package kd.tdc.cadm.bussiness.domain.examine.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

import org.apache.commons.lang.StringUtils;

public class ExamineCoopDomainService {

    /**
     * A single static repository bound to the cooperation form, shared by every instance and every
     * method here.
     */
    private static final HRBaseServiceHelper examineCoopRepository = new HRBaseServiceHelper("cadm_examinecooperate");

    /**
     * Returns the bill's records in any status except discard, newest id first, loading only the
     * listed properties.
     */
    public DynamicObject[] queryByExamineId(String selectProperties, Long examineId) {
        QFilter examineFilter;
        QFilter coopStatusFilter;
        examineFilter = new QFilter("examinebillid", QCP.equals, examineId);
        coopStatusFilter = new QFilter("coopstatus", QCP.not_equals, ExamCoopStatusEnum.DISCARD.getNumber());

        return examineCoopRepository.query(selectProperties, new QFilter[]{examineFilter, coopStatusFilter}, "id desc");
    }

    /**
     * Counts records in every status, discarded ones included; isExistsCoopNotDiscard is the
     * variant that leaves discarded records out.
     */
    public boolean isExistsByExamId(Long examId) {
        QFilter examineFilter = new QFilter("examinebillid", QCP.equals, examId);
        return examineCoopRepository.isExists(examineFilter);
    }

    /**
     * Takes no status filter and no sort order, so discarded records are returned as well, in
     * repository order.
     */
    public DynamicObject[] queryArrayByExamineId(String selectProperties, List<Long> examineIds) {
        QFilter examineIdFilter = new QFilter("examinebillid", QCP.in, examineIds);

        return examineCoopRepository.query(selectProperties, new QFilter[]{examineIdFilter});
    }

    public DynamicObject queryExamCoopById(String selectProperties, Long id) {
        return examineCoopRepository.queryOne(selectProperties, id);
    }

    /**
     * Runs the discard step before building anything, so after a successful call the bill's only
     * live records are the ones returned here. A plan entry is skipped when its policy number has
     * no handler list, or an empty one, in sceneHandlerMap; with map {"A": [1, 2]}, an entry with
     * policy A yields one record whose handleridtxt is "1,2".
     */
    public List<DynamicObject> initData(DynamicObject examineBill, DynamicObject examPlan, Map<String, List<Long>> sceneHandlerMap) {
        long examineId = examineBill.getLong("id");

        // 同一个候选人存在未完成的合作，自动废弃
        terminationUnHandledExamCoop(Lists.newArrayList(examineId), ExamCoopStatusEnum.DISCARD, "cadm_closeexam");
        // 查询考察计划分录
        DynamicObjectCollection examPlanEntry = examPlan.getDynamicObjectCollection("examplanentry");
        // Sized for every plan entry, but may end up with fewer records because entries without
        // handlers are skipped.
        List<DynamicObject> examCoops = new ArrayList<>(examPlanEntry.size());
        // 当前日期 当前用户
        Date currDate = new Date();
        // All records made in one call share this timestamp and creator.
        long currUserId = RequestContext.get().getCurrUserId();
        // 处理策略
        for (DynamicObject examPlanEntryRow : examPlanEntry) {
            // 处理策略number
            String handlerPolicy = HRDyObjectPropUtil.getString(examPlanEntryRow.getDynamicObject("handlerpolicy"), "number");
            // 该场景下的处理人
            List<Long> handlerIds = sceneHandlerMap.get(handlerPolicy);
            if (CollectionUtils.isEmpty(handlerIds)) {
                continue;
            }
            // 构建空的考察合作方单据
            DynamicObject examCoop = examineCoopRepository.generateEmptyDynamicObject();

            // Cleared before filling, so the handler list holds exactly handlerIds, in their given
            // order.
            DynamicObjectCollection handlerCol = examCoop.getDynamicObjectCollection("coophandler");
            handlerCol.clear();
            for (Long handlerId : handlerIds) {
                DynamicObject item = handlerCol.addNew();
                item.set("fbasedataid", handlerId);
            }
            // 处理人
            examCoop.set("coophandler", handlerCol);
            // 处理人文本
            examCoop.set("handleridtxt", StringUtils.join(handlerIds, ","));
            // 候选人来自考察单
            examCoop.set("person", examineBill.getDynamicObject("person").getLong("id"));
            // 提名单来自考察单
            examCoop.set("nominatebill", examineBill.getDynamicObject("nominatebill").getLong("id"));
            // 单据编号来自考察单单据编号
            examCoop.set("billno", examineBill.getString("billno"));
            // 考察单号
            examCoop.set("examinebillid", examineId);
            // 状态=待处理
            examCoop.set("coopstatus", ExamCoopStatusEnum.TO_BE_HANDLED.getNumber());
            // 创建时间为当前时间
            examCoop.set("createtime", currDate);
            // 创建人为当前用户
            examCoop.set("creator", currUserId);
            // 项目组
            examCoop.set("itemgroup", examPlanEntryRow.getDynamicObject("itemgroup").getLong("id"));
            // 未催办
            examCoop.set("isurge", Boolean.FALSE);
            //关联的考察计划
            examCoop.set("examplan", examPlan.getLong("id"));

            String planExamWay = examPlanEntryRow.getString("planexamway");
            // 计划考察方式
            examCoop.set("coopexamway", planExamWay);
            // 考察SLA
            examCoop.set("examsla", examPlanEntryRow.getBigDecimal("examsla"));

            // 复制考察项明细
            DynamicObjectCollection planExamItems = examPlanEntryRow.getDynamicObjectCollection("planexamitem");
            // The item entry is set only when the plan entry lists items; otherwise the record is
            // saved without entryentity rows.
            if (!CollectionUtils.isEmpty(planExamItems)) {
                // 构建考察项
                DynamicObjectCollection emptyExamPlanEntry = examineCoopRepository.generateEmptyEntryCollection(examCoop, "entryentity");
                for (DynamicObject planExamItem : planExamItems) {
                    DynamicObject emptyExamPlanEntryRow = emptyExamPlanEntry.addNew();
                    // 考察项可选择项为计划考察项
                    emptyExamPlanEntryRow.set("examitem", planExamItem.getDynamicObject("fbasedataid").getLong("id"));
                }
                // 考察项
                examCoop.set("entryentity", emptyExamPlanEntry);
            }
            examCoops.add(examCoop);
        }
        // 保存合作单
        examineCoopRepository.save(examCoops.toArray(new DynamicObject[0]));
        return examCoops;
    }

    /**
     * Loads only these four properties, so the returned object carries just them, with isurge set
     * to true and urgetime set to now.
     */
    public DynamicObject urge(Long examCoopId) {
        DynamicObject examCoop = queryExamCoopById("isurge,urgetime,nominatebill,handleridtxt", examCoopId);
        examCoop.set("isurge", Boolean.TRUE);
        examCoop.set("urgetime", new Date());
        // 更新合作单
        examineCoopRepository.updateDataOne(examCoop);
        return examCoop;
    }

    /**
     * With TERMINATED, only to-be-handled records are read. With any other status, every
     * non-discarded record is read, but only DISCARD changes all of them; other statuses change
     * just the to-be-handled ones. Each changed record gets a message built from msgTempNumber.
     */
    public void terminationUnHandledExamCoop(List<Long> examineIds, ExamCoopStatusEnum coopStatusEnum, String msgTempNumber) {
        QFilter examineIdFilter = new QFilter("examinebillid", QCP.in, examineIds);
        QFilter coopStatusFilter;
        if (coopStatusEnum == ExamCoopStatusEnum.TERMINATED) {
            coopStatusFilter = new QFilter("coopstatus", QCP.equals, ExamCoopStatusEnum.TO_BE_HANDLED.getNumber());
        } else {
            coopStatusFilter = new QFilter("coopstatus", QCP.not_equals, ExamCoopStatusEnum.DISCARD.getNumber());
        }
        DynamicObject[] examCoops = examineCoopRepository.query("id,nominatebill,coophandler,coopstatus,modifier,modifytime", new QFilter[]{examineIdFilter, coopStatusFilter});
        if (!HRArrayUtils.isEmpty(examCoops)) {
            Date currDate = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            // Gathers only the records whose status changed, so that a single update writes them
            // all.
            DynamicObjectCollection examColl = new DynamicObjectCollection();
            for (DynamicObject examCoop : examCoops) {
                // 待处理才需要发送 废弃的不用重复发
                boolean isDiscard = coopStatusEnum == ExamCoopStatusEnum.DISCARD;
                if (isDiscard || ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(examCoop.getString("coopstatus"))) {
                    // 处理人
                    List<Long> userIds = examCoop.getDynamicObjectCollection("coophandler").stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
                    // 提名单
                    Long nominateId = examCoop.getLong("nominatebill.id");
                    // 发消息
                    Long examCoopId = examCoop.getLong("id");
                    // The message link opens the cooperation form with formPkId set to this
                    // record's id.
                    String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_examinecooperate").setParameter("formPkId", String.valueOf(examCoopId)).builder();
                    // 发送模板消息
                    BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, "cadm_examinecooperate", msgTempNumber, examCoopId);

                    // The message goes out before the new status is stored; the status, modifier
                    // and modify time are then written by the batch update below.
                    examCoop.set("coopstatus", coopStatusEnum.getNumber());
                    examCoop.set("modifier", currUserId);
                    examCoop.set("modifytime", currDate);
                    examColl.add(examCoop);
                }
            }
            // 更新合作单
            if (!examColl.isEmpty()) {
                examineCoopRepository.update(examColl.toArray(new DynamicObject[0]));
            }
        }
    }

    public boolean isExistsCoopNotDiscard(long examId) {
        // 考察单ID
        QFilter idQFilter = new QFilter("examinebillid", QCP.equals, examId);
        // 合作状态
        QFilter statusQFilter = new QFilter("coopstatus", QCP.not_equals, ExamCoopStatusEnum.DISCARD.getNumber());
        return examineCoopRepository.isExists(new QFilter[]{idQFilter, statusQFilter});
    }
}
