/*
 * A paragraph as a list of words, empty by default.
 */
package br.com.alviro.recognition.models

class Paragraph {
    var words: List<Word> = listOf()
}
