// Stand-in for Google Play services' per-API connection held by GoogleApiManager: keeps the
// failure handed to it.
package apiclient

import api.ApiClient
import com.google.android.gms.common.ConnectionResult

class ApiConnection(val manager: ApiManager, val client: ApiClient) {
    var failure: ConnectionResult? = null
        private set
    var failureCause: Exception? = null
        private set

    fun handleFailure(result: ConnectionResult, exception: Exception?) {
        failure = result
        failureCause = exception
    }
}
