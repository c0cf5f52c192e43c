/*
 * Stand-in for Mob's token service: the authorisation page registers the one-time tokens of a
 * confirmed login with the number it confirmed, and the token-to-number exchange (done over the
 * network by the real service) hands each number out once.
 */
package com.mob.secverify;

import java.util.HashMap;
import java.util.Map;

public class MobTokenService {

    // token -> {opToken, operator, phone}
    private static final Map<String, String[]> TOKENS = new HashMap<>();

    static synchronized void register(String opToken, String token, String operator, String phone) {
        TOKENS.put(token, new String[]{opToken, operator, phone});
    }

    /**
     * Returns the number for a known, unused token whose opToken and operator match, or null. A
     * token is used up by its first exchange, whatever the answer.
     */
    public static synchronized String exchange(String opToken, String token, String operator) {
        String[] entry = TOKENS.remove(token);
        if (entry == null || !entry[0].equals(opToken) || !entry[1].equals(operator)) {
            return null;
        }
        return entry[2];
    }
}
