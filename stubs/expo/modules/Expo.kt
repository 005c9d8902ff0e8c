/*
 * Stand-in for Expo's host side (it runs on React Native, which cannot run on a JVM): the host
 * factory registers the app's modules the way an Expo app does, from the classes that
 * expo-module.config.json lists, and gives each its appContext.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    val loader = ExpoReactHostFactory::class.java.classLoader!!
    val config = loader.getResource("expo-module.config.json")?.readText()
      ?: throw IllegalStateException("expo-module.config.json is not on the class path")
    val names = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until names.length()).map {
      Class.forName(names.getString(it), true, loader).getDeclaredConstructor().newInstance() as Module
    }
    val definitions = modules.map { it.definition() }
    val host = ReactHost(definitions.associateBy { it.name })
    modules.forEach { it.appContext = AppContext(context, host) }
    return host
  }
}

/** Expo hands these to the lifecycle listeners of its packages; this app's modules have none. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
