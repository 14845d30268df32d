package photosync

/**
 * What a thumbnail request asks for: the side in pixels ([fit]: the longer side, else the shorter
 * one, the page crops) and how many photos at most. Without a size the side is 320 px; without a
 * count there is no limit.
 */
class QueryOptions(size: Double?, val fit: Boolean, limit: Int?) {
    val maxSide: Int = size?.toInt() ?: 320
    val maxCount: Int = limit ?: Int.MAX_VALUE
}
