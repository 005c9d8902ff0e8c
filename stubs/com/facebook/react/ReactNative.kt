/*
 * Stand-in for React Native, the host runtime of this app (its native engine cannot run on a
 * JVM): just the types and members that the app calls, plus ReactHost.call, by which a caller
 * does the JavaScript's part and calls a module's function by name.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import expo.modules.kotlin.modules.ModuleDefinitionData

interface ReactApplication {
  val reactHost: ReactHost
}

/** A native package that autolinking found; the Expo modules come from expo-module.config.json. */
interface ReactPackage

/** The autolinked React Native packages: this app links none besides its Expo modules. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> get() = mutableListOf()
}

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; there are none on a JVM. */
  fun loadReactNative(context: Context) = Unit
}

/** The host: the modules registered with it by name, and the activity in the foreground. */
class ReactHost(private val modules: Map<String, ModuleDefinitionData>) {
  var currentActivity: Activity? = null
    private set

  val moduleNames: Set<String> get() = modules.keys

  /** An activity came to the foreground: it becomes current and each module is told. */
  fun onHostResume(activity: Activity) {
    currentActivity = activity
    modules.values.forEach { module -> module.onActivityEntersForeground.forEach { it() } }
  }

  /** What the JavaScript does: calls [function] of [module]; its result, or its error thrown. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules[module] ?: throw IllegalArgumentException("no module $module")
    val body = definition.functions[function]
      ?: throw IllegalArgumentException("no function $module.$function")
    return body(args)
  }
}

/** The activity that shows the React root; on resume it becomes the host's current activity. */
open class ReactActivity : Activity() {
  override fun onResume() {
    super.onResume()
    (application as ReactApplication).reactHost.onHostResume(this)
  }
}
