/*
 * Wraps a list of State entries, empty by default.
 */
package br.com.alviro.recognition

class States{
    var states: List<State> = listOf()
}
