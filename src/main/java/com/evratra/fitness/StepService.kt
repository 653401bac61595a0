/*
 * A foreground service that counts steps in the background. Sensor events are registered only once
 * across repeated starts, guarded by the shared running flag that onDestroy clears. Each event
 * writes today's updated count to Store as a pending record and then starts a background CloudSync
 * run, whose result becomes the shared message.
 */
package com.evratra.fitness

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.time.LocalDate
import kotlin.concurrent.thread
import org.json.JSONObject

/** Adds each rise of the step counter (a total since boot) to the signed-in user's day. */
class StepService : Service(), SensorEventListener {
    /**
     * Both fields are shared by every instance and by the sync threads; message is written off the
     * main thread.
     */
    companion object {
        @Volatile var running = false
        @Volatile var message = ""
    }
    /**
     * Holds the previous sensor total, or -1 before the first event of this instance, so that
     * first reading only sets the baseline.
     */
    private var last = -1L

    override fun onBind(intent: Intent?) = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel("steps", "Step counting", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "steps").setSmallIcon(android.R.drawable.ic_menu_directions).setContentTitle("Counting your steps").setOngoing(true).build())
        if (Store.auth(this) == null) { stopSelf(); return START_NOT_STICKY }
        if (!running) {
            val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL)
            running = true
            message = "Counting steps."
        }
        return START_STICKY
    }
    override fun onSensorChanged(event: SensorEvent) {
        val total = event.values[0].toLong()
        // Example: totals 1100 then 10 give -1090, which is skipped while 10 becomes the baseline;
        // a later 30 adds 20.
        val rise = if (last < 0) 0 else total - last
        last = total
        if (rise <= 0) return
        // If the user signed out after the service started, the service stops instead of writing.
        val scope = Store.scope(this) ?: return stopSelf()
        val day = LocalDate.now().toString()
        val steps = Store.records(this, scope).optJSONObject(day)?.optLong("steps") ?: 0
        Store.putRecord(this, scope, day, JSONObject().put("day", day).put("steps", steps + rise).put("updatedAt", System.currentTimeMillis()).put("pending", true))
        // Each counted event starts its own sync thread, and whichever thread finishes last sets
        // message.
        thread { message = CloudSync.sync(applicationContext) }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onDestroy() {
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        running = false
        super.onDestroy()
    }
}
