// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedChatComponent: a chat
// component held as its JSON (Minecraft's text component format, written with Gson). Legacy text
// is split into coloured parts by bungeecord-chat, so "§7[Bot] Dummy" becomes
// {"text":"","extra":[{"text":"[Bot] Dummy","color":"gray"}]}, and the host prints it back as
// legacy text.
package com.comphenix.protocol.wrappers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** A chat component, as JSON. */
public class WrappedChatComponent {

    private final String json;

    private WrappedChatComponent(String json) {
        this.json = json;
    }

    public static WrappedChatComponent fromJson(String json) {
        return new WrappedChatComponent(json);
    }

    /** Plain text, shown as written. */
    public static WrappedChatComponent fromText(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return new WrappedChatComponent(o.toString());
    }

    /** Text with legacy § colour codes. */
    public static WrappedChatComponent fromLegacyText(String message) {
        JsonArray extra = new JsonArray();
        for (BaseComponent part : TextComponent.fromLegacyText(message)) {
            JsonObject o = new JsonObject();
            o.addProperty("text", ((TextComponent) part).getText());
            ChatColor color = part.getColorRaw();
            if (color != null) o.addProperty("color", color.getName());
            if (part.isBoldRaw() != null) o.addProperty("bold", part.isBoldRaw());
            if (part.isItalicRaw() != null) o.addProperty("italic", part.isItalicRaw());
            if (part.isUnderlinedRaw() != null) o.addProperty("underlined", part.isUnderlinedRaw());
            if (part.isStrikethroughRaw() != null) {
                o.addProperty("strikethrough", part.isStrikethroughRaw());
            }
            if (part.isObfuscatedRaw() != null) o.addProperty("obfuscated", part.isObfuscatedRaw());
            extra.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("text", "");
        root.add("extra", extra);
        return new WrappedChatComponent(root.toString());
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            legacy(JsonParser.parseString(json), sb);
        } catch (RuntimeException e) {
            return json;
        }
        return sb.toString();
    }

    /** Appends the component as legacy text: colour and format codes, then its text. */
    private static void legacy(JsonElement e, StringBuilder sb) {
        if (e.isJsonPrimitive()) {
            sb.append(e.getAsString());
            return;
        }
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) legacy(c, sb);
            return;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("color")) {
            try {
                sb.append(ChatColor.of(o.get("color").getAsString()));
            } catch (IllegalArgumentException ignored) {
                // A colour name the chat library does not know is left out of the printout.
            }
        }
        if (o.has("bold") && o.get("bold").getAsBoolean()) sb.append(ChatColor.BOLD);
        if (o.has("italic") && o.get("italic").getAsBoolean()) sb.append(ChatColor.ITALIC);
        if (o.has("text")) sb.append(o.get("text").getAsString());
        if (o.has("extra")) legacy(o.get("extra"), sb);
    }
}
