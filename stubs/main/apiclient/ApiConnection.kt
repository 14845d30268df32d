// Stand-in for Google Play services' per-API connection held by GoogleApiManager: keeps the
// failure handed to it.
package apiclient

import api.ApiClient
import connection.ConnectionOutcome

class ApiConnection(val manager: ApiManager, val client: ApiClient) {
    var failure: ConnectionOutcome? = null
        private set
    var failureCause: Exception? = null
        private set

    fun handleFailure(result: ConnectionOutcome, exception: Exception?) {
        failure = result
        failureCause = exception
    }
}
