// Stand-in for the tdcs app class kd.tdc.tdcs.bussiness.formservice.FormCommonService.
package kd.tdc.tdcs.bussiness.formservice;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class FormCommonService {

    /**
     * Fixes the list columns from the left up to and including the column of fieldKey, so the
     * person number stays in sight while scrolling.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String fieldKey) {
        for (IListColumn column : args.getListColumns()) {
            column.setFixed(true);
            if (fieldKey.equals(column.getListFieldKey())) {
                break;
            }
        }
    }
}
