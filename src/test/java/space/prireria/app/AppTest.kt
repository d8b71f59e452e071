package space.prireria.app

import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.nio.file.Files

/**
 * What every test class shares: the app's host and screen, a folder of known accounts of its own with the local
 * services, and the host's teardown after each test.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {

    @After
    open fun tearDown() = AppHost.tearDown()

    companion object {
        @BeforeClass
        @JvmStatic
        fun services() {
            System.setProperty("prireria.stub.dir", Files.createTempDirectory("stub").toString())
            AppHost.startServices()
        }
    }
}
