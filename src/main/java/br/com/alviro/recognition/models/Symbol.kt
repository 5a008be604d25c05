/*
 * One recognized symbol, the smallest unit a Word is built from.
 */
package br.com.alviro.recognition.models

class Symbol {
    var text: String = ""
}
