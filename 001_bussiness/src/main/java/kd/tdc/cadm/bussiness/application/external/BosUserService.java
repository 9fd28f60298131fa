/*
 * Looks up bos_user records by their number field and returns only the id column. It handles a
 * list of numbers, a single number, or a comma-separated string that selectHandlerIdByNum splits,
 * queries in one go and maps to a list of long ids.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class BosUserService {
    private final static HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");

    public DynamicObject[] getBosUserByNumber(List<String> numbers) {
        return bosUserHelper.query(
                "id",
                new QFilter[]{new QFilter("number", "in", numbers)});
    }

    public static DynamicObject getUserIdByNum(String number) {
        return bosUserHelper.queryOne(
                "id",
                new QFilter("number", "=", number));
    }

    public List<Long> selectHandlerIdByNum(String handlerNums) {
        List<Long> handlerIdList = new ArrayList<>();
        if (HRStringUtils.isEmpty(handlerNums)) {
            return handlerIdList;
        }
        // Pieces keep any spaces because split does not trim them. For example, "u1,u2" sends both
        // numbers in one "in" filter, and an empty input or no match returns the empty list
        // created above.
        String[] handlerNum = handlerNums.split(",");
        DynamicObject[] handlerArrays = getBosUserByNumber(Arrays.asList(handlerNum));
        if (ArrayUtils.isEmpty(handlerArrays)) {
            return handlerIdList;
        }
        return Arrays.stream(handlerArrays)
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
    }


}
