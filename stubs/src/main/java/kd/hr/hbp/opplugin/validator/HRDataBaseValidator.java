// Stand-in for the platform class kd.hr.hbp.opplugin.validator.HRDataBaseValidator: the HR base of validators.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
