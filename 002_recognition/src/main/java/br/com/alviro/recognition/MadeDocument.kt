package br.com.alviro.recognition

class MadeDocument {
    var attributes: MutableList<Attribute> = mutableListOf()

    /**
     * Appends even when the key already exists, so duplicate keys are kept in insertion order.
     */
    fun addAttribute(key: String, value: String) {
        attributes.add(Attribute(key, value))
    }
}
