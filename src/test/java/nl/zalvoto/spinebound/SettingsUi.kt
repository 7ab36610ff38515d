package nl.zalvoto.spinebound

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.security.Permission
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Work
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// Robolectric limit: Compose's test clock can run a frame on the thread that woke a screen's coroutine (pom.xml reruns such a test).

/** The app as its host started it for this test. */
internal val app: SpineboundApp get() = ApplicationProvider.getApplicationContext()

/** WorkManager is one per process and would keep an earlier test's app: this test's app gets its own. */
internal fun ownWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))

/** A reader made this phone's own, as setup leaves it. */
internal fun reader(name: String, color: String = "#c05a3c"): Member = runBlocking {
    app.library.createMember(name, color).also { app.sync.claim(it.id) }
}

/** Adds a book owned by [owner] as a lookup would have found it; its work. */
internal fun book(title: String, author: String, isbn: String, owner: Member): Work = runBlocking {
    app.library.addBook(BookData(title, listOf(author), Isbn.parse(isbn), source = LookupSource.OPEN_LIBRARY), setOf(owner.id)) as AddResult.Added
    app.library.dao.workByIsbn13(isbn)!!
}

/** Starts the app and opens Settings from Home's settings icon, once Home has loaded. */
internal fun ComposeTestRule.openSettings(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also {
        waitUntil(30_000) { onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Settings").performClick()
    }

/** Scrolls [text] into view, in a lazy list too, and clicks it. */
internal fun ComposeTestRule.click(text: String) {
    waitFor(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/** Waits until [text] shows, scrolling a lazy list to it once it is there. */
internal fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(30_000) { shows(text, substring) }

/** Whether [text] shows, scrolling a lazy list to it once it is there. */
private fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean {
    val matcher = hasText(text, substring)
    return onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
        onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() &&
        runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
}

/** A file the test writes, standing where a document picker's result would. */
internal fun file(name: String, text: String? = null) = File(app.filesDir, name).apply { text?.let(::writeText) }

/** The host's part of a document picker: answers the screen's last request with [file]. */
internal fun ActivityScenario<MainActivity>.pick(file: File) = onActivity {
    val shadow = shadowOf(it)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Waits until the app asked its host to start it afresh, as it does before ending its process. */
internal fun ComposeTestRule.waitForRestart() = waitUntil(30_000) {
    generateSequence { shadowOf(app).nextStartedActivity }.any { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }
}

/**
 * The system's part of a network coming up, until [text] shows: WorkManager waits for one before matching
 * an import, and registers a callback of its own for each work, so every callback hears it, late ones too.
 */
internal fun ComposeTestRule.networkUpUntil(text: String) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance().apply {
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    waitUntil(30_000) {
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        shows(text)
    }
}

/**
 * Runs [block] with the process exit refused: the app restarts itself by ending its process
 * (the host then starts it afresh), which would end the test run too.
 */
internal fun <T> exitRefused(block: () -> T): T {
    val before = System.getSecurityManager()
    val exited = java.util.concurrent.CountDownLatch(1)
    @Suppress("DEPRECATION")
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) = Unit
        override fun checkExit(status: Int) {
            exited.countDown()
            throw SecurityException("restart")
        }
    })
    try {
        // The exit may come from a background thread just after the relaunch was seen.
        return block().also { exited.await(10, java.util.concurrent.TimeUnit.SECONDS) }
    } finally {
        @Suppress("DEPRECATION")
        System.setSecurityManager(before)
    }
}
