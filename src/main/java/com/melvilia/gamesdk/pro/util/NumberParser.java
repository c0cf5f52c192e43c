/*
 * Turns trimmed text into a double or an int; a null value fails in trim and is caught like any
 * parse error.
 */
package com.melvilia.gamesdk.pro.util;

/**
 * desc: 把服务器给的数字字符串转成数值；null、空串和无法解析的内容都得 0。
 */
public class NumberParser {

    public static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static int toInt(String value) {
        try {
            // Text such as "3.5", or a number beyond int range, fails here and gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
