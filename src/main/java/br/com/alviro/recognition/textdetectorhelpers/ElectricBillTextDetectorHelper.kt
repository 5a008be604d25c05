/*
 * Scans an electricity bill's OCR text line by line. A line with a zip code yields CEP, state and
 * city, and the two lines above it are taken as street and name. The first line that mentions
 * "cpf" yields an 11-digit CPF or, failing that, a 14-digit CNPJ, and then stops the scan. Because
 * of that break, zip codes on later lines are never read. count tracks the current line's index
 * for the lookback.
 */
package br.com.alviro.recognition.textdetectorhelpers

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.TextDetectorHelper
import br.com.alviro.recognition.models.ImageText

class ElectricBillTextDetectorHelper : TextDetectorHelper() {

    companion object {
        const val ZIP_CODE_REGEX = "[0-9]{5}-[0-9]{3}"
        /**
         * The lookarounds require exactly 11 digits, so the first 11 digits of a 14-digit CNPJ are
         * not taken as a CPF.
         */
        const val LENGH_CPF_REGEX = "(?<![0-9])[0-9]{11}(?![0-9])"
        const val LENGH_CNPJ_REGEX = "[0-9]{14}"
    }

    override fun getDocument(madeDocument: MadeDocument, imageText: ImageText) {
        val text = imageText.text
        val phrases = text.split("\n")
        var count = 0;
        for (phrase: String in phrases) {
            val lowerPhrase: String = phrase.toLowerCase()
            if (lowerPhrase.contains("cpf")){
                // Removing punctuation turns "123.456.789-01" into "12345678901", so the
                // digit-length patterns can match.
                val cpfCnpj = phrase.replace(".","").replace("-","").replace("/","")
                val cpf = getCpfByLengh(cpfCnpj)
                if(cpf.length > 0){
                    madeDocument.addAttribute("CPF", cpf)
                }else{
                    val cnpj = getCnpjByLengh(cpfCnpj)
                    if(cnpj.length > 0) madeDocument.addAttribute("CPF_CNPJ", cnpj)
                }
                break
            }
            var zipCode = getZipCode(phrase)
            if(zipCode.length > 0){
                madeDocument.addAttribute("CEP", zipCode)
                // Street and name are read from the two lines above it, where there are such lines.
                phrases.getOrNull(count - 1)?.let { madeDocument.addAttribute("Rua", it) }
                phrases.getOrNull(count - 2)?.let { madeDocument.addAttribute("Nome", it) }
                val dividerBySpace = phrase.split(" ")
                // The state is the last space-separated token of the zip code line.
                val state = dividerBySpace[dividerBySpace.size -1]
                madeDocument.addAttribute("Estado", state)
                // The text is uppercased first, so a lowercase "cep:" prefix is removed too. For
                // example, "CEP: 01234-567 SAO PAULO - SP" becomes "SAO PAULO -", and the hyphen
                // is removed next.
                val city = phrase.toUpperCase().replace("CEP: $zipCode ", "").replace(" $state", "")
                madeDocument.addAttribute("Cidade", city.replace("-", ""))
            }
            count++
        }
    }

    private fun getCpfByLengh(fullText: String): String {
        val regex = Regex(LENGH_CPF_REGEX)
        return executeRegex(regex, fullText)
    }

    private fun getCnpjByLengh(fullText: String): String {
        val regex = Regex(LENGH_CNPJ_REGEX)
        return executeRegex(regex, fullText)
    }

    private fun getZipCode(fullText: String): String {
        val regex = Regex(ZIP_CODE_REGEX)
        return executeRegex(regex, fullText)
    }

    /**
     * This returns the first match or "" when there is none, which callers check with length > 0.
     */
    private fun executeRegex(regex: Regex, fullText: String): String {
        val result = regex.find(fullText)
        if (result != null) {
            return result.value
        }
        return ""
    }
}
