/*
 * Replacement for the maker's Mob helper module (com.melvilia.mobhelper.openapi): the answer of
 * DyMobApi.canUseMobVerify.
 */
package com.melvilia.mobhelper.openapi;

public interface OnUseMobCallback {

    // type 1: one-tap login can be used; 0: it cannot
    void onUseCallback(int type);
}
