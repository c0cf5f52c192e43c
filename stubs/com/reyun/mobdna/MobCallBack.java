/*
 * Stand-in for Reyun MobDNA's MobCallBack (device fingerprint): the answers of a fingerprint
 * request, started by MobDNA.init.
 */
package com.reyun.mobdna;

public interface MobCallBack {

    void onFailed(MobError error);

    void onLocal(String rdid);

    void onSuccess(String rdid, String extra);
}
