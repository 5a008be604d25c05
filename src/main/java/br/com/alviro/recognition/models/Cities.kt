/*
 * Holds a list of City entries, empty until it is filled.
 */
package br.com.alviro.recognition.models

class Cities {
    var cities: List<City> = listOf()
}
