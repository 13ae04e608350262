/*
 * A pair with final fields and value equality, so pairs can serve as map keys or set members.
 */
package games.my.mrgs.utils;

/**
 * Two values held together.
 */
public final class MRGSPair<A, B> {
    public final A first;
    public final B second;

    public MRGSPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> pair = (MRGSPair<?, ?>) other;
        // Both components must be equal, and null counts as equal only to null.
        return equal(first, pair.first) && equal(second, pair.second);
    }

    @Override
    public int hashCode() {
        // For ("a", null) the hash is 31 * "a".hashCode() + 0 = 31 * 97 = 3007. Swapping the
        // components usually changes it.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "MRGSPair{" + first + ", " + second + "}";
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
