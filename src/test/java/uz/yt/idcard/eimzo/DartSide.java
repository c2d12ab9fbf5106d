/*
 * Lets Robolectric tests act as the Dart code. It looks up the handler a channel registered on the
 * engine's messenger and invokes it directly, collecting replies through a Result or events
 * through an EventSink. No message codec is involved, so arguments and replies stay plain Java
 * objects. Replies that arrive later on the main looper are picked up by await.
 */
package uz.yt.idcard.eimzo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side of the app's channels: calls a method and waits for its reply, listens to a stream. */
class DartSide {

    /** A reply: the value on success; the code, message and details on error; "notImplemented". */
    static final class Reply {
        /**
         * Set only on success; code stays null, which toString uses to tell a success from an
         * error.
         */
        Object value;
        String code;
        String message;
        Object details;

        @Override
        public String toString() {
            return code == null ? String.valueOf(value) : code + " " + message + " " + details;
        }
    }

    private final BinaryMessenger messenger;

    DartSide(FlutterActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * True once some handler is registered under the channel name.
     */
    boolean has(String channel) {
        return messenger.getMessageHandler(channel) != null;
    }

    /** Calls the method and runs the main looper until the reply has come, for up to ten seconds. */
    Reply call(String channel, String method, Object arguments) throws InterruptedException {
        return await(send(channel, method, arguments));
    }

    /** Calls the method; its reply is added to the list when it comes. */
    List<Reply> send(String channel, String method, Object arguments) {
        List<Reply> replies = new ArrayList<>();
        // Throws NullPointerException when nothing is registered, and ClassCastException when the
        // handler is not a method-call handler.
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) Objects.requireNonNull(messenger.getMessageHandler(channel));
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                Reply reply = new Reply();
                reply.value = result;
                replies.add(reply);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Reply reply = new Reply();
                reply.code = errorCode;
                reply.message = errorMessage;
                reply.details = errorDetails;
                replies.add(reply);
            }

            @Override
            public void notImplemented() {
                Reply reply = new Reply();
                reply.code = "notImplemented";
                replies.add(reply);
            }
        });
        // Returned at once and possibly still empty; a handler that replies later adds to it.
        return replies;
    }

    /** Runs the main looper until the reply has come, for up to ten seconds. */
    Reply await(List<Reply> replies) throws InterruptedException {
        // At most 1000 rounds, each with a 10 ms sleep. Only the first reply is returned, or null
        // if none came.
        for (int i = 0; i < 1000 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies.isEmpty()) {
                Thread.sleep(10);
            }
        }
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Listens to the stream; what it sends is added to the list. */
    List<Object> listen(String channel) {
        // onListen gets null arguments. Errors are recorded by code alone, and end of stream is
        // ignored.
        List<Object> events = new ArrayList<>();
        ((EventChannel.StreamHandler) messenger.getMessageHandler(channel)).onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add(errorCode);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }
}
