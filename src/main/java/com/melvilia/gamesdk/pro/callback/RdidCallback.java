/*
 * Receives the result of an rdid request made through the com.reyun.mobdna library: a failure is
 * only logged, while an rdid reported by either onLocal or onSuccess is logged and saved to
 * preferences under the key "rdid".
 */
package com.melvilia.gamesdk.pro.callback;

import android.content.Context;
import android.util.Log;

import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.reyun.mobdna.MobCallBack;
import com.reyun.mobdna.MobError;

public final class RdidCallback implements MobCallBack {

    /**
     * Used only to reach preferences when an rdid arrives.
     */
    public final Context context;

    public RdidCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFailed(MobError mobError) {
        Log.i("json", "rdid =" + mobError.msg);
    }

    @Override
    public void onLocal(String rdid) {
        Log.i("json", "rdid =" + rdid);
        PrefsHelper.putString(context, "rdid", rdid);
    }

    @Override
    public void onSuccess(String rdid, String extra) {
        Log.i("json", "rdid =" + rdid);
        PrefsHelper.putString(context, "rdid", rdid);
    }
}
