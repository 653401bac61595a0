/*
 * Tests CloudSync.sync against the local FitnessApi server, checking the status text it returns
 * and which records keep pending. Each test registers alice's token with the server and in Store
 * and seeds one pending record; the server state is cleared afterwards.
 */
package com.evratra.fitness

import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import stubs.FitnessApi

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val token = "ab".repeat(32)
    private val scope = Store.scopeFor("alice")
    private fun pending(day: String) = Store.records(app, scope).getJSONObject(day).getBoolean("pending")

    @Before fun signIn() {
        FitnessApi.start()
        FitnessApi.signIn("alice", token)
        Store.setSession(app, token, "alice")
        Store.putRecord(app, scope, "2026-12-01", JSONObject().put("day", "2026-12-01").put("steps", 120).put("updatedAt", 1).put("pending", true))
    }

    @After fun stop() = FitnessApi.stop()

    @Test fun uploadsPendingRecords() {
        // This record has no pending flag, so it is expected to stay off the server.
        Store.putRecord(app, scope, "2026-11-30", JSONObject().put("day", "2026-11-30").put("steps", 9))
        assertEquals("Steps synced to your fitness account.", CloudSync.sync(app))
        // The uploaded copy drops pending and carries this phone's device id.
        val uploaded = """{"day":"2026-12-01","steps":120,"updatedAt":1,"deviceId":"${Store.deviceId(app)}"}"""
        assertEquals(mapOf("2026-12-01" to uploaded), FitnessApi.records.getValue("alice").mapValues { it.value.toString() })
        assertFalse(pending("2026-12-01"))
        assertEquals("Cloud sync is up to date.", CloudSync.sync(app))
    }

    @Test fun failuresLeaveRecordsPending() {
        // The server answers an unknown token with 401, which is expected to ask for renewal.
        Store.setSession(app, "cd".repeat(32), "alice")
        assertEquals("Reopen the fitness app to renew private cloud sync. Local steps are saved.", CloudSync.sync(app))
        assertTrue(pending("2026-12-01"))
        Store.setSession(app, token, "alice")
        // This record lacks the day field that the server's handler reads, and the expected
        // message is the retry one.
        Store.putRecord(app, scope, "2026-12-02", JSONObject().put("pending", true))
        assertEquals("Steps saved on this phone. Cloud sync will retry.", CloudSync.sync(app))
        // With no server, https requests go to port 1 and the connection fails.
        FitnessApi.stop()
        assertEquals("Steps saved on this phone. Waiting for network.", CloudSync.sync(app))
        assertTrue(pending("2026-12-02"))
        Store.clearSession(app)
        assertEquals("Open the fitness app once to sync steps.", CloudSync.sync(app))
    }
}
