package me.everyone.oculusai.detection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The aim features of one window, in {@link FeatureSchemas#AIM} order, with the two grid readings
 * the sensitivity estimate needs.
 */
public final class FeatureVector {

    private final double[] values;
    private final double quantaPerStep;
    private final double quantumError;

    FeatureVector(double[] values, double quantaPerStep, double quantumError) {
        this.values = values.clone();
        this.quantaPerStep = quantaPerStep;
        this.quantumError = quantumError;
    }

    /** Feature name to value, in {@link FeatureSchemas#AIM} order. */
    public Map<String, Double> toMap() {
        Map<String, Double> out = new LinkedHashMap<>();
        for (int i = 0; i < FeatureSchemas.AIM.length; i++) out.put(FeatureSchemas.AIM[i], values[i]);
        return out;
    }

    /**
     * How many of the player's usual rotation quanta the window's own quantum spans, a whole
     * number. With a usual quantum of 0.15 degrees and a window whose turns were all multiples of
     * 0.30, it is 2, so 0.30 / 2 gives back the player's step. 1 when no usual quantum is known
     * yet, 0 when the window had no quantum at all (no turns, or turns on no grid).
     */
    public double quantaPerStep() {
        return quantaPerStep;
    }

    /**
     * How far the window's turns sat off the grid they were measured against, in quanta: 0 when
     * every turn was a whole multiple, about 0.25 when the turns ignore the grid.
     */
    public double quantumError() {
        return quantumError;
    }
}
