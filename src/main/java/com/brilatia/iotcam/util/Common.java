/*
 * Gathers independent static helpers: integer parsing by prefix, random integers, Gson conversion
 * and pretty-printing, slash, colon and quote trimming, hex and IPv4 checks, IPv4 formatting,
 * colour and dp conversion, HTML rendering across API levels, and a garbage-collection request.
 * None of them keeps state or calls another, so each can be used on its own.
 */
package com.brilatia.iotcam.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public class Common {

    /**
     * The prefix picks the radix: "0x1f" is hex 31, "017" is octal 15 and "17" is decimal 17; "08"
     * or an uppercase "0X" prefix throws NumberFormatException.
     */
    public static int parseInt(String num) throws NumberFormatException {
        if (num.startsWith("0x")) {
            return Integer.parseInt(num.substring(2), 16);
        } else if (num.startsWith("0") && num.length() > 1) {
            return Integer.parseInt(num.substring(1), 8);
        } else {
            return Integer.parseInt(num);
        }
    }

    /**
     * 產生隨機數
     */
    public static int getRandomInt(int min, int max) {
        // Math.random() is below 1, so for a non-negative min the result runs from min to max - 1:
        // min 1 and max 5 give 1 to 4.
        return (int) (Math.random() * (max - min) + min);
    }

    /**
     * Object To Json String
     */
    public static String objectToJsonString(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * Json String To Object
     */
    public static Object jsonStringToObject(String jsonStr, Class<?> cls) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, cls);
    }

    /**
     * 美化Json格式
     */
    public static String prettyJson(String jsonString) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        JsonParser jp = new JsonParser();
        // Stays null when parsing throws JsonSyntaxException, so malformed input returns null
        // instead of throwing.
        String prettyJson = null;
        try {
            JsonElement je = jp.parse(jsonString);
            prettyJson = gson.toJson(je);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return prettyJson;
    }

    /**
     * 去除斜線
     */
    public static String trimSlash(String str) {
        // Strips every leading and trailing slash but keeps inner ones: "//a/b//" gives "a/b",
        // "///" gives an empty string, and null comes back as null.
        if (str != null) {
            while (str.startsWith("/")) {
                str = str.substring(1);
            }
            while (str.endsWith("/")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * 去除字串裡的冒號
     *
     * @param str MAC
     */
    public static String removeColon(String str) {
        return str.replaceAll(":", "");
    }

    /**
     * 去除字串的雙引號
     * 欲去掉的前後雙引號，需成對才有作用
     *
     * @param str 字串
     */
    public static String removeDoubleQuotes(String str) {
        if (str.startsWith("\"") && str.endsWith("\"")) {
            str = str.replaceAll("^\"|\"$", "");//去除字串的雙引號
            return str;
        } else {
            return str;
        }
    }

    /**
     * Hexadecimal String
     */
    public static boolean isHexadecimalString(String string) {
        if (string != null && !string.isEmpty()) {
            return string.matches("[0-9a-fA-F]+");
        }
        return false;
    }

    /**
     * 判斷字串是否為IP
     */
    public static boolean isIp(String string) {
        Pattern p = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
        Matcher m = p.matcher(string);
        return m.find();
    }

    /**
     * Integer IP Address to String
     */
    public static String ipAddressToString(int ipAddr) {
        byte[] ipAddr_bytes = BigInteger.valueOf(ipAddr).toByteArray();
        ArrayUtils.reverse(ipAddr_bytes);
        String ipAddr_string = "";
        try {
            ipAddr_string = InetAddress.getByAddress(ipAddr_bytes).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Reached after that rejection; formats the octets straight from the int, low byte first,
        // so 0x0201 becomes 1.2.0.0.
        if (ipAddr_string.isEmpty()) {
            ipAddr_string = String.format("%d.%d.%d.%d", (ipAddr & 0xff), (ipAddr >> 8 & 0xff), (ipAddr >> 16 & 0xff), (ipAddr >> 24 & 0xff));
        }
        return ipAddr_string;
    }

    /**
     * 由IP取得廣播位址
     * （僅限CLASS C）
     */
    public static String getBroadcastIp(String ip) {
        String broadcastIp;
        String[] splits = ip.split("\\.");
        if (splits.length == 4) {
            broadcastIp = String.format("%s.%s.%s.255", splits[0], splits[1], splits[2]);
        } else {
            broadcastIp = "255.255.255.255";
        }
        return broadcastIp;
    }

    public static String colorIntToHexString(int color) {
        // Drops the alpha byte and zero-pads to six digits: 0x800000FF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * dp in pixel
     */
    @SuppressWarnings("deprecation")
    public static int dpToPx(Context ctx, int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 10 dp at
        // density 2.625 is 26.25, returned as 26.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * HTML
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // The flag overload exists only from API 24; older devices use the one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * 釋放記憶體，此動作只是單純發出Garbage Collection指令，執行後並無法保證真的會清除記憶體
     */
    public static void freeMemory() {
        System.runFinalization();
        System.gc();
    }

}
