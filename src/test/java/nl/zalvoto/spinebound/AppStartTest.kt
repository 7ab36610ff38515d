package nl.zalvoto.spinebound

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, the tabs with the system back, and safe mode after crashed starts. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as SpineboundApp

    private fun createReader(name: String) {
        waitFor("Your name")
        compose.onNodeWithText("Your name").performTextInput(name)
        compose.onNodeWithText("Start my shelf").performClick()
        waitForShelf()
    }

    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** The library is read and written off the main thread; a screen shows once it reports. */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The tabs show once the library reports the reader. */
    private fun waitForShelf() = waitFor("Stats")

    @Test
    fun firstReaderIsCreatedOnTheSetupScreenAndABlankNameIsRefused() {
        waitFor("Welcome to Spinebound")
        compose.onNodeWithText("Your name").performTextInput("   ")
        compose.onNodeWithText("Start my shelf").assertIsNotEnabled()
        compose.onNodeWithText("Your name").performTextReplacement("Anna")
        compose.onNodeWithText("Start my shelf").assertIsEnabled().performClick()
        waitForShelf()
        compose.onNodeWithText("Welcome to Spinebound").assertDoesNotExist()
    }

    @Test
    fun eachTabOpensAndTheSystemBackReturnsToTheShelf() {
        createReader("Anna")
        for (tab in listOf("Books", "Wishlist", "Stats")) {
            tab(tab).performClick().assertIsSelected()
            pressBack()
            compose.waitForIdle()
        }
        tab("Shelf").assertIsSelected()
    }

    @Test
    fun twoCrashedStartsOpenSafeModeAndLeavingItReturnsToTheApp() {
        createReader("Anna")
        // A start whose process died with the activity in the foreground counts as crashed, and the
        // second such start in a row opens safe mode; each new start shows the activity again.
        compose.runOnUiThread { app.onCreate() }
        compose.activityRule.scenario.recreate()
        compose.runOnUiThread { app.onCreate() }
        waitFor("Spinebound crashed on the last start")
        // Both buttons wait while the update check of the start is running.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Try syncing again") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Try syncing again").performClick()
        compose.waitForIdle()
        waitForShelf()
        compose.onNodeWithText("Spinebound crashed on the last start").assertDoesNotExist()
    }
}
