package app.sync

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.solrinia.sdk.models.DeltaResponse
import java.lang.reflect.Type

/**
 * Gson deserializer for DeltaResponse that logs the shape of the incoming JSON
 * and then delegates to a plain Gson instance
 */
class DeltaResponseDeserializer(private val gson: Gson) : JsonDeserializer<DeltaResponse> {
    /**
     * Delegates to the injected Gson, not to context. That Gson must not register this
     * deserializer, or the call would recurse endlessly.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DeltaResponse {
        // DEBUG: Log what we're getting
        android.util.Log.d("SolriniaSDK", "🔍 Deserializing DeltaResponse - json type: ${json.javaClass.simpleName}")
        if (json.isJsonObject) {
            android.util.Log.d("SolriniaSDK", "✅ JSON is object - keys: ${json.asJsonObject.keySet()}")
        } else {
            // The value is cut to 200 characters so one bad payload cannot flood the log.
            android.util.Log.e("SolriniaSDK", "❌ JSON is NOT object - it's: ${json.javaClass.simpleName}, value: ${json.toString().take(200)}")
        }
        
        // Delegate to the plain Gson instance
        return gson.fromJson(json, DeltaResponse::class.java)
    }
}
