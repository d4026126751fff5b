/*
 * Each onResult resolves the call with a new JSON object whose result key holds the given value.
 */
package consentcallbacks

import com.getcapacitor.PluginCall
import org.json.JSONObject

// Answers the consent call with the result the consent check gives.
class ConsentCallback(val call: PluginCall) {
    fun onResult(result: Any?) = call.resolve(JSONObject().put("result", result))
}
