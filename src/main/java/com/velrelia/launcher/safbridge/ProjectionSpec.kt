package com.velrelia.launcher.safbridge

import org.json.JSONObject

/**
 * Which parts of a JSON document to keep. In the call's `projection` object a field set to `true`
 * is kept whole, and a field set to an object keeps only the fields that object names.
 */
sealed class ProjectionSpec {
    object KeepAll : ProjectionSpec()

    class Fields(val fields: Map<String, ProjectionSpec>) : ProjectionSpec()

    companion object {
        fun fromJsonObject(json: JSONObject): Fields {
            val fields = LinkedHashMap<String, ProjectionSpec>()
            for (key in json.keys()) {
                fields[key] = when (val value = json.get(key)) {
                    true -> KeepAll
                    is JSONObject -> fromJsonObject(value)
                    else -> throw IllegalArgumentException("Invalid projection specification")
                }
            }
            return Fields(fields)
        }
    }
}
