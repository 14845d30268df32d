/*
 * Checks how PhotoPickerBridge hands a connection failure to the ApiConnection that the ApiManager
 * holds under the bridge's ApiKey. Each test gets a fresh manager bound to the main looper and
 * registers a connection through connect(). The tests expect a sign-in failure to act at once, but
 * only on the main thread and only when a connection is registered. They expect a service-binding
 * failure to wait until the manager's handler runs.
 */
package photos

import android.os.Handler
import android.os.Looper
import api.ApiClient
import apiclient.ApiConnection
import apiclient.ApiKey
import apiclient.ApiManager
import com.google.android.gms.common.ConnectionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiConnectionFailureTest {
    private val manager = ApiManager(Handler(Looper.getMainLooper()))
    private val client = ApiClient()
    private val key = ApiKey("photos")
    private val bridge = PhotoPickerBridge(manager, client, key)
    private val failed = ConnectionResult(4)

    private fun connect() = ApiConnection(manager, client).also { manager.connections[key] = it }

    @Test
    fun signInFailureDisconnectsAndHandsTheFailureOn() {
        val connection = connect()
        bridge.onSignInFailed(failed)
        assertEquals("onSignInFailed for api.ApiClient with $failed", client.disconnectReason)
        assertSame(failed, connection.failure)
    }

    @Test
    fun signInFailureNeedsAConnectionAndTheHandlerThread() {
        bridge.onSignInFailed(failed)
        assertNull(client.disconnectReason)

        val connection = connect()
        var error: Throwable? = null
        // Runs the call on a plain thread, off the handler's looper, and keeps what it throws so
        // the test thread can check it after join.
        Thread { error = runCatching { bridge.onSignInFailed(failed) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(error is IllegalStateException)
        assertNull(connection.failure)
    }

    @Test
    fun serviceBindingFailureIsHandledOnTheManagersHandler() {
        val connection = connect()
        bridge.reportServiceBinding(failed)
        assertNull(connection.failure)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(failed, connection.failure)
    }
}
