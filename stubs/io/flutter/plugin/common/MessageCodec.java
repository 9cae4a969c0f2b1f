// Stand-in for the Flutter embedding (host program, not served): values pass as objects, so no codec work.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
