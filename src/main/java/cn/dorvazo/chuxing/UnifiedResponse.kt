/*
 * Pairs an event name with its payload for Gson to serialize.
 */
package cn.dorvazo.chuxing

class UnifiedResponse(val event: String, val data: Any?)
