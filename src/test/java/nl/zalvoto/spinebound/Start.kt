/*
 * The app's start command (README): launches MainActivity under Robolectric, its host here, the way
 * the manifest starts it (SpineboundApp as the application), with every outside host pointed at the
 * stand-ins. It prints the text of the first screen and saves it as target/start.png; given a reader
 * name (-Dreader=Anna) it also creates that reader on the setup screen and shows what follows
 * (target/start-2.png). Run: mvn -B test-compile exec:exec@start
 */
package nl.zalvoto.spinebound

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import nl.zalvoto.spinebound.servers.StandIns
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario, "start")
            val reader = System.getProperty("reader")?.takeIf { it.isNotBlank() } ?: return
            compose.onNodeWithText("Your name").performTextInput(reader)
            compose.onNodeWithText("Start my shelf").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Stats").fetchSemanticsNodes().isNotEmpty() }
            show(scenario, "start-2")
        }
    }

    /** Prints the screen's text and saves it as target/[name].png. */
    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        // The screen's data arrives from the database off the main thread; give it a moment.
        runCatching { compose.waitUntil(3_000) { texts().size > 4 } }
        val texts = texts()
        println("--- $name ---\n" + texts.joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        private var standIns: StandIns? = null

        @BeforeClass
        @JvmStatic
        fun pointHosts() {
            standIns = StandIns().also { System.setProperty("spinebound.hosts", it.base) }
        }

        @AfterClass
        @JvmStatic
        fun stopHosts() {
            standIns?.close()
        }
    }
}

fun main() {
    exitProcess(if (JUnitCore.runClasses(Start::class.java).also { r -> r.failures.forEach { println(it.trace) } }.wasSuccessful()) 0 else 1)
}
