package space.prireria.app

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start (not a test: Surefire runs it only when asked by name). Launches the app, signs in as
 * -Daccount=ADDRESS, runs until the first screen after sign-in (onboarding for a new account, the home list for
 * a returning one), prints that screen's visible texts and writes it to -Dpng=FILE (target/start.png).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        val account = System.getProperty("account") ?: error("Give the account to sign in with: -Daccount=ADDRESS")
        val host = AppHost(account).launch()
        val landed = host.runUntil(60) { host.destination == R.id.onBoardingFragment || host.destination == R.id.mainFragment }
        check(landed) { "The app did not get past sign-in" }
        host.settle(3000)
        val screen = if (host.destination == R.id.onBoardingFragment) "onboarding" else "home"
        println("Signed in as $account: $screen")
        host.visibleTexts().forEach { println("  $it") }
        val png = File(System.getProperty("png") ?: "target/start.png")
        host.writePng(png)
        println("Screen written to ${png.absolutePath}")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun services() = AppHost.startServices()
    }
}
