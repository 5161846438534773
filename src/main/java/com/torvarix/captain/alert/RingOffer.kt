package com.torvarix.captain.alert

import org.json.JSONObject

/**
 * An incoming delivery offer the rider is trying to catch.
 *
 * [expiresInMs] is counted from [startedAt] (this device's clock), so the absolute
 * deadline is computed locally.
 *
 * A null [expiresInMs] means "no known expiry"; such an offer counts as an admin offer.
 */
data class RingOffer(
    val offerId: String,
    val title: String,
    val body: String,
    val pickupName: String,
    val dropArea: String,
    val itemsCount: Int,
    val codAmount: Double?,
    val tipAmount: Double?,
    val distanceKm: Double?,
    val expiresInMs: Long?,
    /** One of [SOURCE_ADMIN], [SOURCE_AUTO] or [SOURCE_TEST]. */
    val source: String,
    val startedAt: Long = System.currentTimeMillis()
) {
    /**
     * Admin status depends only on the missing expiry, not on source, so an AUTO offer without
     * expiresInMs also counts as admin.
     */
    val isAdmin: Boolean get() = expiresInMs == null
    val isTest: Boolean get() = source == SOURCE_TEST

    /** A fake offer: its id carries [DEV_OFFER_PREFIX], or it is a test offer. */
    val isDevFake: Boolean get() = offerId.startsWith(DEV_OFFER_PREFIX) || isTest

    /** Absolute epoch-ms deadline, or null when there is no countdown. */
    val deadlineAt: Long? get() = expiresInMs?.let { startedAt + it }

    /** Milliseconds left in the window at [now], or null if there is no countdown. */
    fun remainingMs(now: Long = System.currentTimeMillis()): Long? =
        deadlineAt?.let { (it - now).coerceAtLeast(0L) }

    /** Map form of the offer; "expiresInMs" holds the time remaining right now. */
    fun toMap(): Map<String, Any?> {
        // The map carries the time left, not the original window, and fromMap ignores "startedAt".
        // Example: a 30000 ms window started 10000 ms ago becomes 20000, and fromMap restarts it
        // from now, keeping roughly the same deadline. An expired offer maps to 0, not null, so it
        // stays non-admin.
        val remaining = remainingMs()
        return mapOf(
            "offerId" to offerId,
            "title" to title,
            "body" to body,
            "pickupName" to pickupName,
            "dropArea" to dropArea,
            "itemsCount" to itemsCount,
            "codAmount" to codAmount,
            "tipAmount" to tipAmount,
            "distanceKm" to distanceKm,
            "expiresInMs" to remaining?.toDouble(),
            "source" to source,
            "startedAt" to startedAt.toDouble()
        )
    }

    /**
     * Unlike toMap, this keeps the original window and startedAt, so fromJson restores the exact
     * same deadline.
     */
    fun toJson(): String = JSONObject()
        .put("offerId", offerId)
        .put("title", title)
        .put("body", body)
        .put("pickupName", pickupName)
        .put("dropArea", dropArea)
        .put("itemsCount", itemsCount)
        .put("codAmount", codAmount ?: JSONObject.NULL)
        .put("tipAmount", tipAmount ?: JSONObject.NULL)
        .put("distanceKm", distanceKm ?: JSONObject.NULL)
        .put("expiresInMs", expiresInMs ?: JSONObject.NULL)
        .put("source", source)
        .put("startedAt", startedAt)
        .toString()

    companion object {
        // Where an offer came from. `fromJson` defaults to SOURCE_AUTO; `fromMap` picks
        // SOURCE_ADMIN when the payload has no expiry, SOURCE_AUTO otherwise.
        const val SOURCE_ADMIN = "ADMIN"
        const val SOURCE_AUTO = "AUTO"
        const val SOURCE_TEST = "TEST"

        // Offer-id prefix marking fake dev offers (see isDevFake).
        const val DEV_OFFER_PREFIX = "dev-"

        fun fromMap(map: Map<String, Any?>): RingOffer {
            // Any numeric type is accepted, and fractional values are truncated: 1500.9 becomes
            // 1500.
            val expiresMs = (map["expiresInMs"] as? Number)?.toLong()
            // A missing or non-string source is inferred from the expiry.
            val src = (map["source"] as? String)
                ?: if (expiresMs == null) SOURCE_ADMIN else SOURCE_AUTO
            return RingOffer(
                offerId = map["offerId"] as? String ?: throw IllegalArgumentException("offerId is required"),
                title = (map["title"] as? String) ?: "",
                body = (map["body"] as? String) ?: "",
                pickupName = (map["pickupName"] as? String) ?: "",
                dropArea = (map["dropArea"] as? String) ?: "",
                itemsCount = (map["itemsCount"] as? Number)?.toInt() ?: 0,
                codAmount = (map["codAmount"] as? Number)?.toDouble(),
                tipAmount = (map["tipAmount"] as? Number)?.toDouble(),
                distanceKm = (map["distanceKm"] as? Number)?.toDouble(),
                expiresInMs = expiresMs,
                source = src
            )
        }

        // isNull covers both a missing key and JSON null. A non-numeric value gives NaN, which is
        // turned into null.
        private fun optNullableDouble(json: JSONObject, key: String): Double? =
            if (json.isNull(key)) null else json.optDouble(key).takeIf { !it.isNaN() }

        /** Rebuild an offer from [toJson], or null when [json] is null/empty/corrupt. */
        fun fromJson(json: String?): RingOffer? {
            // A missing startedAt falls back to now, restarting the countdown from the full
            // window.
            if (json.isNullOrEmpty()) return null
            return try {
                val o = JSONObject(json)
                RingOffer(
                    offerId = o.getString("offerId"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    pickupName = o.optString("pickupName"),
                    dropArea = o.optString("dropArea"),
                    itemsCount = o.optInt("itemsCount"),
                    codAmount = optNullableDouble(o, "codAmount"),
                    tipAmount = optNullableDouble(o, "tipAmount"),
                    distanceKm = optNullableDouble(o, "distanceKm"),
                    expiresInMs = if (o.isNull("expiresInMs")) null else o.optLong("expiresInMs"),
                    source = o.optString("source", SOURCE_AUTO),
                    startedAt = o.optLong("startedAt", System.currentTimeMillis())
                )
            } catch (_: Exception) {
                // Any parse failure, including a missing offerId, gives null here, whereas fromMap
                // throws.
                null
            }
        }
    }
}
