/*
 * Date helpers for the release flow. Two checks decide whether a release date falls on or before
 * today, or after today, by comparing both dates after truncation to the day. dateConvert keeps
 * the day of a given date and puts the current hour, minute and second on it.
 */
package kd.tdc.cadm.bussiness.domain.release;

import java.util.Calendar;
import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class ReleaseValidateHelper {

    /**
     * 判断发布日期是否小于等于当前日期
     */
    public static boolean releaseDateBeforeEqualCurrDate(Date releaseDate){
        // 裁剪时间
        releaseDate = HRDateTimeUtils.truncateDate(releaseDate);
        Date currDate = HRDateTimeUtils.truncateDate(new Date());
        // Both sides are truncated, so a release date from earlier today still counts as on or
        // before today, and for the same input the two checks give opposite answers.
        return !releaseDate.after(currDate);
    }

    /**
     * 判断发布是否大于当前日期
     */
    public static boolean releaseDateAfterCurrDate(Date releaseDate){
        // 裁剪时间
        releaseDate = HRDateTimeUtils.truncateDate(releaseDate);
        Date currDate = HRDateTimeUtils.truncateDate(new Date());
        return releaseDate.after(currDate);
    }

    public static Date dateConvert(Date relsDate) {
        if (relsDate == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(relsDate);

        // 获取当前日期和时间
        Calendar newCalendar = Calendar.getInstance();

        // 设置时分秒为当前时刻
        calendar.set(Calendar.HOUR_OF_DAY, newCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, newCalendar.get(Calendar.MINUTE));
        // Milliseconds are not reset and keep the value carried by relsDate.
        calendar.set(Calendar.SECOND, newCalendar.get(Calendar.SECOND));

        return calendar.getTime();
    }
}
