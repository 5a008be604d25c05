/*
 * Pulls zip code, state, city, neighborhood, street and client name from the OCR text of a water
 * bill into a MadeDocument. getDocument binds the first zip code in the whole text, then for each
 * line holding a zip code strips the zip, then the state initials, then a city name, binding each
 * as found, and binds what is left after removeSpecialCharacters, when not null, as the
 * neighborhood. State and city lists come from JSON assets read through the context. Street and
 * client name are bound last, from the "End.:" and "Cliente:" lines.
 */
package br.com.alviro.recognition.textdetectorhelpers

import android.content.Context
import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.State
import br.com.alviro.recognition.States
import br.com.alviro.recognition.TextDetectorHelper
import br.com.alviro.recognition.models.Cities
import br.com.alviro.recognition.models.City
import br.com.alviro.recognition.models.ImageText
import com.google.gson.Gson

class WaterBillTextDetectorHelper(private val context: Context) : TextDetectorHelper() {

    companion object {
        /**
         * Group 2 is the bare zip code, with or without a "CEP:" prefix.
         */
        const val ZIP_CODE_REGEX = "(CEP)?:? ?([0-9]{5}-[0-9]{3})"
        /**
         * Group 1 holds the street text after "End.:", with an optional space skipped.
         */
        const val ADDRESS_REGEX = "End.: ?(.*)"
        const val CLIENT_REGEX = "Cliente: ?(.*)"
        /**
         * The ".*" runs to the end of the line, so everything from "Código" onward is matched.
         */
        const val CLIENT_CODE_REGEX = "Código .*"
    }

    override fun getDocument(madeDocument: MadeDocument, imageText: ImageText) {
        val text = imageText.text
        // Only the first zip code in the whole text is bound as CEP.
        bindZipCode(text, madeDocument)
        text.split("\n").forEach { line ->
            ZIP_CODE_REGEX.toRegex().apply {
                if (containsMatchIn(line)) {
                    line.run {
                        // this@apply is the zip code regex, so the same pattern that matched the
                        // line also picks the text to remove.
                        removeZip(this@apply, this)
                    }.run {
                        // The states and cities assets are read and parsed again for every
                        // matching line.
                        removeAndBindState(madeDocument, this)
                    }.run {
                        removeAndBindCity(madeDocument, this)
                    }.run {
                        removeSpecialCharacters(this)
                    }?.run {
                        madeDocument.addAttribute("Bairro", this.trim())
                    }
                }
            }
        }
        bindAddress(text, madeDocument)
        bindClient(text, madeDocument)
    }

    private fun bindClient(textAnnotation: String, document: MadeDocument) {
        textAnnotation.split("\n").forEach { line ->
            CLIENT_REGEX.toRegex().apply {
                if (containsMatchIn(line)) {
                    // The "Código ..." part is cut before the name is read. A client line without
                    // it binds no name.
                    CLIENT_CODE_REGEX.toRegex().find(line)?.run {
                        line.removeRange(this.range)
                    }?.run {
                        // For "Cliente: ANA Código 9" the code cut leaves "Cliente: ANA ", group 1
                        // is "ANA " and "ANA" is bound after trimming.
                        this@apply.find(this)?.groupValues?.get(1)?.run {
                            document.addAttribute("Nome", this.trim())
                        }
                    }
                }
            }
        }
    }

    private fun bindAddress(textAnnotation: String, document: MadeDocument) {
        // Only the first "End.:" occurrence counts. ".*" stops at the line break.
        ADDRESS_REGEX.toRegex().find(textAnnotation)?.groupValues?.let {
            it[it.size - 1].run {
                document.addAttribute("Rua", this)
            }
        }
    }

    /**
     * Removes only the first zip match and returns the line unchanged when there is none.
     */
    private fun removeZip(regex: Regex, line: String) : String {
        return line.run {
            regex.find(this)?.run {
                line.removeRange(this.range)
            } ?: line
        }
    }

    private fun removeAndBindState(document: MadeDocument, line: String) : String {
        getStates().forEach { state ->
            state.initials?.let { initials ->
                Regex(initials).apply {
                    find(line)?.run {
                        document.addAttribute("Estado", value)
                        // Returns from the method, so the first listed state whose initials occur
                        // anywhere in the line wins. Only that occurrence is removed.
                        return line.removeRange(range)
                    }
                }
            }
        }
        return line
    }

    /**
     * The first city in asset order whose name occurs in the line is bound and that one occurrence
     * is removed, so the neighborhood text no longer holds it.
     */
    private fun removeAndBindCity(document: MadeDocument, line: String) : String {
        getCities().forEach { city ->
            city.name?.let { name ->
                Regex(name).apply {
                    find(line)?.run {
                        document.addAttribute("Cidade", this.value)
                        return line.removeRange(range)
                    }
                }
            }
        }
        return line
    }

    private fun bindZipCode(textAnnotation: String, document: MadeDocument) {
        ZIP_CODE_REGEX.toRegex().find(textAnnotation)?.groupValues?.let {
            // groupValues keeps a slot for the optional "CEP" group even when it is empty, so for
            // "CEP: 12345-678" the list is the whole match, "CEP" and "12345-678", and the last
            // entry is always the bare zip.
            it[it.size - 1].run {
                document.addAttribute("CEP", this)
            }
        }
    }

    private fun getStates() : List<State> {
        // The asset is read whole and the reader closed by use before Gson parses it.
        return context.assets.open("brazil_states.json").bufferedReader().use { it.readText() }.let {
            Gson().fromJson(it, States::class.java).states
        }
    }

    private fun getCities() : List<City> {
        return context.assets.open("brazil_cities.json").bufferedReader().use { it.readText() }.let {
            Gson().fromJson(it, Cities::class.java).cities
        }
    }
}
