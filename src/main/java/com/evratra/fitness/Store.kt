/*
 * Keeps the session, the tracking switch, the device id and each user's day records in one private
 * SharedPreferences file. A user's records are a single JSON object keyed by day, rewritten whole
 * on every put, and reached only through the signed-in user's scope.
 */
package com.evratra.fitness

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/** The app's state in SharedPreferences; each user's records lie under a scope of their own. */
object Store {
    private fun prefs(c: Context) = c.getSharedPreferences("fitness", Context.MODE_PRIVATE)
    fun auth(c: Context): JSONObject? = prefs(c).getString("auth", null)?.let { JSONObject(it) }
    fun setSession(c: Context, token: String, user: String) { prefs(c).edit().putString("auth", JSONObject().put("token", token).put("user", user).toString()).apply() }
    fun clearSession(c: Context) { prefs(c).edit().remove("auth").apply() }
    fun trackingEnabled(c: Context) = prefs(c).getBoolean("tracking", true)
    fun setTrackingEnabled(c: Context, on: Boolean) { prefs(c).edit().putBoolean("tracking", on).apply() }
    fun scopeFor(user: String) = "records:$user"
    fun scope(c: Context) = auth(c)?.let { scopeFor(it.getString("user")) }
    /**
     * A scope with nothing stored reads as an empty object.
     */
    fun records(c: Context, scope: String) = JSONObject(prefs(c).getString(scope, "{}")!!)
    @Synchronized fun putRecord(c: Context, scope: String, key: String, record: JSONObject) { prefs(c).edit().putString(scope, records(c, scope).put(key, record).toString()).apply() }
    /**
     * The id is generated on the first call and reused after that; the lock stops two first calls
     * from storing different ids.
     */
    @Synchronized fun deviceId(c: Context): String = prefs(c).getString("deviceId", null) ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("deviceId", it).apply() }
}
