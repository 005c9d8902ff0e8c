/*
 * Starts the app under Robolectric the way the launcher does, prints what came up, and checks the
 * application class, the launcher activity and the exact set of registered modules.
 */
package tech.zenviren.csmhub

import android.app.Activity
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: also the README's start command, which prints what came up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun theAppComesUpWithItsModules() {
    val app = RuntimeEnvironment.getApplication()
    // The launcher activity is taken from the manifest's launch intent, not named, so the
    // assertion below checks what the manifest declares.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(
      Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
    val host = (app as ReactApplication).reactHost
    println("application: ${app.javaClass.name}")
    println("launcher activity: ${activity.javaClass.name}, resumed and current: ${host.currentActivity === activity}")
    println("modules registered with the host: ${host.moduleNames.joinToString()}")

    assertEquals(MainApplication::class.java, app.javaClass)
    assertEquals(MainActivity::class.java, activity.javaClass)
    // setup resumes the activity, and ReactActivity's onResume makes it the host's current one.
    assertSame(activity, host.currentActivity)
    assertEquals(setOf("HubShare", "HubWindow"), host.moduleNames)
    assertNull(host.call("HubShare", "take")) // launched from the launcher: nothing was shared
    // This call is only expected not to throw.
    host.call("HubWindow", "setRecentsHidden", true)
  }
}
