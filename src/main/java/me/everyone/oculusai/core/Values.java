package me.everyone.oculusai.core;

import java.util.List;
import java.util.Locale;

import me.everyone.oculusai.config.Config;
import me.everyone.oculusai.player.PlayerData;

/**
 * Shared formatting for probabilities, buffers and recent readings, so the
 * same value is always shown in the same colour and style.
 */
public final class Values {

    /** How many recent predictions the panel shows "recent" for. */
    public static final int RECENT = 5;

    private Values() {
    }

    /** A probability: bold, and a steady colour for how suspicious it is. */
    public static String probability(Config config, double probability) {
        // NaN fails every comparison below and would fall through to red, so it is shown as a dash
        // instead.
        if (Double.isNaN(probability)) return "<dark_gray><bold>-";
        String colour;
        if (probability < config.suspicion()) colour = "gray";
        else if (probability < 0.7) colour = "yellow";
        else if (probability < 0.9) colour = "gold";
        else colour = "red";
        return "<" + colour + "><bold>" + Msg.probability(probability);
    }

    /** A buffer value: bold, coloured against the alert and punish lines. */
    public static String buffer(Config config, double buffer) {
        String colour;
        // Checked from the highest line down, so a buffer past both lines shows red. Zero or
        // negative shows dark gray.
        if (buffer >= config.punishAt()) colour = "red";
        else if (buffer >= config.alertAt()) colour = "gold";
        else if (buffer > 0) colour = "green";
        else colour = "dark_gray";
        return "<" + colour + "><bold>" + Msg.round(buffer, 1);
    }

    /**
     * The mean of the last {@value #RECENT} predictions, over however many
     * exist yet. Nothing is divided by zero when there are none.
     */
    public static String average(List<PlayerData.Reading> readings) {
        if (readings.isEmpty()) return "<gray>-";
        // With 3 readings, from is 0 and the mean is over all 3. With 8, it is over the last 5.
        int from = Math.max(0, readings.size() - RECENT);
        double sum = 0;
        for (int i = from; i < readings.size(); i++) sum += readings.get(i).probability();
        // The divisor is at least 1 because the list is not empty.
        double smoothed = sum / (readings.size() - from);
        // The value is clamped to 0..1 only for display. The colour is taken from the unclamped
        // mean.
        return "<" + Msg.heatColour(smoothed) + ">"
                + String.format(Locale.ROOT, "%.2f", Math.max(0, Math.min(1, smoothed)));
    }

    /**
     * The last {@value #RECENT} predictions, each in its level's shade, so a
     * line of three yellows and two reds reads differently from five greens.
     */
    public static String recent(List<PlayerData.Reading> readings) {
        if (readings.isEmpty()) return "<dark_gray>-";
        StringBuilder line = new StringBuilder();
        for (int i = Math.max(0, readings.size() - RECENT); i < readings.size(); i++) {
            double value = readings.get(i).probability();
            if (line.length() > 0) line.append(' ');
            line.append('<').append(Msg.heatColour(value)).append('>')
                    .append(shortValue(value));
        }
        return line.toString();
    }

    /**
     * A value short enough to line up: {@code .95}, and {@code 1.0} rather than
     * dropping the digit so one reading does not shift the ones after it.
     */
    public static String shortValue(double value) {
        if (!Double.isFinite(value)) return "-";
        double v = Math.max(0, Math.min(1, value));
        // From .995 up, "%.2f" gives "1.00", and cutting the first character would show ".00".
        if (v >= .995) return "1.0";
        // Below .995 the text is always "0.xx", so dropping the first character leaves ".xx".
        return String.format(Locale.ROOT, "%.2f", v).substring(1);
    }

    /** The probability and buffer of the player on one line. */
    public static String inline(Config config, double probability, double buffer) {
        return "<gray>p " + probability(config, probability)
                + " <dark_gray>| <gray>buf " + buffer(config, buffer)
                + "<dark_gray>/<gray>" + Msg.round(config.bufferMax(), 1);
    }
}
