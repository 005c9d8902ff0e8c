/*
 * Calls the share and window modules through ReactHost.call with JavaScript-shaped arguments. A
 * provider installed for another package serves files from cacheDir/other, which file() fills.
 * shared() starts MainActivity with a share intent. take then hands the share over once, and read
 * serves a file's bytes in Base64 chunks by id and offset.
 */
package tech.zenviren.csmhub

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import com.facebook.react.ReactApplication
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.zenviren.csmhub.share.HubShareModule

/** The Expo modules, called through the host by module and function name as the JavaScript does. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  /** Another app's files, served by its own provider. */
  class OtherAppFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("${uri.lastPathSegment}.txt")) }
    override fun getType(uri: Uri) = "text/plain"
    /**
     * The file comes from cacheDir/other/<last segment>, the same place file() writes it.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File(context!!.cacheDir, "other/${uri.lastPathSegment}"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
  }

  private val app = RuntimeEnvironment.getApplication()
  private val host get() = (app as ReactApplication).reactHost

  @Before
  fun otherApp() {
    // Installing the provider under a separate package makes other.files URIs belong to another
    // app.
    val info = ProviderInfo().apply { authority = "other.files"; packageName = "com.other"; name = OtherAppFiles::class.java.name }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.other"; providers = arrayOf(info) })
    Robolectric.buildContentProvider(OtherAppFiles::class.java).create(info)
  }

  /**
   * The bytes follow i % 251, so a chunk read at the wrong offset fails the array comparison.
   */
  private fun file(name: String, size: Int) = ByteArray(size) { (it % 251).toByte() }
    .also { File(app.cacheDir, "other").apply { mkdirs() }.resolve(name).writeBytes(it) }

  private fun shared(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

  @Suppress("UNCHECKED_CAST")
  private fun take() = host.call("HubShare", "take") as Map<String, Any>?

  private fun read(id: String, offset: Int) = host.call("HubShare", "read", id, offset.toDouble()) as Map<*, *>

  @Test
  fun aShareIsTakenOnceAndReadBack() {
    val bytes = file("log", 1000)
    shared(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Log")
      .putExtra(Intent.EXTRA_TEXT, "see file").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.files/log")))

    val taken = take()!!
    // The text joins subject and text with a newline, and each file id is f plus the stream's
    // position.
    assertEquals("Log\nsee file", taken["text"])
    assertEquals(listOf(mapOf("id" to "f0", "name" to "log.txt", "type" to "text/plain", "size" to 1000L)), taken["files"])
    assertNull(taken["tooBig"])
    assertNull(take())
    val chunk = read("f0", 0)
    assertArrayEquals(bytes, Base64.decode(chunk["data"] as String, Base64.NO_WRAP))
    assertEquals(true, chunk["done"])
    assertEquals("no such shared file", assertThrows(IllegalArgumentException::class.java) { read("f7", 0) }.message)
  }

  @Test
  fun theRulesOfTakeAndRead() {
    // A file one byte over the limit is listed on tooBig by name instead of in files.
    file("big", HubShareModule.MAX_FILE_BYTES.toInt() + 1)
    val long = file("long", HubShareModule.CHUNK + 10)
    // Of these four streams only long is kept, and its id f3 keeps its position in the list.
    shared(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(
      Uri.parse("content://tech.zenviren.csmhub.update/update/1.apk"), // this app's own
      Uri.parse("file:///sdcard/x"), Uri.parse("content://other.files/big"), Uri.parse("content://other.files/long"))))

    val taken = take()!!
    assertEquals(listOf("big.txt"), taken["tooBig"])
    assertEquals(listOf("f3"), (taken["files"] as List<*>).map { (it as Map<*, *>)["id"] })
    val first = read("f3", 0)
    assertEquals(false, first["done"])
    // Reading at CHUNK returns the last ten bytes and reports done.
    val last = read("f3", HubShareModule.CHUNK)
    assertArrayEquals(long.copyOfRange(HubShareModule.CHUNK, long.size), Base64.decode(last["data"] as String, 0))
    assertEquals(true, last["done"])
    // An offset equal to the size gives empty data and done, while one byte further is refused.
    assertEquals(mapOf("data" to "", "done" to true), read("f3", long.size))
    assertEquals("past the end", assertThrows(IllegalArgumentException::class.java) { read("f3", long.size + 1) }.message)
    // An id containing a path is refused rather than resolved.
    assertThrows(IllegalArgumentException::class.java) { read("../f3", 0) }
  }

  @Test
  fun recentsHidingReachesTheActivityInFront() {
    // The flag is set while the first activity is in front. The second activity then becomes
    // current, so clearing the flag has to reach that activity.
    shared(Intent(Intent.ACTION_MAIN))
    host.call("HubWindow", "setRecentsHidden", true)
    val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(second, host.currentActivity)
    host.call("HubWindow", "setRecentsHidden", false)
  }
}
