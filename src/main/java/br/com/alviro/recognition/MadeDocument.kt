/*
 * Holds a recognized document read from JSON by Moshi (type, name and a map of named values read
 * via getAttributeValue), plus an attribute list filled locally through addAttribute.
 */
package br.com.alviro.recognition

import android.support.annotation.Keep

import com.squareup.moshi.Json

@Keep
class MadeDocument {

    @Keep
    @field:Json(name = "documentType")
    var type: Int? = null

    @Keep
    @Json(name = "documentName")
    var documentName: String? = null

    @Keep
    @Json(name = "itens")
    var itens: Map<String, String> = emptyMap()

    @Keep
    fun getAttributeValue(name: String): String? {
        return itens[name]
    }

    var attributes: MutableList<Attribute> = mutableListOf()

    fun addAttribute(key: String, value: String) {
        attributes.add(Attribute(key, value))
    }
}
