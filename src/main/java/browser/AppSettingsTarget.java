package browser;

/**
 * A URL that opens the app's details in the system settings.
 */
public final class AppSettingsTarget {
    /**
     * Callers compare against this one shared instance.
     */
    public static final AppSettingsTarget instance = new AppSettingsTarget();

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        return object instanceof AppSettingsTarget;
    }

    public int hashCode() {
        return 1980000375;
    }

    public String toString() {
        return "AppSettings";
    }
}
