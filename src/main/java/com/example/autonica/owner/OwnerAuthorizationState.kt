/*
 * Keeps the owner's authorization (e-mail, session token and status) in volatile in-memory fields
 * and persists only the e-mail, through the state store. The e-mail is moved once from a legacy
 * preferences file into that store. storeAuthorized records a successful authorization, saveEmail
 * replaces the e-mail and drops any token and status, and clear wipes memory only.
 */
package com.example.autonica.owner

import android.content.Context
import com.example.autonica.state.AutonicaStateStore

/**
 * In-memory owner authorization; the owner e-mail itself is persisted through [AutonicaStateStore].
 */
object OwnerAuthorizationState {
    private const val PREFERENCES_NAME = "owner_authorization"
    private const val EMAIL_KEY = "authorized_email"

    enum class Status {
        EXISTING,
        NEW
    }

    @Volatile
    var authorizedEmail: String? = null
        private set

    @Volatile
    var sessionToken: String? = null
        private set

    @Volatile
    var status: Status? = null
        private set

    /**
     * Called for its side effect: reading the saved e-mail moves a legacy value into the state
     * store.
     */
    fun initialize(context: Context) {
        getSavedEmail(context)
    }

    fun storeAuthorized(email: String, sessionToken: String, status: Status) {
        authorizedEmail = email
        this.sessionToken = sessionToken
        this.status = status
    }

    fun saveEmail(context: Context, email: String) {
        val cleanEmail = email.trim()
        AutonicaStateStore.initialize(context)
        // If the store rejects the e-mail, the in-memory state is left unchanged.
        if (!AutonicaStateStore.setOwnerEmail(cleanEmail)) return
        authorizedEmail = cleanEmail
        sessionToken = null
        status = null
    }

    fun getSavedEmail(context: Context): String {
        AutonicaStateStore.initialize(context)
        AutonicaStateStore.getOwnerEmail()?.let { return it }
        // Migrate an e-mail left in the legacy preferences file.
        val preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val legacyEmail = preferences.getString(EMAIL_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (legacyEmail != null) {
            // The legacy key is removed only after the store accepts the value, so a failed write
            // is tried again on the next read.
            if (AutonicaStateStore.setOwnerEmail(legacyEmail)) {
                preferences.edit().remove(EMAIL_KEY).apply()
            }
            return legacyEmail
        }
        return ""
    }

    fun clear() {
        authorizedEmail = null
        sessionToken = null
        status = null
    }
}
