// Stand-in for Google Play services' Api.Client: keeps the reason it was disconnected with.
package api

class ApiClient {
    var disconnectReason: String? = null
        private set

    /**
     * Only records the reason here; a real client's disconnect also ends its connection.
     */
    fun disconnect(reason: String) {
        disconnectReason = reason
    }
}
