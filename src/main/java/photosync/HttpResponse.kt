package photosync

/** A response as the transport read it: status code, Content-Type header and body text. */
class HttpResponse(val status: Int, val contentType: String?, val body: String)
