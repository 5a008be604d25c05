/*
 * Holds one state's name and initials, both null until assigned.
 */
package br.com.alviro.recognition

class State{
    var name:String? = null
    var initials:String? = null
}
