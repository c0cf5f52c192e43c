/*
 * Sends the full stack trace text of a throwable as the single error parameter to the
 * logapp/putlog path, leaving the response to the caller's callback.
 */
package com.melvilia.gamesdk.pro.reporting;

import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpClient;
import com.melvilia.gamesdk.pro.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;

public class ErrorLogger {
  public static void logError(Throwable throwable, HttpCallback httpCallback) {
    Map<String, String> params = new HashMap<>();
    String error = ExceptionUtil.getStackTraceString(throwable);
    params.put("error", error);
    HttpClient.request(params, "logapp/putlog", httpCallback);
  }
}
