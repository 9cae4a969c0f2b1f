/*
 * Holds the app's shared constants and reads boolean flags from the private preferences file named
 * by APP_FOLDER_NAME.
 */
package com.github.alrador.on_map

import android.content.Context
import android.content.SharedPreferences

object ONMapUtils {
    const val APP_FOLDER_NAME = "on_map_nav_example"

    const val TTS_APP_ID = "YOUR_TTS_APP_ID"
    const val TTS_APP_KEY = "YOUR_TTS_APP_KEY"
    const val TTS_SECRET_KEY = "YOUR_TTS_SECRET_KEY"

    fun getBoolean(context: Context, key: String?): Boolean {
        val sp: SharedPreferences =
            context.getSharedPreferences(APP_FOLDER_NAME, Context.MODE_PRIVATE)
        // A key that was never stored reads as false.
        return sp.getBoolean(key, false)
    }
}
