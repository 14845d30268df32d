// Stand-in for Google Play services' GoogleApiManager: the handler its connections run on and
// the connections registered under their API keys.
package apiclient

import android.os.Handler

class ApiManager(val handler: Handler) {
    val connections: MutableMap<ApiKey, ApiConnection> = HashMap()
}
