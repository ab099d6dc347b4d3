package com.valvarex.genxpro.models;

/**
 * One chat line. The type is "sent" for the provider's own messages and "received" for the
 * rider's.
 */
public class ChatMessage {

    private final String type;
    private final String message;

    public ChatMessage(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
