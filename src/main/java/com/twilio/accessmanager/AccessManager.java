/*
 * Keeps an access token string and uses a Handler to schedule two listener callbacks: a warning
 * three minutes before the token's exp time, and an expiry signal at exp. TokenUtils parses the
 * token, and only its exp field is used. updateToken replaces a valid token, reschedules both
 * callbacks and then notifies each TokenUpdateListener. A null or unparsable token is reported
 * through onError and leaves the stored token and schedule unchanged. Callbacks run on the Looper
 * of the constructing thread, or on the main Looper when that thread has none.
 */
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccessManager {

    static final String NULL_TOKEN_ERROR = "Received null access token";
    private static final String TAG = "AccessManager";
    static final String TOKEN_PARSE_ERROR = "Error parsing token";
    private final Handler handler;
    /**
     * Being a set, it notifies a listener added twice only once, and in no fixed order.
     */
    private final Set<TokenUpdateListener> tokenUpdateListeners =
            new HashSet<TokenUpdateListener>();
    private String tokenString;
    private Token token;
    private Listener listener;
    /**
     * Both runnables are replaced on each refresh; the old ones are cancelled and removed first.
     */
    private CancellableRunnable expiringRunnable;
    private CancellableRunnable expiredRunnable;

    public AccessManager(String tokenString) {
        this(tokenString, null);
    }

    /**
     * An invalid token is reported to the listener passed here, and nothing is scheduled.
     */
    public AccessManager(String tokenString, Listener listener) {
        this.handler = setupHandler();
        this.listener = listener;
        boolean validToken = extractToken(tokenString);

        if (validToken) {
            refreshUpdates();
        }
    }

    public String getToken() {
        return tokenString;
    }

    public Listener getListener() {
        return listener;
    }

    public boolean isTokenExpired() {
        // exp is in seconds, so it is widened to milliseconds as a long before the comparison; a
        // token whose time equals now counts as expired.
        return token.exp * 1000L <= System.currentTimeMillis();
    }

    public Date getTokenExpirationDate() {
        return new Date(token.exp * 1000L);
    }

    public void updateToken(String tokenString) {
        boolean validToken = extractToken(tokenString);

        if (validToken) {
            // Cancel any pending expiration handling and reset our Runnables
            refreshUpdates();

            // Listeners get the new string only after both callbacks are rescheduled.
            for (TokenUpdateListener listener : tokenUpdateListeners) {
                listener.onTokenUpdated(tokenString);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addTokenUpdateListener(TokenUpdateListener tokenUpdateListener) {
        tokenUpdateListeners.add(tokenUpdateListener);
    }

    public void removeTokenUpdateListener(TokenUpdateListener tokenUpdateListener) {
        tokenUpdateListeners.remove(tokenUpdateListener);
    }

    private Handler setupHandler() {
        Handler handler = null;

        // Prefers the calling thread's Looper and falls back to the main Looper; the exception
        // fires only if neither exists.
        Looper threadLooper = Looper.myLooper();

        if (threadLooper != null) {
            handler = new Handler(threadLooper);
        } else {
            threadLooper = Looper.getMainLooper();

            if (threadLooper != null) {
                handler = new Handler(threadLooper);
            }
        }

        if (handler == null) {
            throw new IllegalArgumentException("AccessManager listener must have a Looper.");
        }
        return handler;
    }

    /**
     * Returns true only when the string parses; null and parse errors are each logged and sent to
     * the listener, if any.
     */
    private boolean extractToken(String tokenString) {
        if (tokenString == null) {
            Log.e(TAG, NULL_TOKEN_ERROR);

            if (listener != null) {
                listener.onError(this, NULL_TOKEN_ERROR);
            }

            return false;
        }

        // The string is stored only once it parses, so an unparsable string keeps the previous
        // tokenString and token.
        Token parsedToken = TokenUtils.parseToken(tokenString);

        if (parsedToken == null) {
            Log.e(TAG, TOKEN_PARSE_ERROR);
            if (listener != null) {
                listener.onError(this, TOKEN_PARSE_ERROR);
            }
            return false;
        }

        this.tokenString = tokenString;
        token = parsedToken;
        return true;
    }

    private void refreshUpdates() {
        final long now = System.currentTimeMillis();

        // Time in ms from now until the access token expires
        final long expirationDelay = token.exp * 1000L - now;

        // Makes best effort to inform client that token is about to expire. Please note this is
        //  a soft warning and does not guarantee actual expiration will occur exactly at the
        //  same time as the future signal.
        final long oneSecond = 1000L;
        final long oneMinute = 60L * oneSecond;
        final long threeMinutes = 3L * oneMinute;
        final long expirationAdvance = threeMinutes;

        // Delay until the "will expire" warning is fired.
        final long offset = expirationDelay - expirationAdvance;

        if (expiringRunnable != null) {
            // removeCallbacks drops a pending post, and cancel makes an old runnable do nothing if
            // it still runs.
            expiringRunnable.cancel();
            handler.removeCallbacks(expiringRunnable);
        }

        if (expiredRunnable != null) {
            expiredRunnable.cancel();
            handler.removeCallbacks(expiredRunnable);
        }

        expiringRunnable = new CancellableRunnable(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the callback runs, so a later setListener changes who
                // is notified.
                if (listener != null) {
                    listener.onTokenWillExpire(AccessManager.this);
                }
            }
        });

        expiredRunnable = new CancellableRunnable(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTokenExpired(AccessManager.this);
                }
            }
        });

        handler.postDelayed(expiringRunnable, offset);
        handler.postDelayed(expiredRunnable, expirationDelay);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String newToken);
    }

    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String error);
    }

    /**
     * The AtomicBoolean makes a cancel from another thread visible to the handler thread before
     * run checks the flag.
     */
    private class CancellableRunnable implements Runnable {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final Runnable runnable;

        public CancellableRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            if (!cancelled.get()) {
                runnable.run();
            }
        }

        void cancel() {
            cancelled.set(true);
        }
    }
}
