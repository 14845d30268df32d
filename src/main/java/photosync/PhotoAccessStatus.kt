package photosync

/** The server's photo sync state from GET /data-sources/photo-sync. */
class PhotoAccessStatus(
    /** "enabled": the user has turned photo sync on. */
    val syncEnabled: Boolean,
    /** "resume": the server asks for a full rescan of the library, whatever the watermark. */
    val fullRescan: Boolean,
    /** "since": the ISO date photos are imported from; null when the whole library is due. */
    val watermark: String?,
    /** "access_level": the photo access level the server last heard of. */
    val accessLevel: String?,
)
