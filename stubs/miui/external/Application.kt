// Stand-in for the MIUI SDK's miui.external.Application (not the real SDK): it creates the app's
// ApplicationDelegate once, attaches it to this application and routes the lifecycle to it.
package miui.external

import android.content.res.Configuration

abstract class Application : android.app.Application() {
    private var delegate: ApplicationDelegate? = null

    abstract fun onCreateApplicationDelegate(): ApplicationDelegate

    private fun delegate(): ApplicationDelegate =
        delegate ?: onCreateApplicationDelegate().also {
            it.attach(this)
            delegate = it
        }

    final override fun onCreate() {
        super.onCreate()
        delegate().onCreate()
    }

    final override fun onTerminate() {
        delegate().onTerminate()
        super.onTerminate()
    }

    final override fun onLowMemory() {
        super.onLowMemory()
        delegate().onLowMemory()
    }

    final override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        delegate().onTrimMemory(level)
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate().onConfigurationChanged(newConfig)
    }
}
