// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.Pair: two values, as ENTITY_EQUIPMENT's
// slot and item pairs use.
package com.comphenix.protocol.wrappers;

import java.util.Objects;

/** Two values. */
public class Pair<A, B> {

    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(first, p.first)
                && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return first + "=" + second;
    }
}
