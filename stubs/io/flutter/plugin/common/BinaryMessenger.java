// Stand-in for the Flutter embedding (host program, not served): a channel registry instead of a byte pipe.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps a channel's MethodCallHandler or StreamHandler; null removes it. */
    void setMessageHandler(String channel, Object handler);
}
