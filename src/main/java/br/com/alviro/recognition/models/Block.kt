/*
 * A detected text block: its bounding box and its paragraphs.
 */
package br.com.alviro.recognition.models

class Block {
    var boundingBox: BoundingBox = BoundingBox()
    var paragraphs: List<Paragraph> = listOf()
}
