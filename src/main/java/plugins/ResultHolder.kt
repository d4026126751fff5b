/*
 * Turns the bundled plugin list into loaded classes: the asset is read as text, parsed as a JSON
 * array, and each classpath resolved with Class.forName. Any read, parse or lookup failure becomes
 * k0_2 with its cause, so one bad entry stops the whole load.
 */
package plugins

import android.content.res.AssetManager
import com.getcapacitor.k0_2
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

// Reads the plugin list, assets/capacitor.plugins.json: [{"pkg": ..., "classpath": ...}, ...].
class ResultHolder(val kind: Int, private val assets: AssetManager) {

    fun loadPluginClasses(): List<Class<*>> {
        val entries = try {
            JSONArray(assets.open("capacitor.plugins.json").bufferedReader().use { it.readText() })
        } catch (e: IOException) {
            throw k0_2("Could not read the plugin list", e)
        } catch (e: JSONException) {
            throw k0_2("Could not parse the plugin list", e)
        }
        // Classes keep the list's order; an empty array gives an empty list.
        return (0 until entries.length()).map {
            val classPath = entries.getJSONObject(it).getString("classpath")
            try {
                Class.forName(classPath)
            } catch (e: ClassNotFoundException) {
                throw k0_2("Could not find class by class path: $classPath", e)
            }
        }
    }
}
