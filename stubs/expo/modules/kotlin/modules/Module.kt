/*
 * Stand-in for Expo's module API (see expo/modules/Expo.kt): a module's definition names it and
 * holds its functions by name. Function and AsyncFunction both run on the caller's thread here,
 * and turn the JavaScript's numbers into the parameter types the body declares.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (Array<out Any?>) -> Any?>,
  val onActivityEntersForeground: List<() -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, functions, foreground) }

class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
  val foreground = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> arity(args, 1); body(arg(args[0])) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = { args -> arity(args, 0); body() }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args -> arity(args, 2); body(arg(args[0]), arg(args[1])) }
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foreground += body
  }

  inline fun <reified P> arg(value: Any?): P =
    when {
      value is Number && P::class == Int::class -> value.toInt()
      value is Number && P::class == Long::class -> value.toLong()
      value is Number && P::class == Double::class -> value.toDouble()
      else -> value
    } as P

  fun arity(args: Array<out Any?>, count: Int) {
    require(args.size == count) { "expected $count arguments, got ${args.size}" }
  }
}
