/*
 * Exposes a script-callable switch that hides the current activity from recents screenshots,
 * keeping the choice so it is reapplied each time an activity returns to the foreground.
 */
package tech.zenviren.csmhub.window

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HubWindowModule : Module() {
  /**
   * Kept so foreground events can reapply the last requested state to a new or recreated activity.
   */
  private var hidden = false

  private fun apply(activity: Activity?) {
    if (activity == null) return
    // Read here, before posting, so the UI-thread block uses the value current at call time.
    val shouldHide = hidden
    activity.runOnUiThread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.setRecentsScreenshotEnabled(!shouldHide)
      } else {
        // Older releases have no recents-only switch, so the whole window is marked secure
        if (shouldHide) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("HubWindow")

    Function("setRecentsHidden") { value: Boolean ->
      hidden = value
      apply(appContext.currentActivity)
    }

    OnActivityEntersForeground {
      apply(appContext.currentActivity)
    }
  }
}
