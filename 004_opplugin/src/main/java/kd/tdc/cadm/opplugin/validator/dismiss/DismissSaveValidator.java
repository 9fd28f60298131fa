/*
 * Requires each dismissal bill to name an employee before save, and records a non-fatal error for
 * each bill whose employee reference is null.
 */
package kd.tdc.cadm.opplugin.validator.dismiss;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * className：DismissSaveValidator
 * description：拟免职保存校验
 */
public class DismissSaveValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject dismissBill = dataEntity.getDataEntity();
			DynamicObject employee = dismissBill.getDynamicObject("employee");

			// This is a plain null test on the employee reference, and it reports with
			// addErrorMessage rather than the fatal variant.
			if(employee == null){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“拟免职员工”",
						"DismissSaveValidator_0", "tdc-cadm-opplugin", new Object[0]));
			}
		}

	}

}
