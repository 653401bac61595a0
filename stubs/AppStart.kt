// The app's start, not a test: the real app in Robolectric; this plays the page, the user, Android
// and the step counter. Run: mvn test -Dtest=AppStart -Dstart="USER TOKEN READING..."
package stubs

import android.Manifest.permission.*
import android.hardware.*
import com.evratra.fitness.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val args = System.getProperty("start").split(" ")
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        FitnessApi.start()
        FitnessApi.signIn(args[0], args[1])
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS)
        val page = Page(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("page: " + shadowOf(page.web).lastLoadedUrl)
        page.call("setSession", args[1], args[0])
        println("message: " + page.message)
        page.call("startTracking")
        println("message: " + page.message)
        Robolectric.buildService(StepService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        for (total in args.drop(2)) {
            // Every event here carries timestamp 1, unlike a real Android step counter, whose
            // events carry nanosecond timestamps that grow from one event to the next.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total.toFloat())).setTimestamp(1).build())
            Thread.sleep(300)
        }
        println("status: " + page.call("status"))
        println("stand-in: " + FitnessApi.records)
    }
}
