/*
 * Reads one category object, keeping only category_id and category_name, and appends it keyed as
 * type:id (e.g. live:5) with the current list size as its position. A blank id drops the entry,
 * and a blank name becomes Outros.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CategoryEntity

import com.squareup.moshi.JsonReader

suspend fun readCategory(reader: JsonReader, out: MutableList<CategoryEntity>, type: String) {
        reader.beginObject()
        var id = ""
        var name = ""
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "category_id" -> id = reader.scalarString()
                "category_name" -> name = reader.scalarString()
                else -> reader.skipValueIterative()
            }
        }
        reader.endObject()
        if (id.isNotBlank()) out += CategoryEntity("$type:$id", id, type, name.ifBlank { "Outros" }, out.size)
    }
