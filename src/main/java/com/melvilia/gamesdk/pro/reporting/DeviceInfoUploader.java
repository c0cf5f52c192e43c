/*
 * Posts the device-info parameters to the member/equip path through HttpClient. A successful
 * response body goes to ResponseParser.handleResponse, and failures are only logged.
 */
package com.melvilia.gamesdk.pro.reporting;

import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.DeviceInfoParams;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpClient;
import com.melvilia.gamesdk.pro.util.DebugLogger;
import com.melvilia.gamesdk.pro.util.ResponseParser;

public class DeviceInfoUploader {
  public void uploadDeviceInfo() {
    HttpClient.request(DeviceInfoParams.getParams(), "member/equip", new HttpCallback<String>() {
      @Override
      public void onSuccess(String result) {
        ResponseParser.handleResponse(result);
      }

      // isOnCallBackError is not consulted; every error becomes one log line under the
      // reqUploadDeviceInfo tag.
      @Override
      public void onError(Throwable throwable, boolean isOnCallBackError) {
        DebugLogger.log("reqUploadDeviceInfo", ErrorParser.getErrorMessage(throwable));
      }
    });
  }
}
