/*
 * Mutable holder for a single String, null until setValue is called.
 */
package com.melvilia.gamesdk.pro.login2;

public class StringHolder {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
