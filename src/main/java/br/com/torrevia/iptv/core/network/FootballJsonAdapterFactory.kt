package br.com.torrevia.iptv.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

class FootballJsonAdapterFactory : JsonAdapter.Factory {

    override fun create(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {
        val rawType = Types.getRawType(type)
        // Only classes in this package whose simple name starts with Football are wrapped; every
        // other type falls through to Moshi's remaining factories.
        val isFootballDto = rawType.`package`?.name == "br.com.torrevia.iptv.core.network" &&
            rawType.simpleName.startsWith("Football")

        if (!isFootballDto || annotations.isNotEmpty()) return null

        // nextAdapter skips this factory, so the wrapper delegates to it instead of finding itself
        // again.
        val adapter = moshi.nextAdapter<Any?>(this, type, annotations)
        return object : JsonAdapter<Any?>() {
            // A null JSON value is decoded as an empty object so the DTO defaults apply.
            override fun fromJson(reader: JsonReader): Any? =
                adapter.fromJsonValue(clean(reader.readJsonValue()) ?: emptyMap<String, Any?>())

            // Serialization passes straight through; nulls are only stripped when reading.
            override fun toJson(writer: JsonWriter, value: Any?) = adapter.toJson(writer, value)
        }
    }

    // Recursively drops null map values and null list elements, so missing fields fall back to defaults.
    private fun clean(value: Any?): Any? = when (value) {
        is Map<*, *> -> value
            .filterValues { it != null }
            .mapKeys { it.key.toString() }
            .mapValues { clean(it.value) }
        is List<*> -> value.filterNotNull().map(::clean)
        else -> value
    }
}
