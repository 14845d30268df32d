package photosync

/** How much of the photo library the app may read, named as the page names it. */
enum class AccessLevel(val value: String) {
    FULL("full"),
    LIMITED("limited"),
    DENIED("denied"),
    NOT_DETERMINED("not_determined"),
}
