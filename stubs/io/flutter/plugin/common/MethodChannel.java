// Stand-in for Flutter's MethodChannel: registers the call handler on the messenger under the
// channel name, where the Dart side's stand-in finds it and calls it.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Stores the handler as is; Flutter wraps it in a message handler that decodes each call.
        messenger.setMessageHandler(name, handler);
    }
}
