package me.everyone.oculusai.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the tag style the plugin writes its text in into legacy {@code §} text, fills
 * {@code %name%} placeholders, and formats the numbers every screen shows.
 *
 * <p>Tags follow legacy rules rather than nesting: {@code <gray><bold>0.85 <dark_gray>|} shows the
 * separator plain dark gray, because a colour code ends bold in the client, and Values writes its
 * lines expecting exactly that. A tag it does not know, such as the {@code <player>} in
 * {@code /oai bypass <player>}, is kept as written, and {@code §} codes already in the text are
 * copied, so parsing parsed text changes nothing.
 */
public final class Msg {

    private static final char SECTION = '§';

    /** Fills {@code %player%}; the name may hold letters, digits, dots, dashes and underscores. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_.-]+)%");

    /** Every legacy code, §x and the digits of a hex colour included. */
    private static final Pattern CODES = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");

    /**
     * The accent colour {@code <accent>} turns into. Themes sets it on every enable and reload, so
     * a static parse still follows the configured theme; the default is Themes' own default.
     */
    private static volatile String accent = "#38bdf8";

    private Msg() {
    }

    /** Called by Themes: a {@code #rrggbb} colour that {@code <accent>} stands for from now on. */
    public static void accent(String hex) {
        if (hex != null && HEX.matcher(hex).matches()) accent = hex;
    }

    /** Fills the placeholders, then parses. */
    public static String parse(String text, Map<String, ?> values) {
        return parse(fill(text, values));
    }

    /**
     * Replaces {@code %name%} with the value under {@code name}. One pass only, so a value that
     * itself holds {@code %x%} (a player typing "%player%") is not filled again; a name with no
     * value stays as written.
     */
    public static String fill(String text, Map<String, ?> values) {
        if (text == null) return "";
        if (values == null || values.isEmpty() || text.indexOf('%') < 0) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (matcher.find()) {
            Object value = values.get(matcher.group(1));
            String replacement = value == null ? matcher.group() : value.toString();
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Removes every colour and format code: "§x§3§8§b§d§f§8§lOculus" becomes "Oculus". */
    public static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** A number with a fixed count of decimals, always with a dot: round(15, 1) is "15.0". */
    public static String round(double value, int places) {
        if (Double.isNaN(value)) return "-";
        return String.format(Locale.ROOT, "%." + Math.max(0, places) + "f", value);
    }

    /** A probability as two decimals, 0.8532 as "0.85"; NaN (no reading yet) as "-". */
    public static String probability(double probability) {
        return round(probability, 2);
    }

    /**
     * The colour name for how hot a probability is, used as a tag: below 0.5 green, then yellow,
     * gold from 0.7 and red from 0.9. No reading (NaN) is dark gray.
     */
    public static String heatColour(double probability) {
        if (Double.isNaN(probability)) return "dark_gray";
        if (probability < 0.5) return "green";
        if (probability < 0.7) return "yellow";
        if (probability < 0.9) return "gold";
        return "red";
    }

    // ------------------------------------------------------------------ parse

    /** Tags in, legacy text out. Null gives "". */
    public static String parse(String text) {
        if (text == null) return "";
        // Text with no tag and no escape is already legacy text, like most re-parsed lines.
        if (text.indexOf('<') < 0 && text.indexOf('&') < 0) return text;
        return new Parser(text).run();
    }

    /** The legacy code of a colour name, or 0 when it is not one. */
    private static char colourCode(String name) {
        return switch (name) {
            case "black" -> '0';
            case "dark_blue" -> '1';
            case "dark_green" -> '2';
            case "dark_aqua" -> '3';
            case "dark_red" -> '4';
            case "dark_purple" -> '5';
            case "gold" -> '6';
            case "gray", "grey" -> '7';
            case "dark_gray", "dark_grey" -> '8';
            case "blue" -> '9';
            case "green" -> 'a';
            case "aqua" -> 'b';
            case "red" -> 'c';
            case "light_purple" -> 'd';
            case "yellow" -> 'e';
            case "white" -> 'f';
            default -> 0;
        };
    }

    /** The legacy code of a format name, or 0 when it is not one. */
    private static char formatCode(String name) {
        return switch (name) {
            case "bold" -> 'l';
            case "italic" -> 'o';
            case "underlined" -> 'n';
            case "strikethrough" -> 'm';
            case "obfuscated" -> 'k';
            default -> 0;
        };
    }

    /** "#38bdf8" as §x§3§8§b§d§f§8, the form the client reads a hex colour in. */
    private static String hexCode(String hex) {
        StringBuilder out = new StringBuilder(14).append(SECTION).append('x');
        for (int i = 1; i < 7; i++) out.append(SECTION).append(Character.toLowerCase(hex.charAt(i)));
        return out.toString();
    }

    private static int[] rgb(String hex) {
        int value = Integer.parseInt(hex.substring(1), 16);
        return new int[] {value >> 16 & 0xff, value >> 8 & 0xff, value & 0xff};
    }

    /**
     * Colours each visible letter of already-parsed text along the stops, keeping the formats
     * written inside: "<gradient:#ff0000:#0000ff><bold>ab</gradient>" gives a red bold "a" and a
     * blue bold "b". Colour codes inside are dropped, since the gradient decides the colour.
     */
    private static String gradient(String legacy, List<String> stops) {
        int visible = 0;
        for (int i = 0; i < legacy.length(); i++) {
            if (legacy.charAt(i) == SECTION && i + 1 < legacy.length()) i++;
            else visible++;
        }
        StringBuilder out = new StringBuilder(legacy.length() * 16);
        StringBuilder formats = new StringBuilder();
        int index = 0;
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if (c == SECTION && i + 1 < legacy.length()) {
                char code = Character.toLowerCase(legacy.charAt(++i));
                if (code >= 'k' && code <= 'o') {
                    formats.append(SECTION).append(code);
                    out.append(SECTION).append(code);
                } else if (code == 'r') {
                    formats.setLength(0);
                    out.append(SECTION).append('r');
                }
                // a colour code, or one digit of a §x colour, is dropped
                continue;
            }
            if (!Character.isWhitespace(c)) {
                out.append(hexCode(colourAt(stops, visible <= 1 ? 0 : (double) index / (visible - 1))));
                // a colour code ends bold in the client, so the formats follow every colour
                out.append(formats);
            }
            out.append(c);
            index++;
        }
        return out.toString();
    }

    /** The colour at a point 0..1 along evenly spaced stops. */
    private static String colourAt(List<String> stops, double at) {
        if (stops.size() == 1) return stops.get(0);
        double scaled = at * (stops.size() - 1);
        int from = Math.min(stops.size() - 2, (int) Math.floor(scaled));
        double t = scaled - from;
        int[] a = rgb(stops.get(from));
        int[] b = rgb(stops.get(from + 1));
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                Math.round(a[0] + (b[0] - a[0]) * t),
                Math.round(a[1] + (b[1] - a[1]) * t),
                Math.round(a[2] + (b[2] - a[2]) * t));
    }

    /**
     * One pass over the text. It remembers the colour stack and the formats in effect, so a closing
     * tag can put back what was there before: "<gray>a <white>b</white> c" shows "c" gray again.
     */
    private static final class Parser {

        private final String text;
        private final StringBuilder out;
        /** Open colours, innermost last; each entry is the legacy code it was written as. */
        private final List<String> colours = new ArrayList<>();
        /** Open formats as their code letters, such as "l" for bold. */
        private final StringBuilder formats = new StringBuilder();
        private int at;

        Parser(String text) {
            this.text = text;
            this.out = new StringBuilder(text.length() + 32);
        }

        String run() {
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c == '&' && text.startsWith("&lt;", at)) {
                    out.append('<');
                    at += 4;
                } else if (c == '&' && text.startsWith("&gt;", at)) {
                    out.append('>');
                    at += 4;
                } else if (c == SECTION && at + 1 < text.length()) {
                    copyCode();
                } else if (c == '<' && tag()) {
                    // tag() consumed the tag
                } else {
                    out.append(c);
                    at++;
                }
            }
            return out.toString();
        }

        /** Copies a § code as it is, noting the colour or format it sets. */
        private void copyCode() {
            char code = Character.toLowerCase(text.charAt(at + 1));
            if (code == 'x' && at + 14 <= text.length()) {
                String hex = text.substring(at, at + 14);
                out.append(hex);
                setColour(hex, false);
                at += 14;
                return;
            }
            out.append(text, at, at + 2);
            at += 2;
            if (code >= 'k' && code <= 'o') {
                formats.append(code);
            } else if (code == 'r') {
                colours.clear();
                formats.setLength(0);
            } else if ("0123456789abcdef".indexOf(code) >= 0) {
                setColour("" + SECTION + code, false);
            }
        }

        /** Reads the tag at the cursor; false, with nothing consumed, for a tag it does not know. */
        private boolean tag() {
            int end = text.indexOf('>', at + 1);
            // "a < b" or "<<": no tag here
            if (end < 0 || text.lastIndexOf('<', end) != at) return false;
            String raw = text.substring(at + 1, end);
            String name = raw.toLowerCase(Locale.ROOT);
            boolean closing = name.startsWith("/");
            if (closing) name = name.substring(1);

            if (!closing && name.startsWith("gradient:")) {
                return gradientTag(raw.substring("gradient:".length()), end);
            }
            String colour = colourOf(name);
            char format = formatCode(name);
            if (colour == null && format == 0 && !name.equals("reset") && !name.equals("gradient")) {
                return false;
            }
            at = end + 1;
            if (name.equals("reset")) {
                if (!closing) {
                    out.append(SECTION).append('r');
                    colours.clear();
                    formats.setLength(0);
                }
            } else if (colour != null) {
                if (closing) {
                    if (!colours.isEmpty()) colours.remove(colours.size() - 1);
                    restore();
                } else {
                    setColour(colour, true);
                }
            } else if (format != 0) {
                if (closing) {
                    int index = formats.indexOf(String.valueOf(format));
                    if (index >= 0) formats.deleteCharAt(index);
                    restore();
                } else {
                    if (formats.indexOf(String.valueOf(format)) < 0) formats.append(format);
                    out.append(SECTION).append(format);
                }
            }
            // a stray </gradient> is dropped
            return true;
        }

        /**
         * "<gradient:#a:#b>" up to its "</gradient>" (or the end of the text): the inside is parsed
         * on its own and then coloured letter by letter. Stops that are not #rrggbb leave the tag
         * as written.
         */
        private boolean gradientTag(String spec, int end) {
            List<String> stops = new ArrayList<>();
            for (String stop : spec.split(":")) {
                String trimmed = stop.trim();
                if (trimmed.equalsIgnoreCase("accent")) trimmed = accent;
                if (!HEX.matcher(trimmed).matches()) return false;
                stops.add(trimmed);
            }
            if (stops.isEmpty()) return false;
            int close = indexOfIgnoreCase(text, "</gradient>", end + 1);
            String inner = text.substring(end + 1, close < 0 ? text.length() : close);
            // formats opened before the gradient would end at its first colour, so they go in too
            StringBuilder open = new StringBuilder();
            for (int i = 0; i < formats.length(); i++) open.append(SECTION).append(formats.charAt(i));
            out.append(gradient(open + new Parser(inner).run(), stops));
            at = close < 0 ? text.length() : close + "</gradient>".length();
            // the gradient's last colour would run on; put back what was open before it
            restore();
            return true;
        }

        /** The legacy code a colour tag stands for, or null when the name is no colour. */
        private String colourOf(String name) {
            if (name.equals("accent")) return hexCode(accent);
            if (HEX.matcher(name).matches()) return hexCode(name);
            char code = colourCode(name);
            return code == 0 ? null : "" + SECTION + code;
        }

        /** A colour code ends every format in the client, so the open formats end here too. */
        private void setColour(String code, boolean emit) {
            colours.add(code);
            formats.setLength(0);
            if (emit) out.append(code);
        }

        /**
         * Writes the state back after a closing tag: reset, the colour still open, then the
         * formats still open. Left out at the very end of the text, where it would colour nothing.
         */
        private void restore() {
            if (at >= text.length()) return;
            out.append(SECTION).append('r');
            if (!colours.isEmpty()) out.append(colours.get(colours.size() - 1));
            for (int i = 0; i < formats.length(); i++) out.append(SECTION).append(formats.charAt(i));
        }

        private static int indexOfIgnoreCase(String text, String what, int from) {
            int length = what.length();
            for (int i = Math.max(0, from); i + length <= text.length(); i++) {
                if (text.regionMatches(true, i, what, 0, length)) return i;
            }
            return -1;
        }
    }
}
