package cn.dorvazo.chuxing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The current local time as text, for logs.
 */
fun getTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
