package com.twilio.accessmanager;

/**
 * Model object holding the expiration time of an access token used by
 * AccessManager.
 */
class Token {

    /**
     * Expiry in seconds since the epoch. Callers multiply by 1000 for milliseconds.
     */
    final long exp;

    Token(long exp) {
        this.exp = exp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Token token = (Token) obj;

        if (exp != token.exp) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits of exp, consistent with equals comparing exp alone.
        return (int) (exp ^ (exp >>> 32));
    }
}
