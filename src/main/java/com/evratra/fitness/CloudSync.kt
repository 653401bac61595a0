/*
 * Posts each pending step record of the signed-in user, with the device id added and the pending
 * flag removed, and returns a message for the user. The first rejection, error status or exception
 * ends the pass and leaves later records pending for another call, and @Synchronized keeps two
 * passes from overlapping.
 */
package com.evratra.fitness

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object CloudSync {
    @Synchronized
    fun sync(c: Context): String {
        val auth = Store.auth(c) ?: return "Open the fitness app once to sync steps."
        val scope = Store.scopeFor(auth.getString("user"))
        val records = Store.records(c, scope)
        var synced = 0
        // The keys are copied to a list first, so the loop walks a fixed set while records are
        // written back inside it.
        for (k in records.keys().asSequence().toList()) {
            val r = records.getJSONObject(k)
            if (!r.optBoolean("pending")) continue
            try {
                val connection = URL("https://fitness-api.example/functions/v1/fitness-api/api/device/sync").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Origin", "https://fitness-app.example")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("x-fitness-session", auth.getString("token"))
                // Copying through toString keeps r unchanged, so its updatedAt can still be
                // compared after the upload.
                val payload = JSONObject(r.toString()).put("deviceId", Store.deviceId(c))
                payload.remove("pending")
                val status = try {
                    connection.outputStream.use { it.write(payload.toString().toByteArray()) }
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
                if (status == 401) return "Reopen the fitness app to renew private cloud sync. Local steps are saved."
                if (status !in 200..299) return "Steps saved on this phone. Cloud sync will retry."
                // Only clear the pending flag if the record was not changed while uploading.
                val current = Store.records(c, scope).optJSONObject(k)
                // Example: r was sent with updatedAt 1000 but a new count saved 1200 meanwhile, so
                // the flag stays set and the newer data goes up on the next pass.
                if (current != null && current.optLong("updatedAt") == r.optLong("updatedAt")) {
                    current.put("pending", false)
                    Store.putRecord(c, scope, k, current)
                }
                synced++
            } catch (_: Exception) {
                return "Steps saved on this phone. Waiting for network."
            }
        }
        return if (synced > 0) "Steps synced to your fitness account." else "Cloud sync is up to date."
    }
}
