/*
 * Stand-in for the device's process start when Robolectric hosts the app: Android creates the
 * content providers that the manifest declares before any activity starts, and Robolectric does
 * not, so this application creates the app's startup provider (WorkManager's and the process
 * lifecycle's initializers) itself. Robolectric also runs every test in one JVM, each with new
 * app directories, so what a new process starts without is cleared here: the FileProvider path
 * cache, the process lifecycle's count of started activities, androidx.startup's record of the
 * initializers it ran and WorkManager's instance, so the startup provider initializes each start.
 */
package host

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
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
        for ((owner, name) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
    }
}
