/*
 * Validates dismissal bills on submit in two passes. First it gathers the employee ids of the
 * batch and loads the in-process dismissal and appointment bills for those employees. From them it
 * builds lookups keyed by employee id joined with dismissal position id: bill numbers of DISMISS
 * bills, bill numbers of APPOINT bills, and how many WAIT_APPOINT bills in the batch share each
 * key. Then each bill is checked for WAIT_APPOINT status and for clashes against those lookups,
 * which are built once per batch before the loop.
 */
package kd.tdc.cadm.opplugin.validator.dismiss;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.DismissBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/**
 * className：DismissSubmitValidator
 * description：拟免职提交校验
 */
public class DismissSubmitValidator extends HRDataBaseValidator {

	/**
	 * This shared service loads the bills still in process for the submitted employees.
	 */
	private static final DismissBillApplicationService dismissBillApplicationService = ServiceFactory.getService(DismissBillApplicationService.class);

	@Override
	public void validate() {
		super.validate();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// 提交单据员工
		List<Long> employeeIds = getBillEmployeeId(dataEntities);
		// 流程中的免职、拟任免职信息
		DynamicObject[] dismissBills = dismissBillApplicationService.getDismissBillInAppointByEmployee(employeeIds);
		// 员工免职岗位单据编号
		Map<String , String> dismissBillNoMap = getDismissBillNoMap(dismissBills);
		// 任命提名中员工免职岗位单据编号
		Map<String , String> nominateBillNoMap = getNominateBillNoMap(dismissBills);
		// 员工相同免职岗位数据量
		Map<String , Integer> sameBillDataMap = getSameBillCountMap(dataEntities);

		for (ExtendedDataEntity dataEntity : dataEntities) {

			// The status check does not stop the clash check, so one bill can collect errors from
			// both.
			checkAppointStatus(dataEntity);

			checkSameBillSubmit(dataEntity,dismissBillNoMap,nominateBillNoMap,sameBillDataMap) ;

		}

	}

	/**
	 * Any appointstatus other than the WAIT_APPOINT value makes the bill fatally invalid.
	 */
	private void checkAppointStatus(ExtendedDataEntity dataEntity){
		DynamicObject dismissBill = dataEntity.getDataEntity();
		String appointStatus = dismissBill.getString("appointstatus");

		if(!appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal())){
			this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可提交待任免的单据",
					"DismissSubmitValidator_0", "tdc-cadm-opplugin", new Object[0]));
		}
	}

	/**
	 * Compares one bill's employee-position key against the batch lookups. It can add up to three
	 * fatal errors: an existing DISMISS bill, an existing APPOINT bill, and a repeat within the
	 * current selection.
	 */
	private void checkSameBillSubmit(ExtendedDataEntity dataEntity,
									 Map<String,String> dismissBillNoMap , Map<String,String> nominateBillNoMap,
									 Map<String , Integer> sameBillDataMap){
		DynamicObject dismissBill = dataEntity.getDataEntity();
		// 免职岗位不是空字段，才校验是否能提交
		DynamicObject dismissPosition = dismissBill.getDynamicObject("dposition");
		// A bill with no dismissal position has no key to compare, so none of the clash checks
		// apply to it.
		if(HRObjectUtils.isEmpty(dismissPosition)){
			return;
		}
		DynamicObject person = dismissBill.getDynamicObject("person");
		String personName = person.getString("name");
		String personNumber = person.getString("number");

		// Ids become strings joined without a separator, the same way the lookup builders form
		// keys; employee 12 with position 345 gives "12345".
		String employeeId = String.valueOf(HRDyObjectPropUtil.getId(dismissBill.getDynamicObject("employee")));
		String positionId = String.valueOf(HRDyObjectPropUtil.getId(dismissPosition));
		String billNo = dismissBill.getString("billno");
		//拼接字符串
		String currentBillKey = employeeId + positionId;

		// 免职申请流程中存在相同员工、相同免职岗位的单据，前端提交拟免职数据需提示“【{0} {1}】的免职已经存在于免职申请【{2}】流程中，不可重复提交”
		Set<String> existsDismissEmployeePositionKeys = dismissBillNoMap.keySet();
		String existsBillNo =  dismissBillNoMap.get(currentBillKey);
		// A key found in the lookup is a clash only when the bill number differs, so a bill that
		// meets its own in-process record is not reported.
		if(existsDismissEmployeePositionKeys.contains(currentBillKey) && !HRStringUtils.equals(billNo,existsBillNo)){
			this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("【{0} {1}】的免职已经存在于免职申请【{2}】流程中，不可重复提交","DismissSubmitValidator_1",
					"tdc-cadm-opplugin", personName, personNumber, existsBillNo));
		}

		// 任命申请流程中存在相同员工、相同免职岗位的单据，前端提交拟免职数据需提示“【{0} {1}】的免职已经存在于任命提名【{2}】流程中，不可重复提交”
		Set<String> existsNominateEmployeePositionKeys = nominateBillNoMap.keySet();
		existsBillNo =  nominateBillNoMap.get(currentBillKey);
		// This is the same rule, applied against appointment bills, and it reuses existsBillNo for
		// that lookup's bill number.
		if(existsNominateEmployeePositionKeys.contains(currentBillKey) && !HRStringUtils.equals(billNo,existsBillNo)){
			this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("【{0} {1}】的免职已经存在于任命提名【{2}】流程中，不可重复提交",
					"DismissSubmitValidator_3", "tdc-cadm-opplugin", personName, personNumber, existsBillNo));
		}

		// 非待任免的单据不需校验
		String appointStatus = dismissBill.getString("appointstatus");
		// getSameBillCountMap counted only WAIT_APPOINT bills, so the count lookup below applies
		// to them alone.
		if(!appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal())){
			return;
		}

		// A count above one means the same employee and position were selected more than once; two
		// bills keyed "12345" give 2, and each of them gets the error.
		if(sameBillDataMap.get(currentBillKey) > 1){
			this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("勾选了多条【{0} {1}】拟免职同一岗位的数据，请重新选择后提交","DismissSubmitValidator_2",
					"tdc-cadm-opplugin", personName, personNumber));
		}
	}

	/**
	 * Each WAIT_APPOINT bill adds 1 under its key, and Integer::sum merges duplicate keys, so
	 * three bills that share a key map to 3.
	 */
	private Map<String,Integer> getSameBillCountMap(ExtendedDataEntity[] dataEntities){
		return Arrays.stream(dataEntities)
				.map(ExtendedDataEntity::getDataEntity)
				.filter(bill -> bill.getString("appointstatus").equals(AppointStatusEnum.WAIT_APPOINT.getVal()))
				.collect(Collectors.toMap(dismissBill -> {
					String employeeId = String.valueOf(HRDyObjectPropUtil.getId(dismissBill.getDynamicObject("employee")));
					String positionId = String.valueOf(HRDyObjectPropUtil.getId(dismissBill.getDynamicObject("dposition")));
					return employeeId + positionId;
				} , dismissBill -> 1,Integer::sum));
	}

	/**
	 * Maps each in-process DISMISS bill's key to its bill number, and when two bills share a key
	 * the merge keeps the first one met.
	 */
	private Map<String ,String> getDismissBillNoMap(DynamicObject[] dismissBills ){
		return  Arrays.stream(dismissBills)
				.filter(bill -> bill.getString("applykind").equals(ApplyKindEnum.DISMISS.getNumber()))
				.collect(Collectors.toMap(bill ->{
					String employeeId = String.valueOf(HRDyObjectPropUtil.getId(bill.getDynamicObject("employee")));
					String positionId = String.valueOf(HRDyObjectPropUtil.getId(bill.getDynamicObject("dposition")));
					return employeeId + positionId;
				} , bill -> bill.getString("billno") ,(v1,v2) -> v1));
	}

	/**
	 * This builds the same kind of map for APPOINT bills, first dropping bills without a dismissal
	 * position.
	 */
	private Map<String ,String> getNominateBillNoMap(DynamicObject[] dismissBills ){
		return  Arrays.stream(dismissBills)
				.filter(bill -> bill.getString("applykind").equals(ApplyKindEnum.APPOINT.getNumber()))
				.filter(bill -> !HRObjectUtils.isEmpty(bill.getDynamicObject("dposition")))
				.collect(Collectors.toMap(bill ->{
					String employeeId = String.valueOf(HRDyObjectPropUtil.getId(bill.getDynamicObject("employee")));
					String positionId = String.valueOf(HRDyObjectPropUtil.getId(bill.getDynamicObject("dposition")));
					return employeeId + positionId;
				} , bill -> bill.getString("billno") ,(v1,v2) -> v1));
	}

	/**
	 * Returns one employee id per submitted bill in batch order, keeping duplicates.
	 */
	private List<Long> getBillEmployeeId(ExtendedDataEntity[] dataEntities){
		return  Arrays.stream(dataEntities)
				.map(dataEntity -> HRDyObjectPropUtil.getId(dataEntity.getDataEntity().getDynamicObject("employee")))
				.collect(Collectors.toList());
	}

}
