/*
 * Stand-in for Reyun MobDNA's MobError: why a fingerprint request failed.
 */
package com.reyun.mobdna;

public class MobError {

    public String msg;
}
