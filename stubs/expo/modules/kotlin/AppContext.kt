// Stand-in for Expo's AppContext (see expo/modules/kotlin/modules/Module.kt): what the host gives a
// module, and where the events it sends go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  val onEvent: (name: String, body: Bundle) -> Unit = { _, _ -> },
)
