package com.melvilia.gamesdk.pro.util;

/**
 * desc: 金额显示格式，两位小数的元。
 */
public class MoneyFormat {

    /**
     * An amount in cents, for example 1000 gives "10.00".
     */
    public static String format(long cents) {
        // Dividing by 100.0 keeps the cents: 1999 gives "19.99".
        return format(cents / 100.0);
    }

    /**
     * An amount already in yuan.
     */
    public static String format(double yuan) {
        // String.format uses the default locale, which decides the decimal separator.
        return String.format("%.2f", yuan);
    }
}
