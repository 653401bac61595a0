/*
 * Drives MainActivity under Robolectric. Each test gets a freshly resumed activity and reaches its
 * WebView and FitnessNative bridge through Page. Bridge calls play the web page, while permission
 * replies, activity results and dialog clicks play the user and the system. Outcomes are read from
 * shadows of the app, the activity and the WebView. The started and stopped helpers each consume
 * one entry from the app's queue of started or stopped services, so a check only sees the next
 * entry.
 */
package com.evratra.fitness

import android.Manifest.permission.*
import android.app.Activity.*
import android.app.AlertDialog.*
import android.content.*
import android.graphics.Insets
import android.hardware.*
import android.net.Uri
import android.view.WindowInsets
import android.webkit.*
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.Page

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val token = "ab".repeat(32)
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val page = Page(activity)
    private val web = shadowOf(page.web)

    /**
     * Without this sensor the activity reports that the phone has no step counter.
     */
    private fun addStepCounter() = shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
    private fun grant() = shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS)
    private fun asked() = shadowOf(activity).lastRequestedPermission
    /**
     * Answers the last request with -1, meaning denied, for each of the two permissions it is
     * expected to name.
     */
    private fun deny() = asked().run { activity.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(2) { -1 }) }
    private val service = ComponentName(app, StepService::class.java)
    private fun started() = shadowOf(app).nextStartedService?.component == service
    private fun stopped() = shadowOf(app).nextStoppedService?.component == service
    private fun picker() = shadowOf(activity).nextStartedActivityForResult.intent

    @Test fun openAndCloseTheApp() {
        assertEquals("https://fitness-app.example/fitness/", web.lastLoadedUrl)
        assertTrue(page.web.settings.run { javaScriptEnabled && domStorageEnabled && !allowFileAccess })
        // Insets of 1, 2, 3 and 4 for left, top, right and bottom should come back as the
        // WebView's padding.
        page.web.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        assertEquals(listOf(1, 2, 3, 4), page.web.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        controller.destroy()
        // Destroying the activity should remove the bridge and destroy the WebView.
        assertNull(web.getJavascriptInterface("FitnessNative"))
        assertTrue(web.wasDestroyCalled())
    }

    @Test fun signIn() {
        addStepCounter()
        // An uppercase token and the user al are both expected to be refused, so no session is
        // stored.
        page.call("setSession", token.uppercase(), "alice")
        page.call("setSession", token, "al")
        assertNull(Store.auth(app))
        page.call("setSession", token, "alice")
        assertEquals("alice", Store.auth(app)!!.getString("user"))
        val prompt = asked()
        // After a denial, switching to bob stops the service without a new prompt, so the last
        // request is still the same object.
        deny()
        page.call("setSession", token, "bob")
        assertTrue(stopped())
        assertSame(prompt, asked())
    }

    @Test fun signOut() {
        Store.setSession(app, token, "alice")
        Store.putRecord(app, Store.scopeFor("alice"), "2026-12-01", JSONObject())
        page.call("clearSession")
        assertTrue(stopped())
        // Status should show no records after sign-out, even though alice's record is still
        // stored.
        assertEquals("{}", JSONObject(page.call("status") as String).getString("records"))
    }

    @Test fun startTracking() {
        Store.setSession(app, token, "alice")
        page.call("startTracking")
        assertEquals("This phone has no step counter sensor. You can still use manual step logs.", page.message)
        addStepCounter()
        page.call("startTracking")
        // Both permissions are asked for together in one request.
        assertEquals(listOf(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS), asked().requestedPermissions.toList())
        deny()
        assertEquals("Physical activity permission is required for automatic steps.", page.message)
        grant()
        page.call("startTracking")
        assertTrue(started())
        assertEquals("Step counting started. Keep your phone with you.", page.message)
    }

    @Test fun pauseTracking() {
        page.call("stopTracking")
        // The off switch is kept in Store, and the service is stopped too.
        assertFalse(Store.trackingEnabled(app))
        assertTrue(stopped())
        assertEquals("Automatic steps paused. Tap Resume to count again.", page.message)
    }

    @Test fun status() {
        Store.putRecord(app, Store.scopeFor("alice"), "2026-12-01", JSONObject().put("steps", 5))
        Store.putRecord(app, Store.scopeFor("bob"), "2026-12-02", JSONObject())
        page.call("setSession", token, "alice")
        // The message is removed so only the other fields are compared; bob's record must not
        // appear.
        val status = JSONObject(page.call("status") as String).apply { remove("message") }
        assertEquals("""{"enabled":true,"running":false,"deviceId":"${Store.deviceId(app)}","records":{"2026-12-01":{"steps":5}}}""", status.toString())
    }

    @Test fun returnToTheApp() {
        grant()
        // No session exists yet here; together with disabled tracking below, neither resume may
        // start the service, which the next check sees.
        controller.pause().resume()
        Store.setSession(app, token, "alice")
        Store.setTrackingEnabled(app, false)
        controller.pause().resume()
        assertFalse(started())
        Store.setTrackingEnabled(app, true)
        controller.pause().resume()
        assertTrue(started())
        // With activity permission revoked, a resume neither starts the service nor asks again.
        shadowOf(app).denyPermissions(ACTIVITY_RECOGNITION)
        controller.pause().resume()
        assertFalse(started() || asked() != null)
    }

    @Test fun exportABackup() {
        // A payload of 2,000,001 characters is refused before any picker opens.
        page.call("exportData", "x".repeat(2_000_001))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        val file = Uri.parse("content://documents/fitness-backup.json")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        // The first URI has a registered output stream, so writing succeeds; the second has none,
        // so writing fails.
        val messages = listOf(file, Uri.parse("content://nowhere/backup")).map {
            page.call("exportData", """{"steps":5}""")
            val picker = picker()
            assertEquals("fitness-backup.json", picker.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(it))
            page.message
        }
        assertEquals("""{"steps":5}""", written.toString())
        assertEquals(listOf("Backup exported.", "Backup could not be exported."), messages)
    }

    @Test fun importABackup() {
        val file = Uri.parse("content://documents/backup.json")
        val chosen = listOf(RESULT_OK, RESULT_CANCELED).map { result ->
            var uris: Array<Uri>? = arrayOf()
            // createIntent gives null here, yet an OPEN_DOCUMENT picker for JSON is still
            // expected.
            web.webChromeClient.onShowFileChooser(page.web, { uris = it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = 0
                override fun getAcceptTypes() = null
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = null
            })
            val picker = picker()
            assertEquals("android.intent.action.OPEN_DOCUMENT application/json", picker.action + " " + picker.type)
            shadowOf(activity).receiveResult(picker, result, Intent().setData(file))
            uris?.toList()
        }
        assertEquals(listOf(listOf(file), null), chosen)
    }

    @Test fun followALink() {
        // The proxy answers every request method with the Uri, so only getUrl gives a meaningful
        // value.
        fun open(url: String) = web.webViewClient.shouldOverrideUrlLoading(page.web, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        // A page under the app's own path stays in the WebView, while an .apk link under it goes
        // to another activity.
        assertFalse(open("https://fitness-app.example/fitness/log"))
        assertTrue(open("https://fitness-app.example/fitness/app.apk"))
        assertEquals("https://fitness-app.example/fitness/app.apk", shadowOf(app).nextStartedActivity.dataString)
        // From here startActivity throws when no activity matches, so the outside link fails with
        // a message to the page.
        shadowOf(app).checkActivities(true)
        assertTrue(open("https://example.org/"))
        assertEquals("This link could not be opened.", page.message)
    }

    @Test fun confirmDialog() {
        val answers = listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE, 0).map { button ->
            var confirmed = false
            // The callback runs only on confirm; a cancel is recorded by the shadow instead.
            val result = JsResult { confirmed = true }
            web.webChromeClient.onJsConfirm(page.web, "", "Delete?", result)
            // Button 0 marks dismissing the dialog without pressing a button.
            ShadowAlertDialog.getLatestAlertDialog().run { if (button == 0) cancel() else getButton(button).performClick() }
            // Runs the click handlers that the dialog posts to the main looper.
            shadowOf(activity.mainLooper).idle()
            confirmed to shadowOf(result).wasCancelled()
        }
        assertEquals(listOf(true to false, false to true, false to true), answers)
    }

    @Test fun back() {
        web.pushEntryToHistory("https://fitness-app.example/fitness/")
        web.pushEntryToHistory("https://fitness-app.example/fitness/log")
        // With an earlier history entry, back should navigate the WebView instead of finishing the
        // activity.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one step back there is no earlier entry, so this press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
