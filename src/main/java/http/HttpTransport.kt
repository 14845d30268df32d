package http

import java.net.HttpURLConnection
import java.net.URL
import photosync.HttpResponse

/**
 * Sends one request over a plain HttpURLConnection. Redirects are not followed, so a 3xx
 * reaches the caller as it is.
 */
class HttpTransport {
    fun execute(method: String, url: URL, headers: Map<String, String>, body: String?): HttpResponse {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Error statuses carry their body on the error stream.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return HttpResponse(status, connection.contentType, text)
        } finally {
            connection.disconnect()
        }
    }
}
