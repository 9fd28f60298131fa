/*
 * Rejects saving an audit scheme whose audititementry rows use the same audit item number more
 * than once. For each bill it counts the rows by the number of their audititem. If any count is
 * above one, it reports all repeated numbers together in one fatal error.
 */
package kd.tdc.cadm.opplugin.validator.database;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * className：AuditSchemeSaveValidator
 * description：审查方案保存校验器
 */
public class AuditSchemeSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection entryRows = dataEntity.getDataEntity().getDynamicObjectCollection("audititementry");
            // groupingBy with counting maps each item number to its row count; rows A, B, A give
            // {A=2, B=1}.
            Map<String, Long> auditItemCountMap = entryRows.stream().map(row -> row.getDynamicObject("audititem"))
                    .collect(Collectors.groupingBy(auditItem -> auditItem.getString("number"), Collectors.counting()));
            // This is a quick yes-or-no test before the message string is built.
            boolean existRepeat = auditItemCountMap.values().stream().anyMatch(num -> num > 1);
            if (existRepeat) {
                // Only numbers with a count above one are joined, so the example above yields "A".
                // With several repeats the order follows HashMap iteration.
                String repeatNumber = auditItemCountMap.entrySet().stream().filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey())
                        .collect(Collectors.joining(","));
                this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("审查方案中存在相同的审查项编码{0}。","AuditSchemeSaveValidator_0",
                        "tdc-cadm-opplugin", repeatNumber));
            }
        }
    }

}
