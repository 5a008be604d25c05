/*
 * Pulls a CPF or CNPJ, a customer name and address fields out of recognized bill text, reading it
 * line by line and adding each value to the given MadeDocument as a named attribute. The regex
 * helpers return the first match or an empty string, and an empty result means "not found".
 */
package br.com.alviro.recognition.textdetectorhelpers

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.TextDetectorHelper
import br.com.alviro.recognition.models.ImageText

class NetBillTextDetectorHelper : TextDetectorHelper() {
    override fun getDocument(madeDocument: MadeDocument, imageText: ImageText) {
        val items = imageText.text.split("\n")

        var count = 0
        // count tracks the index of item, so items[count - 1] and items[count - 3] reach earlier
        // lines; getOrNull gives null for the negative indexes near the top of the text.
        items.forEach { item ->
            if (item.contains("BOLETO BANCÁRIO")) {
                // Removing separators turns a formatted number such as 123.456.789-09 into
                // 12345678909, so the digit-run regexes can match it.
                val values = item.replace(".", "").replace("-", "").replace("/", "").replace("BOLETO BANCÁRIO", "")
                val cpf = getCpfByLengh(values)
                if (cpf.length > 0) {
                    madeDocument.addAttribute("CPF", cpf)
                } else {
                    val cnpj = getCnpjByLengh(values)
                    if (cnpj.length > 0) {
                        madeDocument.addAttribute("CPF_CNPJ", cnpj)
                    }
                }
                // forEach is inline, so this returns from getDocument itself, and no line after
                // the first "BOLETO BANCÁRIO" line is read.
                return
            } else if (item.contains("Código NET")) {
                // The name line still falls through to the zip code check below.
                madeDocument.addAttribute("Nome", item.replace("Código NET", ""))
            }

            val zipCode = getZipCode(item)
            if (zipCode.length > 0) {
                madeDocument.addAttribute("CEP", zipCode)
                // The neighborhood and the street are on the lines above the zip code
                items.getOrNull(count - 1)?.let { madeDocument.addAttribute("Bairro", it) }
                items.getOrNull(count - 3)?.let { madeDocument.addAttribute("Rua", it) }

                //Cidade Estado
                val divider =  item.split(" ")
                // The state is the last space-separated token of the zip code line.
                var state = divider[divider.size - 1]
                madeDocument.addAttribute("Estado", state)
                // For "01310-100 SAO PAULO SP" the state is "SP", and removing "01310-100 " and "
                // SP" leaves the city "SAO PAULO".
                val truncated = item.toUpperCase().replace(zipCode + " ", "").replace(" " + state, "")
                madeDocument.addAttribute("Cidade", truncated.replace("-", ""))
            }
            count++
        }
    }

    private fun getCpfByLengh(fullText: String): String {
        // The lookarounds reject 11 digits inside a longer run, so a 14-digit CNPJ is not taken as
        // a CPF.
        val regex = Regex("(?<![0-9])[0-9]{11}(?![0-9])")
        return executeRegex(regex, fullText)
    }

    private fun getCnpjByLengh(fullText: String): String {
        // With no lookarounds, this takes the first 14 digits of any longer digit run.
        val regex = Regex("[0-9]{14}")
        return executeRegex(regex, fullText)
    }

    private fun getZipCode(fullText: String): String {
        val regex = Regex("[0-9]{5}-[0-9]{3}")
        return executeRegex(regex, fullText)
    }

    private fun executeRegex(regex: Regex, fullText: String): String {
        val matches = regex.find(fullText)
        matches?.let {
            return it.value
        }
        return ""
    }
}
