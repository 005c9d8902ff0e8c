/*
 * Checks ApkFile's cache in the update folder. A download that matches its SHA-256 is kept as
 * <version>.apk, reused, and served through the FileProvider. A mismatch leaves nothing behind,
 * and clean prunes the folder.
 */
package tech.zenviren.csmhub.update

import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkFileTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dir = File(app.cacheDir, "update")
  private val apk = ByteArray(200_000) { (it * 7).toByte() }
  /**
   * The hash is written as lowercase hex, two digits per byte.
   */
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  private val download = { apk.inputStream() to apk.size.toLong() }

  @Test
  fun aCheckedDownloadIsKeptReusedAndOfferedToTheInstaller() {
    var last = 0L
    val file = ApkFile.fetch(dir, 42, sha, download) { done, _ -> last = done }
    assertEquals(File(dir, "42.apk"), file)
    assertEquals(apk.size.toLong(), last)
    // The second fetch must reuse the file, since its download throws if it is called.
    assertEquals(file, ApkFile.fetch(dir, 42, sha, { throw AssertionError("downloaded again") }) { _, _ -> })

    val uri = FileProvider.getUriForFile(app, "tech.zenviren.csmhub.update", file)
    assertEquals("content", uri.scheme)
    assertArrayEquals(apk, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
  }

  @Test
  fun aMismatchLeavesNothingAndCleanKeepsOnlyNewerApks() {
    assertThrows(ApkFile.ShaMismatch::class.java) { ApkFile.fetch(dir, 43, sha.reversed(), download) { _, _ -> } }
    // Not even a partial file remains.
    assertEquals(emptyList<String>(), dir.list()!!.toList())

    for (name in listOf("41.apk", "42.apk", "43.apk", "44.apk.part", "notes")) File(dir, name).writeText("x")
    // With 42 current, only 43.apk stays; older and equal apks, the .part file and other names are
    // deleted.
    ApkFile.clean(dir, 42)
    assertEquals(listOf("43.apk"), dir.list()!!.toList())
  }
}
