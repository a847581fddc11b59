/*
 * Keeps up to size recent values, dropping the oldest first, and returns their median after each
 * addition; add and reset lock on the same instance.
 */
package me.everyone.oculusai.detection;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public final class MedianWindow {
    private final Deque<Double> recent = new ArrayDeque<>();
    private final int size;

    public MedianWindow(int size) {
        this.size = Math.max(1, size);
    }

    public int size() {
        return size;
    }

    public synchronized double add(double value) {
        // A size of one stores nothing and returns the value as given.
        if (size <= 1) return value;
        recent.addLast(value);
        while (recent.size() > size) recent.pollFirst();
        double[] values = new double[recent.size()];
        int i = 0;
        for (double item : recent) values[i++] = item;
        Arrays.sort(values);
        int middle = values.length / 2;
        // An even count averages the two middle values: 3, 1, 2, 4 sorts to 1, 2, 3, 4 and gives
        // 2.5.
        return values.length % 2 == 1 ? values[middle] : (values[middle - 1] + values[middle]) / 2.0;
    }

    public synchronized void reset() {
        recent.clear();
    }
}
