// Stand-in for the fitness web page: calls the FitnessNative bridge as the page does and reads the
// messages that the app sends to it.
package stubs

import android.view.ViewGroup
import android.webkit.WebView
import com.evratra.fitness.MainActivity
import org.robolectric.Shadows.shadowOf

class Page(activity: MainActivity) {
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("FitnessNative")

    fun call(method: String, vararg args: String): Any? =
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)

    /** The last text handed to window.nativeMessage. */
    val message: String? get() = shadowOf(web).lastEvaluatedJavascript?.let { org.json.JSONTokener(it.substringAfter("(").dropLast(1)).nextValue() as String }
}
