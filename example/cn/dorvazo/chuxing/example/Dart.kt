package cn.dorvazo.chuxing.example

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The Dart side's view of one method call: what came back, if anything yet.
 */
class Reply : MethodChannel.Result {
    var replied = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false
    /** Called when the answer comes, with this reply. */
    var onReply: ((Reply) -> Unit)? = null

    override fun success(result: Any?) = answer { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answer { this.errorCode = errorCode; this.errorMessage = errorMessage }

    override fun notImplemented() = answer { notImplemented = true }

    private fun answer(set: () -> Unit) {
        check(!replied) { "Reply already submitted" }
        replied = true
        set()
        onReply?.invoke(this)
    }
}

/**
 * The events that reached the Dart side of one event channel.
 */
class Events : EventChannel.EventSink {
    val values = mutableListOf<Any?>()
    var ended = false
    /** Called on each event. */
    var onEvent: ((Any?) -> Unit)? = null

    override fun success(event: Any?) {
        values.add(event)
        onEvent?.invoke(event)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        success("error $errorCode $errorMessage")

    override fun endOfStream() {
        ended = true
    }
}

/** Invokes a channel method as Dart does. */
fun DartExecutor.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { invokeMethod(channel, method, arguments, it) }

/** Listens to an event channel as Dart does; fails when nothing streams on it. */
fun DartExecutor.listen(channel: String, arguments: Any? = null): Events =
    Events().also { check(listen(channel, arguments, it)) { "no stream handler on $channel" } }
