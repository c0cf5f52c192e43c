/*
 * Static hooks for login, logout, init, registration and purchase events. As written, only
 * registration and purchase produce output: each writes an info log under the tag dyRanger.
 */
package com.melvilia.gamesdk.pro.analytics;

import android.content.Context;

import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import android.util.Log;

public class AnalyticsEvents {
    public AnalyticsEvents() {
    }

    public static void trackLoginEvent(Context context) {
        if (DyApiImpl.getInstance().isSubmitUserProtocol()) {
        }

    }

    public static void trackLogoutEvent(Context context) {
        if (DyApiImpl.getInstance().isSubmitUserProtocol()) {
        }
    }

    public static void onEventInit(Context context){

    }

    /**
     * 注册
     * */
    public static void logRegisterEvent(){
        Log.i("dyRanger","onEventRegister");

    }

    /**
     * 充值
     * */
    public static void logPurchase(String payType,int amount){
        // Only the amount goes into the message. For example, logPurchase("x", 600) logs
        // "onEventPurchase amount =600".
        Log.i("dyRanger","onEventPurchase amount ="+amount);

    }

    public static String getChannelId(Context context){
        return "";
    }

}
