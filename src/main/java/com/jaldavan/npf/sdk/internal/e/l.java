package com.jaldavan.npf.sdk.internal.e;

import android.util.Log;

/**
 * The SDK's log.
 */
public final class l {

    /**
     * Writes one log line under the given tag.
     */
    public static void a(final String tag, final String message) {
        Log.d(tag, message);
    }
}
