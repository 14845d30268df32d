package app.support

import android.content.Context
import androidx.health.connect.client.HealthConnectClient

object HealthSupport {
    /** True when Health Connect can serve this app: the platform service or an up-to-date provider. */
    fun isAvailable(context: Context): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
}
