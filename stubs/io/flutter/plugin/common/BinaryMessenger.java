// Stand-in for the Flutter engine's BinaryMessenger (see FlutterActivity): it holds the handlers
// that channels register by name, and lets Java code play the Dart side: call a method on a method
// channel, and listen to or cancel an event channel. Calls run on the calling thread.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    // Flutter encodes each event when it is sent, so the listener gets a copy of a map that the
    // sender may change afterwards.
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments,
                event -> events.success(event instanceof Map ? new HashMap<>((Map<?, ?>) event) : event));
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
