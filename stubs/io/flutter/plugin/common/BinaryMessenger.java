// Stand-in for the Flutter engine (not served here): carries method calls both ways inside this
// process. A call from the Dart side reaches the handler registered under its channel name; the
// app's invokeMethod calls reach the listener that stands for Dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** What stands for the Dart side: receives every call the app makes on any channel. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    /** Shared by every engine, as there is one Dart side per process here. */
    public static DartSide dartSide;

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The Dart side calls method on channel; the answer goes to result. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    void send(String channel, MethodCall call, MethodChannel.Result result) {
        DartSide dart = dartSide;
        if (dart != null) {
            dart.onMethodCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
