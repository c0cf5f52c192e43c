/*
 * Stand-in for Mob SecVerify's VerifyCallback: exactly one of these is called, on the main thread,
 * for each SecVerify.verify call.
 */
package com.mob.secverify;

import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.VerifyResult;

public interface VerifyCallback {

    void onComplete(VerifyResult data);

    void onFailure(VerifyException e);

    void onOtherLogin();

    void onUserCanceled();
}
