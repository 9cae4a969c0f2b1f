package com.github.alrador.on_map.comm

import com.google.gson.Gson

/**
 * The plugin's one Gson, for parsing call arguments and writing event JSON.
 */
val gson = Gson()

/**
 * This value's fields as JSON.
 */
fun Any?.toFieldJson(): String = gson.toJson(this)
