// Stand-in for Expo's Promise (see expo/modules/kotlin/modules/Module.kt): the host implements it.
package expo.modules.kotlin

fun interface Promise {
  fun resolve(value: Any?)
}
