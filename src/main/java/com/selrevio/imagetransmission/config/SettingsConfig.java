/*
 * Holds the decode-type preference: its key, its two values and a reader. getDecodeType opens the
 * app's default SharedPreferences file directly by its name, so no PreferenceManager is needed. It
 * answers DECODE_TYPE_DEFAULT when the key was never written.
 */
package com.selrevio.imagetransmission.config;

import android.content.Context;

/**
 * Settings the app keeps in its default SharedPreferences and the library honours.
 */
public class SettingsConfig {
    /**
     * Key of the decode type in the app's default SharedPreferences: an int, one of
     * {@link #DECODE_TYPE_DEFAULT} and {@link #DECODE_TYPE_SOFTWARE}.
     */
    public static final String KEY_DECODE_TYPE = "decode_type";
    /** The platform's default decoder for the stream's type (often a hardware one). */
    public static final int DECODE_TYPE_DEFAULT = 0;
    /** A software-only decoder, when the device has one for the stream's type. */
    public static final int DECODE_TYPE_SOFTWARE = 1;

    /**
     * Any stored int comes back as is, even one outside the two constants; VideoDecoder treats
     * anything but DECODE_TYPE_SOFTWARE as the default.
     */
    public static int getDecodeType(Context context) {
        // The default SharedPreferences file, as PreferenceManager names it.
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getInt(KEY_DECODE_TYPE, DECODE_TYPE_DEFAULT);
    }
}
