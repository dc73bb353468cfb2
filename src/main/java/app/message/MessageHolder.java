package app.message;

import android.os.Message;

/**
 * Holds one queued Message. NativeBridge.matchesCallback compares the message's callback with a
 * Runnable to find the holder that carries it.
 */
public class MessageHolder {
    public Message message;

    public MessageHolder(Message message) { this.message = message; }
}
