/*
 * Runs StepService against a shadow step counter and checks that a sequence of totals becomes one
 * day's count for the signed-in user.
 */
package com.evratra.fitness

import android.hardware.*
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class StepServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))

    @Test fun countSteps() {
        // With no session stored, the service stops itself right after starting.
        assertTrue(shadowOf(Robolectric.buildService(StepService::class.java).create().startCommand(0, 1).get()).isStoppedBySelf)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        Store.setSession(app, "ab".repeat(32), "alice")
        val service = Robolectric.buildService(StepService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(StepService.running)
        // The drop to 10 is a reboot.
        for (total in listOf(1000f, 1040f, 1100f, 10f, 30f)) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).setTimestamp(1).build())
        val today = LocalDate.now().toString()
        // updatedAt is wall-clock time, so it is removed before comparing.
        val record = Store.records(app, Store.scopeFor("alice")).getJSONObject(today).apply { remove("updatedAt") }
        assertEquals("""{"day":"$today","steps":120,"pending":true}""", record.toString())
        service.destroy()
        assertFalse(StepService.running)
        // Destroying the service unregisters the listener and clears the shared running flag.
        assertFalse(sensors.hasListener(service.get()))
    }
}
