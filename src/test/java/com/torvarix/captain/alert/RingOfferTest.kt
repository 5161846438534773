/*
 * Checks RingOffer's two encodings. The JS map reports the time still left and reads numbers back
 * truncated, with source AUTO or ADMIN when absent. The JSON form round-trips unchanged, and
 * unreadable text or text without an id yields null.
 */
package com.torvarix.captain.alert

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RingOfferTest {
    private fun offer(expiresInMs: Long?, startedAt: Long) =
        RingOffer("o1", "New order", "", "Hub", "", 2, 120.5, null, 1.5, expiresInMs, "AUTO", startedAt)

    @Test fun mapCarriesTheTimeLeftAndComesBackTruncatedWithItsSource() {
        val left = offer(30_000, System.currentTimeMillis() - 10_000).toMap()["expiresInMs"] as Double
        // Started 10 000 ms ago with 30 000 to run, at most 20 000 ms remain; the lower bound
        // allows for time passing during the call.
        assertTrue(left in 19_000.0..20_000.0)

        val back = RingOffer.fromMap(mapOf("offerId" to "o2", "expiresInMs" to 1500.9, "itemsCount" to 2.7))
        assertEquals(1500L, back.expiresInMs)
        assertEquals(2, back.itemsCount)
        assertEquals(RingOffer.SOURCE_AUTO, back.source)
        assertEquals(RingOffer.SOURCE_ADMIN, RingOffer.fromMap(mapOf("offerId" to "o3")).source)
    }

    @Test fun jsonKeepsTheDeadlineAndCorruptTextReadsAsNone() {
        val offer = offer(30_000, 1_000)
        assertEquals(offer, RingOffer.fromJson(offer.toJson()))
        // The deadline is the start time plus the expiry: 1 000 + 30 000 = 31 000.
        assertEquals(31_000L, RingOffer.fromJson(offer.toJson())?.deadlineAt)
        assertNull(RingOffer.fromJson("{not json"))
        assertNull(RingOffer.fromJson("""{"title":"no id"}"""))
    }
}
