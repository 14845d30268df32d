/*
 * Splash exit handler that removes the splash view at once, with no animation.
 */
package shell

import splash.SplashViewProvider
import splashexit.ExitAnimationListener

/** Takes the splash view away as soon as it has been laid out. */
class SplashExitListener : ExitAnimationListener {
    override fun onSplashScreenExit(provider: SplashViewProvider) {
        provider.remove()
    }
}
