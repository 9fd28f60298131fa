/*
 * Looks up an administrative organization structure row by the organization's number and returns
 * its longnumber, or an empty string when no row matches.
 */
package kd.tdc.cadm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 组织查询工具类
 */
public class BosAdminorgService {

    private static final HRBaseServiceHelper ADMINORG_HELPER = new HRBaseServiceHelper("bos_adminorg_structure");

    private static final String LONG_NUMBER = "longnumber";

    public String queryByFilter(String selectProperties, String number) {

        QFilter orgNumFilter = new QFilter("org.number", "=", number);

        // selectProperties must include longnumber for the read below to find it.
        DynamicObject head = ADMINORG_HELPER.queryOne(selectProperties, new QFilter[]{orgNumFilter});

        if (head != null) {
            return head.getString(LONG_NUMBER);
        }

        return "";
    }
}
