package photosync

/**
 * What a thumbnail request asks for: the side in pixels ([fit]: the longer side, else the shorter
 * one, the page crops), and how many photos at most. A size or count the page left out takes the
 * default.
 */
class ThumbnailOptions(maxSide: Double?, maxCount: Int?, val fit: Boolean) {
    val maxSide: Int = maxSide?.toInt() ?: 320
    val maxCount: Int = maxCount ?: 40
}
