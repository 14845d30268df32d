package photosync

/** A request the API answered with an error status or a body that could not be read. */
class HttpException(message: String) : Exception(message)
