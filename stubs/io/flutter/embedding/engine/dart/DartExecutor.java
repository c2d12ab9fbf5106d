// Stand-in for Flutter's DartExecutor: no Dart code runs here; it is the engine's messenger,
// keeping each channel's handler by name.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, Object> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }

    public BinaryMessenger getBinaryMessenger() {
        // Returns the executor itself; Flutter's returns a separate messenger that forwards to it.
        return this;
    }
}
