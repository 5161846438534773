// Stand-in for the Expo modules API (expo-modules-core), whose real runtime lives inside React Native
// and is not served to this build: a module's definition DSL, recorded so that a host can create the
// module, run OnCreate/OnDestroy, call its functions by name with JS-like values (numbers as Double,
// objects as Map) and receive the events it sends.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Set by the host before the definition is used. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = null) {
    appContext.onEvent(name, body ?: Bundle())
  }
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/** What a module's definition declares; [call] runs a function as JavaScript would. */
class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  private val onCreate: () -> Unit,
  private val onDestroy: () -> Unit,
  private val functions: Map<String, (List<Any?>) -> Any?>,
) {
  fun create() = onCreate()

  fun destroy() = onDestroy()

  /** Runs a Function, or an AsyncFunction with a promise given as its last argument; Unit reads as null. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("no function $function")).invoke(args.toList())
      .takeUnless { it == Unit }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private var events = emptyList<String>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  @PublishedApi internal val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events = names.toList() }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { args -> body(args.last() as Promise) }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}
