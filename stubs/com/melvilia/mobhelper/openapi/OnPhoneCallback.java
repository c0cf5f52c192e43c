/*
 * Replacement for the maker's Mob helper module (com.melvilia.mobhelper.openapi): the answer of
 * DyMobApi.getPhoneNum.
 */
package com.melvilia.mobhelper.openapi;

public interface OnPhoneCallback {

    void onSuccess(String phone);

    void onFailure(int code, String msg);
}
