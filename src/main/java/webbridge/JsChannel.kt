/*
 * Builds JavaScript calls on a named page object and runs them in the activity, so native code can
 * answer page requests by id.
 */
package webbridge

import com.ixnomex.dipitous.MainActivity
import org.json.JSONObject

/**
 * The one page channel: answers a page request by running `window.<objectName>.<method>(id, result)`
 * as JavaScript in the activity's WebView.
 */
class JsChannel(val activity: MainActivity, private val objectName: String) {
    fun send(method: String, id: Int, result: JSONObject) {
        // The window guard makes the call a no-op when the page lacks the object. The result is
        // inserted as its JSON text, which is a valid object literal.
        activity.runJavaScript("window.$objectName && window.$objectName.$method($id, $result);")
    }

    fun fail(reason: String, id: Int) {
        // quote turns the reason into a string literal, so reason denied with id 2 gives fail(2,
        // "denied").
        activity.runJavaScript("window.$objectName && window.$objectName.fail($id, ${JSONObject.quote(reason)});")
    }
}
