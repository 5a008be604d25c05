/*
 * A word as the list of symbols that make it up.
 */
package br.com.alviro.recognition.models

class Word {
    var symbols: List<Symbol> = listOf()
}
