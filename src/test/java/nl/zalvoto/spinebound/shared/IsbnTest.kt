/*
 * Checks Isbn.parse on ISBN-10 and ISBN-13 text with hyphens, a trailing group, a lowercase x and
 * bad check digits.
 */
package nl.zalvoto.spinebound.shared

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IsbnTest {
    @Test
    fun parsesIsbn10AndIsbn13Forms() {
        assertEquals(Isbn("9780306406157", "0306406152"), Isbn.parse("0-306-40615-2"))
        // The group after the space is dropped, and the 13 digits before it parse.
        assertEquals(Isbn("9780306406157", "0306406152"), Isbn.parse("978-0-306-40615-7 51299"))
        assertEquals(Isbn("9791034304424", null), Isbn.parse("9791034304424"))
        assertEquals("080442957X", Isbn.parse("080442957x")?.isbn10)
    }

    @Test
    fun refusesWrongCheckDigitsAndOtherPrefixes() {
        // With weights 10 down to 2, 030640615 sums to 130; 130 mod 11 is 9, so the check digit is
        // 11 − 9 = 2, not 3.
        assertNull(Isbn.parse("0306406153"))
        assertNull(Isbn.parse("9780306406158"))
        // Its check digit is right, so only its prefix, neither 978 nor 979, makes parsing refuse
        // it.
        assertNull(Isbn.parse("4006381333931"))
    }
}
