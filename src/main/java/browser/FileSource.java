/*
 * Enumerates three file sources as plain constants with no behavior.
 */
package browser;

public enum FileSource {
    PHOTOS,
    DOWNLOADS,
    SHARED;

    private FileSource() {
    }
}
