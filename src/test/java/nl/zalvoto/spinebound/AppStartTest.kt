package nl.zalvoto.spinebound

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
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

/** The start (J1), the tabs with the system back (J2), and safe mode after crashed starts (J3). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as SpineboundApp

    private fun createReader(name: String) {
        compose.onNodeWithText("Your name").performTextInput(name)
        compose.onNodeWithText("Start my shelf").performClick()
        compose.waitForIdle()
    }

    @Test
    fun firstReaderIsCreatedOnTheSetupScreenAndABlankNameIsRefused() {
        compose.onNodeWithText("Welcome to Spinebound").assertExists()
        compose.onNodeWithText("Your name").performTextInput("   ")
        compose.onNodeWithText("Start my shelf").assertIsNotEnabled()
        compose.onNodeWithText("Your name").performTextReplacement("Anna")
        compose.onNodeWithText("Start my shelf").assertIsEnabled().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Welcome to Spinebound").assertDoesNotExist()
        compose.onNodeWithText("Shelf").assertExists()
    }

    @Test
    fun eachTabOpensAndTheSystemBackReturnsToTheShelf() {
        createReader("Anna")
        for (tab in listOf("Books", "Wishlist", "Stats")) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForIdle()
            pressBack()
            compose.waitForIdle()
        }
        compose.onNodeWithText("Shelf").assertExists()
    }

    @Test
    fun twoCrashedStartsOpenSafeModeAndLeavingItReturnsToTheApp() {
        createReader("Anna")
        // A start whose process died with the activity in the foreground counts as crashed, and the
        // second such start in a row opens safe mode; each new start shows the activity again.
        compose.runOnUiThread { app.onCreate() }
        compose.activityRule.scenario.recreate()
        compose.runOnUiThread { app.onCreate() }
        compose.waitForIdle()
        compose.onNodeWithText("Spinebound crashed on the last start").assertExists()
        compose.onNodeWithText("Try syncing again").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Spinebound crashed on the last start").assertDoesNotExist()
        compose.onNodeWithText("Shelf").assertExists()
    }
}
