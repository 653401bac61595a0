/*
 * Hosts the fitness web app in a WebView and gives its pages a FitnessNative bridge to hand over
 * the session, switch step tracking, read status and ask for a backup export. Tracking starts
 * through startSteps, which checks the session, the sensor and runtime permissions; a permission
 * request returns through its launcher into startStepsIfAllowed, which starts StepService in the
 * foreground. Results reach the page through message.
 */
package com.evratra.fitness

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var web: WebView
    /**
     * Pending file chooser callback from the WebView; documentLauncher answers it once and clears
     * it.
     */
    private var picker: ValueCallback<Array<Uri>>? = null
    /**
     * Set once a permission request has been shown; from then on setSession only starts tracking
     * if activity permission was granted, so a refused request is not shown again on every session
     * update.
     */
    private var autoPermissionRequested = false
    /**
     * The grant results are ignored because startStepsIfAllowed checks the permission itself.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startStepsIfAllowed() }
    private val documentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        picker?.onReceiveValue(if (result.resultCode == RESULT_OK) result.data?.data?.let { arrayOf(it) } else null)
        picker = null
    }
    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null && pendingExport != null) {
            val exported = try {
                contentResolver.openOutputStream(uri)?.use { it.write(pendingExport!!.toByteArray()) }
                true
            } catch (_: Exception) { false }
            message(if (exported) "Backup exported." else "Backup could not be exported.")
        }
        pendingExport = null
    }
    private var pendingExport: String? = null

    private inner class Bridge {
        @JavascriptInterface fun setSession(token: String, user: String) {
            // The token must be exactly 64 lowercase hex characters and the user 3 to 30 of a-z,
            // 0-9 or underscore; anything else is ignored without a reply.
            if (!token.matches(Regex("[a-f0-9]{64}")) || !user.matches(Regex("[a-z0-9_]{3,30}"))) return
            val previous = Store.auth(this@MainActivity)?.optString("user")
            // Switching to another user stops the step service before the new session is stored,
            // so counting does not carry on under the old user.
            if (previous != null && previous != user) stopService(Intent(this@MainActivity, StepService::class.java))
            Store.setSession(this@MainActivity, token, user)
            runOnUiThread {
                if (Store.trackingEnabled(this@MainActivity) && (!autoPermissionRequested || checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)) startSteps()
            }
        }
        @JavascriptInterface fun clearSession() {
            stopService(Intent(this@MainActivity, StepService::class.java))
            Store.clearSession(this@MainActivity)
        }
        @JavascriptInterface fun startTracking() {
            runOnUiThread {
                Store.setTrackingEnabled(this@MainActivity, true)
                startSteps()
            }
        }
        @JavascriptInterface fun stopTracking() {
            Store.setTrackingEnabled(this@MainActivity, false)
            stopService(Intent(this@MainActivity, StepService::class.java))
            message("Automatic steps paused. Tap Resume to count again.")
        }
        /**
         * Returns a JSON string; records is an empty object while no session scope exists.
         */
        @JavascriptInterface fun status(): String {
            val scope = Store.scope(this@MainActivity)
            return JSONObject()
                .put("enabled", Store.trackingEnabled(this@MainActivity))
                .put("running", StepService.running)
                .put("message", StepService.message)
                .put("deviceId", Store.deviceId(this@MainActivity))
                .put("records", if (scope != null) Store.records(this@MainActivity, scope) else JSONObject())
                .toString()
        }
        @JavascriptInterface fun exportData(raw: String) {
            // Text longer than 2,000,000 characters is dropped with no message to the page.
            if (raw.length > 2_000_000) return
            runOnUiThread {
                pendingExport = raw
                exportLauncher.launch("fitness-backup.json")
            }
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        web = WebView(this)
        setContentView(web)
        // Pads the WebView by the system bar insets, using the deprecated inset getters before API
        // 30, and returns the insets unchanged.
        web.setOnApplyWindowInsetsListener { v, i -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { val b = i.getInsets(WindowInsets.Type.systemBars()); v.setPadding(b.left, b.top, b.right, b.bottom) } else @Suppress("DEPRECATION") v.setPadding(i.systemWindowInsetLeft, i.systemWindowInsetTop, i.systemWindowInsetRight, i.systemWindowInsetBottom); i }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = true
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.addJavascriptInterface(Bridge(), "FitnessNative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                // Only the app's own pages stay in the WebView; everything else opens externally.
                if (u.scheme == "https" && u.host == "fitness-app.example" && (u.path ?: "").startsWith("/fitness/") && !(u.path ?: "").endsWith(".apk")) return false
                // If no app can handle the link, a message is shown instead and the WebView stays
                // on the current page.
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) { message("This link could not be opened.") }
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Replaces the page's confirm() with a native dialog; returning true tells the WebView
            // that this code answers result, and dismissing with back counts as Cancel.
            override fun onJsConfirm(v: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("Continue") { _, _ -> result.confirm() }
                    .setNegativeButton("Cancel") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
            // A chooser still waiting is answered with null before being replaced, and only
            // openable JSON documents are offered.
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean { picker?.onReceiveValue(null); picker = cb; documentLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)); return true }
        }
        web.loadUrl("https://fitness-app.example/fitness/")
    }
    /**
     * JSONObject.quote turns the text into a quoted, escaped JavaScript string literal; nothing
     * runs once the activity is finishing.
     */
    private fun message(text: String) { runOnUiThread { if (!isFinishing) web.evaluateJavascript("window.nativeMessage(" + JSONObject.quote(text) + ")", null) } }
    private fun startSteps() {
        if (Store.auth(this) == null) return
        val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        // Without a step counter sensor the start ends here with a message, before any permission
        // is asked.
        if (sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null) return message("This phone has no step counter sensor. You can still use manual step logs.")
        val permissions = mutableListOf<String>()
        if (checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) permissions += android.Manifest.permission.ACTIVITY_RECOGNITION
        // Notification permission exists only from API 33, so older phones ask for activity
        // permission alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permissions += android.Manifest.permission.POST_NOTIFICATIONS
        if (permissions.isNotEmpty()) {
            autoPermissionRequested = true
            permissionLauncher.launch(permissions.toTypedArray())
        } else startStepsIfAllowed()
    }
    /**
     * Only activity permission blocks the start; a refused notification permission does not, and a
     * failing startForegroundService is reported as a message.
     */
    private fun startStepsIfAllowed() { if (Store.auth(this) != null && Store.trackingEnabled(this)) { if (checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) return message("Physical activity permission is required for automatic steps."); try { startForegroundService(Intent(this, StepService::class.java)); message("Step counting started. Keep your phone with you.") } catch (_: Exception) { message("Android could not start tracking. Reopen the app and try again.") } } }
    /**
     * Restarts the service on return to the app when session, tracking and activity permission are
     * already in place, without prompting for anything.
     */
    override fun onResume() { super.onResume(); if (Store.auth(this) != null && Store.trackingEnabled(this) && checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) startStepsIfAllowed() }
    @Suppress("DEPRECATION") override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }
    override fun onDestroy() { web.removeJavascriptInterface("FitnessNative"); web.destroy(); super.onDestroy() }
}
