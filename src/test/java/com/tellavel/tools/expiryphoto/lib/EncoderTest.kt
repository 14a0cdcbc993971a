/*
 * Plain JUnit tests of Encoder's "created_expiry.jpg" naming in ms: generating names, renaming,
 * expiry checks, and -1 for parts that cannot be parsed.
 */
package com.tellavel.tools.expiryphoto.lib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EncoderTest {
    /**
     * Read before any test runs, so the lower bound on a rename made later holds.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun generatedNamesCarryCreatedAndEnd() {
        val name = Encoder.generateFileName(5000L)
        assertEquals(5000L, Encoder.getExpired(name) - Encoder.getCreated(name))
        assertTrue(Encoder.generateFileName(0L).endsWith("_0.jpg"))
        assertFalse(Encoder.isExpired(name))
    }

    @Test
    fun renameKeepsCreatedAndCountsExpiryFromNow() {
        // Renaming keeps the creation part and sets the expiry to the current time plus the
        // length, or to 0 when the length is 0.
        val renamed = Encoder.renameFileName("1000_2000.jpg", 5000L)
        assertEquals(1000L, Encoder.getCreated(renamed))
        assertTrue(Encoder.getExpired(renamed) >= now + 5000L)
        assertEquals("1000_0.jpg", Encoder.renameFileName("1000_2000.jpg", 0L))
    }

    @Test
    fun isExpiredReadsEndAndRejectsBadNames() {
        assertFalse(Encoder.isExpired("1000_${now + 60000}.jpg"))
        assertFalse(Encoder.isExpired("1000_0.jpg"))
        assertTrue(Encoder.isExpired("1000_${now - 1}.jpg"))
        // Unparsable names, including one without ".jpg", count as expired.
        for (bad in listOf("holiday.jpg", "1000_.jpg", "1000_abc.jpg", "1000_${now + 60000}")) {
            assertTrue(bad, Encoder.isExpired(bad))
        }
    }

    @Test
    fun createdAndExpiredAreMinusOneOnBadNames() {
        // A missing or non-numeric creation part gives -1.
        for (bad in listOf("holiday.jpg", "_2000.jpg", "abc_2000.jpg")) {
            assertEquals(bad, -1L, Encoder.getCreated(bad))
        }
        // An empty or non-numeric expiry part, or a name without ".jpg", gives -1.
        for (bad in listOf("1000_abc.jpg", "1000_.jpg", "1000_2000")) {
            assertEquals(bad, -1L, Encoder.getExpired(bad))
        }
    }
}
