/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory and, behind the IWXAPI it makes, the WeChat app:
 * a SendAuth.Req is answered at once, as WeChat does after the player agrees, by starting the
 * app's <package>.wxapi.WXEntryActivity with a fresh auth code
 * "wxcode_<16 random hex>_<wechat user id>". The user id is a random id kept in the
 * SharedPreferences file "wx_stub", so the same device is the same WeChat user.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {

    private static final String EXTRA_COMMAND = "wx_stub_command";
    private static final String EXTRA_ERR_CODE = "wx_stub_err_code";
    private static final String EXTRA_ERR_STR = "wx_stub_err_str";
    private static final String EXTRA_CODE = "wx_stub_code";
    private static final String EXTRA_STATE = "wx_stub_state";
    private static final int COMMAND_SENDAUTH = 1;

    private static int nextErrCode = BaseResp.ErrCode.ERR_OK;

    /**
     * For tests only: the next sign-in is answered with this error (ERR_USER_CANCEL or
     * ERR_AUTH_DENIED) and no code; the one after it succeeds again.
     */
    public static synchronized void setNextErrCode(int errCode) {
        nextErrCode = errCode;
    }

    private static synchronized int takeErrCode() {
        int errCode = nextErrCode;
        nextErrCode = BaseResp.ErrCode.ERR_OK;
        return errCode;
    }

    /**
     * appId and checkSignature are ignored here; the real factory uses appId for its requests and,
     * with checkSignature, checks the installed WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext());
    }

    private static class WXApi implements IWXAPI {

        private final Context context;

        WXApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only sign-in is answered here; the real SDK also passes other requests, such as
            // shares, to WeChat.
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            int errCode = takeErrCode();
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_COMMAND, COMMAND_SENDAUTH);
            intent.putExtra(EXTRA_ERR_CODE, errCode);
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                intent.putExtra(EXTRA_CODE, "wxcode_" + randomHex().substring(0, 16) + "_" + userId());
            } else {
                intent.putExtra(EXTRA_ERR_STR, errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "用户取消" : "用户拒绝授权");
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(EXTRA_COMMAND, 0) != COMMAND_SENDAUTH) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }

        private String userId() {
            SharedPreferences prefs = context.getSharedPreferences("wx_stub", Context.MODE_PRIVATE);
            String userId = prefs.getString("user_id", null);
            if (userId == null) {
                userId = randomHex().substring(0, 12);
                prefs.edit().putString("user_id", userId).commit();
            }
            return userId;
        }

        private static String randomHex() {
            return UUID.randomUUID().toString().replace("-", "");
        }
    }
}
