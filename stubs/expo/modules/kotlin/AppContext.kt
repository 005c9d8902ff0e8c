/* Stand-in for Expo's module context (see expo/modules/Expo.kt): the app's context and the host's current activity. */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val reactContext: Context?, private val host: ReactHost) {
  val currentActivity: Activity? get() = host.currentActivity
}
