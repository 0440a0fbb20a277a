// Stand-in for the MIUI SDK's miui.external.ApplicationDelegate (not the real SDK): a Context
// whose base becomes the application it is attached to, receiving that application's lifecycle.
package miui.external

import android.content.ComponentCallbacks2
import android.content.ContextWrapper
import android.content.res.Configuration

abstract class ApplicationDelegate : ContextWrapper(null), ComponentCallbacks2 {
    lateinit var application: Application
        private set

    internal fun attach(app: Application) {
        application = app
        attachBaseContext(app)
    }

    open fun onCreate() {}

    open fun onTerminate() {}

    override fun onLowMemory() {}

    override fun onTrimMemory(level: Int) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
