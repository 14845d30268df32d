package photosync

/** How a background sync ended; [outcome] is the value its report sends. */
enum class SyncStatus(val outcome: String) {
    APP_IS_OPEN("app_is_open"),
    SIGNED_OUT("signed_out"),
    NO_PHOTO_ACCESS("no_photo_access"),
    NOTHING_TO_DO("nothing_to_do"),
    FAILED("failed"),
    FINISHED("finished"),
}
