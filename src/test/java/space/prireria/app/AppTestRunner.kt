package space.prireria.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.utils.ProcessUtils
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as the app's host: like Android, it installs the manifest's content providers (WorkManager's
 * initializer) before the application's onCreate, which plain Robolectric leaves out, and runs the app in its
 * package's own process ([AppProcess]).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        arrayOf(*super.getExtraShadows(method), AppProcess::class.java)

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * Robolectric leaves ApplicationInfo.processName empty, so WorkManager would take itself for outside the app's
 * process and run no work; on a device that process bears the package's name.
 */
@Implements(ProcessUtils::class)
class AppProcess {
    companion object {
        @JvmStatic
        @Implementation
        fun isDefaultProcess(context: Context, configuration: Configuration): Boolean =
            Application.getProcessName() == context.packageName
    }
}
