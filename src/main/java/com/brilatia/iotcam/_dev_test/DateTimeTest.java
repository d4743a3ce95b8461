/*
 * Runs a console check of time-zone handling, printing each result so the values can be compared
 * by eye. It formats the current instant in local time and in GMT, then parses the GMT string back
 * and prints its epoch milliseconds beside the current clock. It formats that instant again in
 * GMT+08:00, passes the GMT string through the RecordRangeManager conversions and back, and checks
 * whether the current offset is in RecordRangeManager's offset list.
 */
package com.brilatia.iotcam._dev_test;

import com.brilatia.iotcam.api.Cloud.RecordRangeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeTest {

    /**
     * Epoch milliseconds are the same in every time zone, so this value can be compared directly
     * with a parsed GMT date.
     */
    private static long getGMT() {
        return System.currentTimeMillis();
    }

    public static void main(String[] args) {
        TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");
        TimeZone timeZoneGMT8 = TimeZone.getTimeZone("GMT+08:00");

        Date date = Calendar.getInstance().getTime();
        System.out.println("Time Zone: " + RecordRangeManager.getTimeZoneOffset());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        System.out.println(sdf.format(date) + " //sdf預設為本地時間，所以格式化結果為本地時間");
        sdf.setTimeZone(timeZoneGMT);
        System.out.println(sdf.format(date) + " //格式化結果為GMT時間");
        // Kept as the GMT wall-clock text that is parsed back below and handed to the
        // RecordRangeManager conversions.
        String gmtStr = sdf.format(date);

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZoneGMT);
        Date gmt = date;
        try {
            // The pattern has no milliseconds, so the parsed value is truncated to whole seconds
            // and sits slightly below the getGMT() value printed next.
            gmt = sdf.parse(gmtStr);
            System.out.println(gmt.getTime());
            System.out.println(getGMT());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The same instant now prints eight hours ahead, e.g. 00:00:00 GMT prints as 08:00:00.
        sdf.setTimeZone(timeZoneGMT8);
        System.out.println(sdf.format(gmt) + " //用Timezone設定為GMT+08:00的sdf來格式化GMT時間結果為GMT+08:00時間");

        // The converted string is passed back through convert2GMT with the same offset, so the
        // next printed line can be compared with gmtStr.
        String localeStr = RecordRangeManager.convertGMT2Locale(gmtStr, RecordRangeManager.getTimeZoneOffset());
        System.out.println(localeStr);
        System.out.println(RecordRangeManager.convert2GMT(localeStr, RecordRangeManager.getTimeZoneOffset()));

        System.out.println(RecordRangeManager.convertGMT2Locale(getGMT(), "GMT"));
        System.out.println(RecordRangeManager.convertGMT2Locale(getGMT(), RecordRangeManager.getTimeZoneOffset()));

        List<String> tzList = RecordRangeManager.getTimeZoneOffsetList();
        System.out.println(tzList.toString() + "\nList Size: " + tzList.size());
        System.out.println(tzList.contains(RecordRangeManager.getTimeZoneOffset()));
    }

}
