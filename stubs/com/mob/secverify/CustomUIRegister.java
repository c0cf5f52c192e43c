/*
 * Stand-in for Mob SecVerify's CustomUIRegister: the views the next authorisation page adds to its
 * body, and the listener their taps go to.
 */
package com.mob.secverify;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CustomUIRegister {

    static List<View> views = new ArrayList<>();
    static CustomViewClickListener listener;

    /**
     * Each call replaces the views registered before, since every page builds new ones.
     */
    public static void addCustomizedUi(List<View> customViews, CustomViewClickListener clickListener) {
        views = new ArrayList<>(customViews);
        listener = clickListener;
    }
}
