package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.Collection;

/**
 * An amount of each resource type that gWLM manages: CPU and Memory.
 * <p>
 * A BasicResource is a value: no method changes it, every operation
 * returns a new one. The element-wise operations work type by type.
 * Three rules are not plain arithmetic:
 * <ul>
 * <li>dividing by zero ({@link #divideBy}, {@link #normalizeBy}) gives 0
 *     for that type, never NaN or Infinity, because Memory amounts are
 *     usually 0 and averages over empty sets are taken as 0;</li>
 * <li>a granularity of 0 for a type means the type has no granularity,
 *     so {@link #hasResourceGreaterThan(BasicResource, BasicResource)}
 *     compares it exactly;</li>
 * <li>{@link #ceil()} ignores floating point noise below 1e-9.</li>
 * </ul>
 */
public class BasicResource implements Serializable, Cloneable {

    private static final long serialVersionUID = -3489157024386601531L;

    /** Distance from a whole number that ceil() treats as noise. */
    private static final double TOLERANCE = 1e-9;

    private static final String CPU = "CPU";
    private static final String MEMORY = "Memory";

    private double cpu;
    private double memory;

    /** A zero amount of every resource type. */
    public BasicResource() {
        this(0.0, 0.0);
    }

    /** A copy of the given amounts. */
    public BasicResource(BasicResource other) {
        this(other.cpu, other.memory);
    }

    /** The given amount of CPU and no Memory. */
    public BasicResource(double cpu) {
        this(cpu, 0.0);
    }

    /** The given amounts of CPU and Memory. */
    public BasicResource(double cpu, double memory) {
        this.cpu = cpu;
        this.memory = memory;
    }

    /** @return the resource type names, {"CPU", "Memory"}. */
    public static String[] listTypes() {
        return new String[] { CPU, MEMORY };
    }

    /**
     * @param type a name from {@link #listTypes()}
     * @return the amount of that type
     * @throws IllegalArgumentException the type is unknown
     */
    public double get(String type) {
        if (CPU.equals(type)) {
            return cpu;
        }
        if (MEMORY.equals(type)) {
            return memory;
        }
        throw new IllegalArgumentException("unknown resource type " + type);
    }

    /**
     * @param type a name from {@link #listTypes()}
     * @param value the new amount of that type
     * @return a copy of this value with that one amount changed
     * @throws IllegalArgumentException the type is unknown
     */
    public BasicResource create(String type, double value) {
        if (CPU.equals(type)) {
            return new BasicResource(value, memory);
        }
        if (MEMORY.equals(type)) {
            return new BasicResource(cpu, value);
        }
        throw new IllegalArgumentException("unknown resource type " + type);
    }

    /** @return this + other, type by type. */
    public BasicResource sum(BasicResource other) {
        return new BasicResource(cpu + other.cpu, memory + other.memory);
    }

    /** @return this - other, type by type. */
    public BasicResource subtract(BasicResource other) {
        return new BasicResource(cpu - other.cpu, memory - other.memory);
    }

    /** @return this * other, type by type. */
    public BasicResource multiply(BasicResource other) {
        return new BasicResource(cpu * other.cpu, memory * other.memory);
    }

    /** @return this / other, type by type; 0 where other is 0. */
    public BasicResource divideBy(BasicResource other) {
        return new BasicResource(div(cpu, other.cpu), div(memory, other.memory));
    }

    /**
     * Expresses this value in units of the reference (a target, a
     * granularity): this / reference, type by type, and 0 where the
     * reference is 0 (a type without a reference has no amount in its units).
     */
    public BasicResource normalizeBy(BasicResource reference) {
        return divideBy(reference);
    }

    /** @return the larger amount of each type. */
    public BasicResource max(BasicResource other) {
        return new BasicResource(Math.max(cpu, other.cpu), Math.max(memory, other.memory));
    }

    /** @return the smaller amount of each type. */
    public BasicResource min(BasicResource other) {
        return new BasicResource(Math.min(cpu, other.cpu), Math.min(memory, other.memory));
    }

    /**
     * @return each amount rounded up to a whole number; an amount within
     *         1e-9 of a whole number is that number, so that
     *         floating point noise (0.15 / 0.05 = 3.0000000000000004) does
     *         not add a unit when rounding up to a granularity.
     */
    public BasicResource ceil() {
        return new BasicResource(ceil(cpu), ceil(memory));
    }

    /** @return the absolute value of each amount of r. */
    public static BasicResource abs(BasicResource r) {
        return new BasicResource(Math.abs(r.cpu), Math.abs(r.memory));
    }

    /**
     * @return true if any type of this value is strictly greater than
     *         the same type of other.
     */
    public boolean hasResourceGreaterThan(BasicResource other) {
        return cpu > other.cpu || memory > other.memory;
    }

    /**
     * Like {@link #hasResourceGreaterThan(BasicResource)}, but counted in
     * whole units of granularity: both amounts are rounded to the nearest
     * number of granules before comparing, so a difference below half a
     * granule (floating point noise in sums) does not count. A type whose
     * granularity is 0 or less is compared exactly.
     */
    public boolean hasResourceGreaterThan(BasicResource other, BasicResource granularity) {
        return greater(cpu, other.cpu, granularity.cpu)
            || greater(memory, other.memory, granularity.memory);
    }

    /** Copies the given list of BasicResource into an array. */
    public static BasicResource[] toArray(Collection list) {
        return (BasicResource[]) list.toArray(new BasicResource[list.size()]);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen: this class is Cloneable
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Equal when every type holds the same amount (0.0 equals -0.0). */
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicResource)) {
            return false;
        }
        BasicResource other = (BasicResource) obj;
        return same(cpu, other.cpu) && same(memory, other.memory);
    }

    public int hashCode() {
        return 31 * hash(cpu) + hash(memory);
    }

    public String toString() {
        return "[" + CPU + "=" + cpu + ", " + MEMORY + "=" + memory + "]";
    }

    private static double ceil(double v) {
        double whole = Math.rint(v);
        return Math.abs(v - whole) < TOLERANCE ? whole : Math.ceil(v);
    }

    private static double div(double a, double b) {
        return b == 0.0 ? 0.0 : a / b;
    }

    private static boolean greater(double a, double b, double gran) {
        if (gran > 0.0) {
            return Math.round(a / gran) > Math.round(b / gran);
        }
        return a > b;
    }

    private static boolean same(double a, double b) {
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    private static int hash(double d) {
        long bits = Double.doubleToLongBits(d == 0.0 ? 0.0 : d);
        return (int) (bits ^ (bits >>> 32));
    }
}
