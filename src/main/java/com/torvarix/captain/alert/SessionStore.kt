package com.torvarix.captain.alert

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared-preferences store for the rider session: the API root, the session cookie,
 * the duty/online flag, the FCM token and the currently-ringing offer.
 */
object SessionStore {
    /**
     * Renaming this file or any key below orphans the data already stored under the old name.
     */
    private const val PREFS = "captain_alert_session"
    private const val KEY_COOKIE = "cookie"
    private const val KEY_API_URL = "apiUrl"
    private const val KEY_DUTY = "dutyOnline"
    private const val KEY_FCM_TOKEN = "fcmToken"
    private const val KEY_OFFER = "ringingOffer"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored session cookie, or null when it is missing or blank. */
    fun cookie(context: Context): String? =
        prefs(context).getString(KEY_COOKIE, null)?.takeIf { it.isNotBlank() }

    /**
     * Trailing slashes are stripped: a root ending in "/api//" is stored ending in "/api". A null
     * cookie removes the key, so hasSession becomes false.
     */
    fun setSession(context: Context, apiUrl: String, cookie: String?) {
        prefs(context).edit()
            .putString(KEY_API_URL, apiUrl.trimEnd('/'))
            .putString(KEY_COOKIE, cookie)
            .apply()
    }

    /**
     * The API root and FCM token survive logout.
     */
    fun clearSession(context: Context) {
        prefs(context).edit()
            .remove(KEY_COOKIE)
            .remove(KEY_DUTY)
            .remove(KEY_OFFER)
            .apply()
    }

    /** The stored API root, without trailing slashes, or null. */
    fun apiUrl(context: Context): String? =
        prefs(context).getString(KEY_API_URL, null)

    /**
     * A blank cookie counts as no session.
     */
    fun hasSession(context: Context): Boolean =
        apiUrl(context) != null && cookie(context) != null

    // ---- Duty / online flag -------------------------------------------------------

    fun dutyFlag(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DUTY, false)

    fun setDutyFlag(context: Context, online: Boolean) {
        prefs(context).edit().putBoolean(KEY_DUTY, online).apply()
    }

    // ---- FCM device token -------------------------------------------------------

    fun fcmToken(context: Context): String? =
        prefs(context).getString(KEY_FCM_TOKEN, null)

    /**
     * A null token removes the stored one.
     */
    fun setFcmToken(context: Context, token: String?) {
        prefs(context).edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    // ---- Currently-ringing offer -------------------------------------------------

    fun saveOffer(context: Context, offer: RingOffer?) {
        // A null offer removes the stored offer. Storing via toJson keeps the deadline across
        // process restarts.
        prefs(context).edit().putString(KEY_OFFER, offer?.toJson()).apply()
    }

    /** The offer that is ringing right now, or null. */
    fun storedOffer(context: Context): RingOffer? =
        RingOffer.fromJson(prefs(context).getString(KEY_OFFER, null))
}
