package browser;

/**
 * A URL that does not load anywhere.
 */
public final class BlockedTarget {
    /**
     * Callers compare against this one shared instance.
     */
    public static final BlockedTarget instance = new BlockedTarget();

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        return object instanceof BlockedTarget;
    }

    public int hashCode() {
        return 1980000374;
    }

    public String toString() {
        return "Blocked";
    }
}
