/*
 * Stand-in for the device's process start when Robolectric hosts the app: Android creates the
 * content providers that the manifest declares before any activity starts, and Robolectric does
 * not, so this application creates the app's startup provider (WorkManager's and the process
 * lifecycle's initializers) itself. Robolectric also runs every test in one JVM, each with new
 * app directories, so what a new process starts without is cleared here: the FileProvider path
 * cache, and the process lifecycle's count of started activities.
 */
package host

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val process = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value)
        }
        (process.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
    }
}
