/*
 * One page of recognized text, split into blocks, empty by default.
 */
package br.com.alviro.recognition.models

class Page {
    var blocks: List<Block> = listOf()
}
