/*
 * Recognized text of an image: the full text and its pages.
 */
package br.com.alviro.recognition.models

class ImageText {
    var text: String = ""
    var pages: List<Page> = listOf()
}
