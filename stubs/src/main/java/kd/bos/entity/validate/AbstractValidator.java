// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;

public abstract class AbstractValidator {
    protected String entityKey;
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final Set<ExtendedDataEntity> failedEntities = new LinkedHashSet<>();

    /** Called by the operation engine before validate(). */
    public void initialize(String entityKey, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateInfo(dataEntity.getBillPkId(), message));
        failedEntities.add(dataEntity);
    }

    /**
     * This stub records a fatal error exactly as a plain error. The platform instead marks it at
     * the fatal error level.
     */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public List<IOperateInfo> getErrors() {
        return errors;
    }

    public Set<ExtendedDataEntity> getFailedEntities() {
        return failedEntities;
    }
}
