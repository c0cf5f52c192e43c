/*
 * Stand-in for Mob SecVerify's VerifyResult: the operator and the one-time tokens that Mob's
 * service exchanges for the phone number.
 */
package com.mob.secverify.datatype;

public class VerifyResult {

    private final String opToken;
    private final String token;
    private final String operator;

    public VerifyResult(String opToken, String token, String operator) {
        this.opToken = opToken;
        this.token = token;
        this.operator = operator;
    }

    public String getOpToken() {
        return opToken;
    }

    public String getToken() {
        return token;
    }

    // "CMCC", "CUCC" or "CTCC"
    public String getOperator() {
        return operator;
    }
}
