/*
 * Integer position of one bounding box vertex, both coordinates zero by default.
 */
package br.com.alviro.recognition.models

class Vertex {
    var x: Int = 0
    var y: Int = 0
}
