// Stand-in for Google Play services' ConnectionResult: the status code of a connection attempt.
package connection

data class ConnectionOutcome(val statusCode: Int) {
    val isSuccess: Boolean
        get() = statusCode == SUCCESS

    companion object {
        const val SUCCESS = 0
    }
}
