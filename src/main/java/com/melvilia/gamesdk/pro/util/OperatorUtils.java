/*
 * Maps the SIM operator code from the telephony service to a small carrier number by matching it
 * against fixed lists of codes.
 */
package com.melvilia.gamesdk.pro.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.melvilia.gamesdk.pro.app.AppHolder;

/**
 * desc: 运营商判断工具类。
 */
public class OperatorUtils {

    /**
     * From the SIM operator's MCC-MNC: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 no SIM
     * or any other operator.
     */
    public static int getOperatorType() {
        try {
            // Uses the application context from AppHolder, so callers pass none; a null manager or
            // any thrown exception ends in the catch and gives 0.
            TelephonyManager manager = (TelephonyManager) AppHolder.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            // An empty or null operator, as with no SIM, matches none of the lists below.
            String operator = manager.getSimOperator();
            // Calling equals on the constant keeps a null operator from throwing.
            if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator)
                    || "46007".equals(operator) || "46008".equals(operator) || "46013".equals(operator)) {
                return 1;
            }
            if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)
                    || "46010".equals(operator)) {
                return 2;
            }
            if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)
                    || "46012".equals(operator)) {
                return 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
