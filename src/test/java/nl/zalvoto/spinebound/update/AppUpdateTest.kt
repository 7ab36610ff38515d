/*
 * Tests the app's update flow under Robolectric against a local UpdateServer, whose base URL goes
 * into the `spinebound.hosts` system property before each test and is cleared after it. One test
 * publishes version code 5008, drives Settings through check, update and download, and waits for
 * the package installer's session callback to report success. Another appends a byte to the
 * published package and expects the hash-mismatch message from the safe-mode screen, with no
 * installer session created. Each package is built on the fly by running aapt over a one-line
 * manifest.
 */
package nl.zalvoto.spinebound.update

import android.content.ComponentName
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Files
import nl.zalvoto.spinebound.SafeModeScreen
import nl.zalvoto.spinebound.SpineboundTheme
import nl.zalvoto.spinebound.app
import nl.zalvoto.spinebound.click
import nl.zalvoto.spinebound.openSettings
import nl.zalvoto.spinebound.reader
import nl.zalvoto.spinebound.servers.UpdateServer
import nl.zalvoto.spinebound.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updating the app from Settings → About and from safe mode's "Update now", against the update stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * The empty rule launches no activity; each test brings up its own screen, and the rule finds
     * and drives that composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit 4 makes a new instance for every test method, so each test gets its own server, which
     * tearDown closes.
     */
    private val server = UpdateServer()
    private val installer = app.packageManager.packageInstaller

    @Before
    fun setUp() {
        System.setProperty("spinebound.hosts", server.baseUrl)
        // Makes canRequestPackageInstalls() report true for the app under Robolectric.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() {
        // Clearing the property keeps this test's closed server from being used by later tests in
        // the same JVM.
        System.clearProperty("spinebound.hosts")
        server.close()
    }

    @Test
    fun newerVersionIsOfferedDownloadedCheckedAndCommitted() {
        reader("Anna")
        server.publish(5008, "0.5.8", apk(5008))
        val finished = mutableListOf<Boolean>()
        // Only onFinished records anything: one success flag per finished session, delivered on
        // the main looper.
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))

        rule.openSettings().use {
            rule.click("Check for updates")
            rule.waitFor("Spinebound 0.5.8 is available")
            rule.click("Update")
            rule.waitFor("Downloaded. Waiting for Android's installer…", substring = true)
            // Robolectric's installer finishes a committed session at once.
            rule.waitUntil(30_000) { finished.isNotEmpty() }
        }
        // Exactly one session finished, and it succeeded.
        assertEquals(listOf(true), finished)
        // list() returns null if the folder is absent, so the `!!` also makes the test require
        // that the folder exists and is empty.
        assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty())
    }

    /**
     * Safe mode comes from two crashed starts in a row, which a test can't repeat inside its process: the test shows
     * what MainActivity shows in safe mode, the safe-mode screen and the update dialog.
     */
    @Test
    fun safeModesUpdateNowRefusesADamagedDownload() {
        // One extra zero byte makes the published file differ from what was announced for it, so
        // the download should end in HashMismatch's message.
        server.publish(5008, "0.5.8", apk(5008)).appendBytes(byteArrayOf(0))
        // Robolectric's package manager must know the activity before ActivityScenario can launch
        // it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))

        ActivityScenario.launch(ComponentActivity::class.java).use {
            it.onActivity { activity -> activity.setContent { SpineboundTheme { SafeModeScreen(app); UpdateDialog(app.updates) } } }
            rule.click("Update now")
            rule.waitFor(HashMismatch().message!!)
        }
        // The damaged download never reached the installer.
        assertTrue(installer.allSessions.isEmpty())
        assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty())
    }

    @Test
    fun noOfferWhenTheVersionIsNotNewer() {
        reader("Anna")
        server.publish(5007, "0.5.7", apk(5007))

        rule.openSettings().use {
            rule.click("Check for updates")
            rule.waitFor("Spinebound is up to date.")
        }
        assertEquals(null, app.updates.offer)
    }

    /** A minimal package of this app with [versionCode], built by Debian's aapt. */
    private fun apk(versionCode: Long): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
                """package="nl.zalvoto.spinebound" android:versionCode="$versionCode"/>""",
        )
        // aapt must be on the PATH, and the framework resources at that fixed path; inheritIO
        // sends aapt's output to the test log.
        val aapt = ProcessBuilder(
            "aapt", "package", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk",
        ).inheritIO().start()
        // A non-zero exit throws IllegalStateException and fails the test.
        check(aapt.waitFor() == 0) { "aapt failed" }
        return File(dir, "app.apk").readBytes().also { dir.deleteRecursively() }
    }
}
