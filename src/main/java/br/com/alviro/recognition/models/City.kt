package br.com.alviro.recognition.models

/**
 * Starts out null, so readers must handle a missing name.
 */
class City {
    var name: String? = null
}
