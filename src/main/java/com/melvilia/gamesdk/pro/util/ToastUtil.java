package com.melvilia.gamesdk.pro.util;

import android.widget.Toast;

import com.melvilia.gamesdk.pro.app.AppHolder;

/**
 * desc: 弹出提示
 */
public class ToastUtil {

  /**
   * 短 Toast。
   *
   * @param code 编码。
   * @param msg  提示消息。
   */
  public static void showCodeToast(int code, String msg) {
    try {
      // Example: code 404 and "fail" give "(404)fail".
      String newMsg = String.format("(%d)%s", code, msg);
      // Uses the application context, so no activity is needed. Any failure, such as a call from a
      // thread without a Looper, is only logged.
      Toast.makeText(AppHolder.getApp().getApplicationContext(), newMsg, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 短 Toast。
   *
   * @param msg 提示消息。
   */
  public static void showShortToast(String msg) {
    try {
      Toast.makeText(AppHolder.getApp().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 短 Toast。
   *
   * @param code  错误码。
   * @param msg   提示消息。
   */
  public static void showTaggedToast(String code, String msg) {
    try {
      // Example: "4000" and "ok" give "(4000)ok".
      String newMsg = String.format("(%s)%s", code, msg);
      Toast.makeText(AppHolder.getApp().getApplicationContext(), newMsg, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * 长 Toast。
   *
   * @param msg 提示消息。
   */
  public static void showLongToast(String msg) {
    try {
      Toast.makeText(AppHolder.getApp().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
