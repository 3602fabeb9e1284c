package com.vallera.podifi.android.lib.common.util;

import android.util.Base64;

/**
 * Base64 helpers on top of android.util.Base64.
 */
public class Base64Utils {

    /**
     * @param flags android.util.Base64 flags, for example Base64.NO_WRAP
     */
    public static String encodeToString(byte[] input, int flags) {
        // The call is passed straight through. The flags decide padding, line wrapping and the
        // URL-safe alphabet.
        return Base64.encodeToString(input, flags);
    }
}
