// Stand-in for ProtocolLib's WrappedChatComponent: a plain text component.
package com.comphenix.protocol.wrappers;

public class WrappedChatComponent {

    private final String text;

    private WrappedChatComponent(String text) {
        this.text = text;
    }

    public static WrappedChatComponent fromText(String text) {
        return new WrappedChatComponent(text);
    }

    /** The text, as the host prints it. */
    @Override
    public String toString() {
        return text;
    }
}
