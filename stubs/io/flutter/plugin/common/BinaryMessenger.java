// Stand-in for Flutter's BinaryMessenger. It carries decoded MethodCalls rather than encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the Dart side to the handler of the channel; the answer goes to reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
