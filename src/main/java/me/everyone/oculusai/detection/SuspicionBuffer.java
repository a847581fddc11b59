/*
 * Steps a suspicion buffer by one probability. Above the threshold it grows by the excess times
 * addAbove; otherwise it shrinks by rewardBelow and leaks. The result is then kept between zero
 * and max.
 */
package me.everyone.oculusai.detection;

public final class SuspicionBuffer {
    private SuspicionBuffer() {
    }

    public static double add(double current, double probability, double threshold, double addAbove,
                             double rewardBelow, double leak, double max, double maxStep) {
        double delta = probability - threshold;
        double next = current;
        if (delta > 0) {
            double gain = delta * addAbove;
            // A positive maxStep caps the rise: an excess of 0.3 with addAbove 10 and maxStep 2
            // adds 2, not 3.
            next += maxStep > 0 ? Math.min(gain, maxStep) : gain;
        } else {
            next += delta * rewardBelow;
            // Below the threshold the buffer also leaks a fraction of itself.
            next *= 1.0 - clamp(leak, 0.0, 0.95);
        }
        if (Double.isNaN(next) || next < 0) next = 0;
        return Math.min(Math.max(0.1, max), next);
    }

    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
