package photosync

/** The API answered as it does without a session: a redirect or a non-JSON page. */
class SignedOutException(message: String) : Exception(message)
