// Stand-in for ProtocolLib's WrappedChatComponent: a text component held as its JSON.
package com.comphenix.protocol.wrappers;

import com.google.gson.JsonObject;

public class WrappedChatComponent {

    private final String text;
    private final String json;

    private WrappedChatComponent(String text, String json) {
        this.text = text;
        this.json = json;
    }

    public static WrappedChatComponent fromText(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return new WrappedChatComponent(text, o.toString());
    }

    public String getJson() {
        return json;
    }

    /** The text, as the host prints it. */
    @Override
    public String toString() {
        return text;
    }
}
