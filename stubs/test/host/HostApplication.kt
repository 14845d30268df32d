/*
 * Stand-in for the device's process start when Robolectric hosts the app: Android creates the
 * content providers that the manifest declares before any activity starts, and Robolectric does
 * not, so this application creates the app's startup provider (WorkManager's initializer) itself.
 */
package host

import android.app.Application
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
    }
}
