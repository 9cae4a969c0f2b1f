package com.evrelio.amap.utils

import android.content.res.Resources
import com.google.gson.Gson

/**
 * The plugin's one Gson, for parsing call options and writing event JSON.
 */
val gson = Gson()

/**
 * This value's fields as JSON.
 */
fun Any?.toFieldJson(): String = gson.toJson(this)

/**
 * dp to px with the display density.
 */
fun getDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
