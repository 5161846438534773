// Stand-in for Expo's exceptions (see expo/modules/kotlin/modules/Module.kt).
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context is lost")
}
