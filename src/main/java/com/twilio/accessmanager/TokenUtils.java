package com.twilio.accessmanager;

import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;

import java.util.Date;

/**
 * Reads the parts of a JWT access token that AccessManager needs.
 */
class TokenUtils {

    /**
     * The token's expiry (its exp claim, in seconds), or null when the token can't be decoded or
     * has no exp.
     */
    static Token parseToken(String tokenString) {
        try {
            Date expiresAt = new JWT(tokenString).getExpiresAt();
            // getTime is in milliseconds and exp is in seconds. For example, 90500 ms becomes 90.
            return expiresAt == null ? null : new Token(expiresAt.getTime() / 1000L);
        } catch (DecodeException e) {
            return null;
        }
    }
}
