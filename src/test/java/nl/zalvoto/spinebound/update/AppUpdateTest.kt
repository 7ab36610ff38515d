package nl.zalvoto.spinebound.update

import android.app.Application
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import nl.zalvoto.spinebound.servers.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateTest {
    private val server = UpdateServer()
    private val context = RuntimeEnvironment.getApplication()
    private val installer = context.packageManager.packageInstaller

    @Before
    fun setUp() {
        System.setProperty("spinebound.hosts", server.baseUrl)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() {
        System.clearProperty("spinebound.hosts")
        server.close()
    }

    /** Settings → About "Check for updates", then the offer's "Update". */
    @Test
    fun newerVersionIsOfferedDownloadedCheckedAndCommitted() {
        server.publish(5008, "0.5.8", apk(5008))
        val finished = mutableListOf<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))
        val updates = UpdateController(context, MainScope())

        updates.check(manual = true)
        until { !updates.checking }
        assertEquals("0.5.8", updates.offer?.versionName)
        updates.update()
        until { updates.state == UpdateState.Installing }
        // Robolectric's installer finishes a committed session at once.
        assertEquals(listOf(true), finished)
        assertTrue(File(context.cacheDir, "updates").list()!!.isEmpty())
    }

    /** Safe mode's "Update now": check and update in one go. */
    @Test
    fun damagedDownloadIsRefused() {
        server.publish(5008, "0.5.8", apk(5008)).appendBytes(byteArrayOf(0))
        val updates = UpdateController(context, MainScope())

        updates.check(manual = true, thenUpdate = true)
        until { updates.state is UpdateState.Failed }
        assertEquals(HashMismatch().message, (updates.state as UpdateState.Failed).failure.message)
        assertTrue(installer.allSessions.isEmpty())
        assertTrue(File(context.cacheDir, "updates").list()!!.isEmpty())
    }

    @Test
    fun noOfferWhenTheVersionIsNotNewer() {
        server.publish(5007, "0.5.7", apk(5007))
        val updates = UpdateController(context, MainScope())

        updates.check(manual = true)
        until { !updates.checking }
        assertNull(updates.offer)
        assertEquals("Spinebound is up to date.", updates.message)
    }

    /** Runs the main looper until [done]; the downloads themselves run on the IO threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A minimal package of this app with [versionCode], built by Debian's aapt. */
    private fun apk(versionCode: Long): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
                """package="nl.zalvoto.spinebound" android:versionCode="$versionCode"/>""",
        )
        val aapt = ProcessBuilder(
            "aapt", "package", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk",
        ).inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt failed" }
        return File(dir, "app.apk").readBytes().also { dir.deleteRecursively() }
    }
}
