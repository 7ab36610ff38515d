/*
 * Checks the three series sources, each built on appGet, against the canned answers from
 * lookupServer. OpenLibrarySeries turns an ISBN into series references and a reference into a
 * named, ordered series. WikidataSeries and IsfdbSeries answer with SeriesHint name-and-position
 * pairs. Each test gets a fresh server, stopped afterwards, so a failing host doesn't carry over.
 */
package nl.zalvoto.spinebound

import android.app.Application
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.IsfdbSeries
import nl.zalvoto.spinebound.shared.OpenLibrarySeries
import nl.zalvoto.spinebound.shared.OpenLibrarySeriesRef
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.WikidataSeries
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SeriesSourcesTest {
    private val server = lookupServer()

    @After
    fun stop() = server.stop()

    @Test
    fun seriesComesFromOpenLibraryWikidataAndIsfdb() = runBlocking {
        val openLibrary = OpenLibrarySeries(appGet)
        assertEquals(listOf(OpenLibrarySeriesRef("OL1L", 2.0)), openLibrary.forIsbn("9780300000023"))
        val series = openLibrary.series("OL1L")!!
        assertEquals("The Salt Roads", series.name)
        assertEquals(listOf("Tidewater", "Stormglass", "Lanternfall"), series.members.map { it.title })

        val hint = SeriesHint("The Salt Roads", 2.0)
        assertEquals(listOf(hint), WikidataSeries(appGet).find("Stormglass", null, listOf("Mara Quill")))
        // Wikidata, asked by title and author, and ISFDB, asked by ISBN, agree with Open Library
        // that Stormglass is volume 2.0.
        assertEquals(listOf(hint), IsfdbSeries(appGet).forIsbn("9780300000023"))
    }

    @Test
    fun aTranslationTakesItsSeriesAndTitleFromItsWork() = runBlocking {
        val openLibrary = OpenLibrarySeries(appGet)
        // The translation's ISBN yields its work's position, 1.0, and workTitle gives the work's
        // title rather than the edition's.
        assertEquals(listOf(OpenLibrarySeriesRef("OL1L", 1.0)), openLibrary.forIsbn("9789020000016"))
        assertEquals("Tidewater", openLibrary.workTitle("9789020000016"))
    }

    @Test
    fun isfdbWithoutThePublicationIsEmptyButIsfdbDownIsNull() = runBlocking {
        // A missing publication gives an empty list but a failing host gives null, so "no series"
        // differs from "couldn't ask".
        assertEquals(emptyList<SeriesHint>(), IsfdbSeries(appGet).forIsbn("9780300000993"))
        server.failing += "www.isfdb.org"
        assertNull(IsfdbSeries(appGet).forIsbn("9780300000023"))
    }
}
