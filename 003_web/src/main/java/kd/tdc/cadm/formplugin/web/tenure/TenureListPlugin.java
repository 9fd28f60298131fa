/*
 * A list plugin for tenure records that sorts rows by tenure status and then by person number
 * ascending. On the first filter-container init of a page it clears the default value of the
 * common org.name filter, recording that in the page cache key "first" so later inits leave it
 * alone.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class TenureListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Only person.number carries an explicit asc; tenurestatus uses the default direction.
        setFilterEvent.setOrderBy("tenurestatus,person.number asc");
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        // 仅首次初始化时清空组织过滤默认值
        String isFirst = this.getPageCache().get("first");
        // A null flag means no clearing has happened yet on this page; once it holds "false",
        // every later init is skipped.
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) {
                filterColumn.setDefaultValue("");
                // The flag is written only when an org.name column is found, so without one each
                // later init scans the columns again.
                this.getPageCache().put("first", "false");
                return;
            }
        }
    }

}
