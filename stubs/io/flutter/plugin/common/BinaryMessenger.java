// Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here): it keeps each
// channel's handler by channel name, so that a caller can play the Dart side.
package io.flutter.plugin.common;

/**
 * The handler is any Object here, not Flutter's BinaryMessageHandler.
 */
public interface BinaryMessenger {

    /** Keeps the handler of the named channel; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** The handler that the named channel registered, or null. */
    Object getMessageHandler(String channel);
}
