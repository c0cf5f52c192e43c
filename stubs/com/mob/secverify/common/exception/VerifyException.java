/*
 * Stand-in for Mob SecVerify's VerifyException: a failure code, its message and a description of
 * the device state that caused it.
 */
package com.mob.secverify.common.exception;

public class VerifyException extends Exception {

    private final int code;
    private final String extraDesc;

    public VerifyException(int code, String message, String extraDesc, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.extraDesc = extraDesc;
    }

    public int getCode() {
        return code;
    }

    public String getExtraDesc() {
        return extraDesc;
    }
}
