/*
 * Outline of a block as a list of vertices, empty by default.
 */
package br.com.alviro.recognition.models

class BoundingBox {
    var vertices: List<Vertex> = listOf()
}
