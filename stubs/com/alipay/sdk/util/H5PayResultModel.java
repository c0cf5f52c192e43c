/*
 * Stand-in for the Alipay SDK's H5PayResultModel: the result code of an intercepted H5 payment
 * ("9000" paid, "6001" cancelled, ...).
 */
package com.alipay.sdk.util;

public class H5PayResultModel {

    private final String resultCode;

    public H5PayResultModel(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultCode() {
        return resultCode;
    }
}
