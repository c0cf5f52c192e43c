/*
 * Sample host game for the SDK. onCreate builds the screen, registers login, pay and logout
 * listeners on the DyApiImpl singleton, calls init, and wires four buttons to login, pay, the user
 * center and logout. DyApiImpl drops results for any listener that is still null, so all three are
 * set before a button can be pressed. Every callback ends in print, which writes the result to
 * standard output and to the on-screen text view.
 */
package com.melvilia.gamesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvilia.gamesdk.openapi.OnLoginListener;
import com.melvilia.gamesdk.openapi.OnLogoutListener;
import com.melvilia.gamesdk.openapi.OnPayListener;
import com.melvilia.gamesdk.openapi.OnProtocolCallback;
import com.melvilia.gamesdk.openapi.PAY_TYPE;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.order.OrderInfo;
import com.melvilia.gamesdk.pro.util.ResourceIds;

/**
 * 示例游戏：只做宿主该做的事。onCreate 里初始化 SDK，按钮调用登录、支付、用户中心和退出登录，
 * 每个回调结果打印到标准输出和页面上。
 */
public class DemoActivity extends Activity {

    /**
     * Assigned in onCreate before any listener is registered, so print always has a view to append
     * to.
     */
    private TextView outputTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by resource name, so these strings must match the names
        // in the resource files.
        setContentView(ResourceIds.getLayoutId(this, "example_activity"));
        outputTv = findViewById(ResourceIds.getViewId(this, "output_tv"));
        final DyApiImpl sdk = DyApiImpl.getInstance();
        sdk.setLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(String data) {
                print("login success: " + data);
            }

            @Override
            public void onLoginFailed(String code, String msg) {
                print("login failed: " + code + " " + msg);
            }

            @Override
            public void onLoginCancel() {
                print("login cancel");
            }
        });
        sdk.setPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess(PAY_TYPE type, String orderId) {
                print("pay success: " + type + " " + orderId);
            }

            @Override
            public void onPayFailed(String code, String msg) {
                print("pay failed: " + code + " " + msg);
            }
        });
        sdk.setLogoutListener(new OnLogoutListener() {
            @Override
            public void onLogout() {
                print("logout");
            }
        });
        // If the agreement was accepted on an earlier start, the callback fires inside this call
        // with true; otherwise it fires later, from the agreement page.
        sdk.init(this, new OnProtocolCallback() {
            @Override
            public void onResult(boolean agreed) {
                print("protocol: " + agreed);
            }
        });
        findView("login_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a saved login token the SDK shows its welcome flow; otherwise it opens a
                // login page. The outcome reaches the login listener above.
                sdk.login(DemoActivity.this);
            }
        });
        findView("pay_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field becomes an amount of 0 below. DyApiImpl.pay then skips the
                // pre-order and lets the pay dialog handle the order.
                String amount = ((EditText) findView("amount_et")).getText().toString().trim();
                OrderInfo order = new OrderInfo();
                // 金额单位为分
                order.setAmount(TextUtils.isEmpty(amount) ? 0 : Long.parseLong(amount));
                // The millisecond suffix gives each click its own game order id.
                order.setGameOrderId("demo" + System.currentTimeMillis());
                order.setProductId("gem_60");
                order.setProductIntro("60钻石");
                order.setRoleId("1001");
                order.setRoleName("勇者");
                // The pre-order is sent only with a positive amount and a logged-in session;
                // results arrive at the pay listener.
                sdk.pay(DemoActivity.this, order);
            }
        });
        findView("user_center_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.showUserCenter(0);
            }
        });
        findView("logout_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null per-call callback is allowed; the registered logout listener still prints
                // "logout" once.
                sdk.logout(null);
            }
        });
    }

    private View findView(String name) {
        return findViewById(ResourceIds.getViewId(this, name));
    }

    /**
     * Each result becomes one line, tagged "[demo]" on stdout and untagged on screen.
     */
    private void print(String line) {
        System.out.println("[demo] " + line);
        outputTv.append(line + "\n");
    }
}
