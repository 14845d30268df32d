// Stand-in for Google Play services' ApiKey: names the API a connection is registered under.
package apiclient

data class ApiKey(val apiName: String)
