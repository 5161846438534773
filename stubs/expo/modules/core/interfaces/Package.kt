// Stand-in for Expo's package interfaces (expo-modules-core): Expo asks each Package of an app for its
// lifecycle listeners and runs them when the app starts.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}
