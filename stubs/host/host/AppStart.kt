/*
 * The app's start command on this machine, where Robolectric is the host: launches MainActivity as
 * the launcher would (or with a launch URL given as -Dlaunch=<url>, or an OPEN_PATH path as
 * -Dlaunch=/path), then prints the URL its WebView loaded and which screen shows, at start and
 * once the start-up timers have run. Run it with `mvn -q test -Dtest=AppStart -Dlaunch=...`.
 */
package host

import android.content.Intent
import android.net.Uri
import android.view.View
import com.ixnomex.dipitous.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launch = System.getProperty("launch").orEmpty()
        val intent = when {
            launch.isEmpty() -> Intent(Intent.ACTION_MAIN)
            launch.startsWith("/") -> Intent("com.ixnomex.dipitous.OPEN_PATH").putExtra("path", launch)
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(launch))
        }.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        report("at start", activity)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(13))
        report("after 13 s", activity)
    }

    private fun report(moment: String, activity: MainActivity) {
        val binding = activity.binding
        val screen = when {
            binding.error.visibility == View.VISIBLE -> "error"
            binding.curtain.visibility == View.VISIBLE -> "curtain"
            else -> "page"
        }
        println("$moment: loaded ${shadowOf(binding.web).lastLoadedUrl}, screen: $screen")
    }
}
