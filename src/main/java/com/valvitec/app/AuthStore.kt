package com.valvitec.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Sesion: access/refresh en EncryptedSharedPreferences (nunca en claro).
 */
class AuthStore(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context, "valvitec_auth",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var accessToken: String?
        get() = prefs.getString("access", null)
        set(v) = prefs.edit().run { if (v == null) remove("access") else putString("access", v); apply() }

    var refreshToken: String?
        get() = prefs.getString("refresh", null)
        set(v) = prefs.edit().run { if (v == null) remove("refresh") else putString("refresh", v); apply() }

    /**
     * Only the access token is checked, so a refresh token on its own does not count as logged in.
     */
    val isLoggedIn get() = accessToken != null

    /**
     * Identidad estable de ESTE dispositivo: un UUID aleatorio generado la
     * primera vez y guardado en prefs.
     */
    val deviceId: String
        get() = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            // Created on first read and persisted with apply(). Later reads return the same value
            // until the app data is cleared.
            prefs.edit().putString("device_id", it).apply()
        }

    /**
     * Persiste el par de tokens SINCRONICAMENTE (commit) en una sola edicion;
     * devuelve si se confirmo.
     */
    @SuppressLint("ApplySharedPref")
    fun setTokens(access: String, refresh: String): Boolean =
        prefs.edit().putString("access", access).putString("refresh", refresh).commit()

    /**
     * Leaves device_id untouched, so the device keeps its identity across logout.
     */
    fun clear() = prefs.edit().remove("access").remove("refresh").apply()
}
