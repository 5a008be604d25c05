/*
 * Pulls driver-license fields out of recognized image text and adds them to a made document under
 * fixed attribute names. getDocument runs plain regex searches over the full text for the CPF, the
 * birth date and an 11-digit number. It then runs two heuristic name searches that combine the
 * page, block and paragraph structure with the text split into lines. Each name search tries
 * fallbacks in a fixed order, moving on only while the result is still null, then strips special
 * characters and case-formats what it found.
 */
package br.com.alviro.recognition

import br.com.alviro.recognition.models.ImageText
import br.com.alviro.recognition.models.Block

class DriverLicenseTextDetectorHelper : TextDetectorHelper() {

    companion object {
        /**
         * It has no anchors, so it takes the first run of 11 digits, even inside a longer run: in
         * "123456789012" it matches "12345678901".
         */
        const val DOCUMENT_NUMBER_REGEX = "([0-9]{11})"
        const val BRAZILIAN_DOCUMENT_NUMBER_REGEX = "([0-9]{3}[.][0-9]{3}[.][0-9]{3}[-][0-9]{2})"
        const val BIRTH_DATE_REGEX = "([0-9]{2}[/][0-9]{2}[/][0-9]{4})"
        const val NAME_UPPER_CASE_REGEX = "NOME"
        const val IDENTITY_DOCUMENT_LABEL_REGEX = "DOC.*?IDENTIDADE.*?[O,Ó]RG.*?EMISSOR.*?UF"
        /**
         * Everything after HABILITA is optional, so HABILITAÇÃO, HABILITACAO and a bare HABILITA
         * all match.
         */
        const val LICENSE_LABEL_REGEX = "HABILITA[Ç,C]?[A,Ã]?O?"
        const val FILIATION_LABEL_REGEX = "FILIA[Ç,C][Ã,A]O"
        const val PERMISSION_LABEL_REGEX = "PERMISS.?O"
        const val ACC_LABEL_REGEX = "ACC"
        const val LICENSE_TYPE_LABEL_REGEX = "CAT.? ?HAB.?"
        const val HYPHEN_LABEL_REGEX = " *- *"
    }

    override fun getDocument(madeDocument: MadeDocument, imageText: ImageText) {
        val fullText = imageText.text
        bindBrazilianDocumentNumber(madeDocument, fullText)
        bindBirthDate(madeDocument, fullText)
        bindDocumentNumber(madeDocument, fullText)
        bindName(imageText, madeDocument)
        bindMotherName(imageText, madeDocument)
    }

    private fun bindDocumentNumber(madeDocument: MadeDocument, fullText: String) {
        val docNumberResult = DOCUMENT_NUMBER_REGEX.toRegex().find(fullText)
        docNumberResult?.let {
            madeDocument.addAttribute("Numero de identificacao CNH", it.value)
        }
    }

    private fun bindBirthDate(madeDocument: MadeDocument, fullText: String) {
        // find returns the first date-shaped text, so when the card shows several dates, only the
        // first one in the text is kept.
        val birthdayResult = BIRTH_DATE_REGEX.toRegex().find(fullText)
        birthdayResult?.let {
            madeDocument.addAttribute("Data de aniversario", it.value)
        }
    }

    private fun bindBrazilianDocumentNumber(madeDocument: MadeDocument, fullText: String) {
        val brazilianIdDocument = BRAZILIAN_DOCUMENT_NUMBER_REGEX.toRegex().find(fullText)
        brazilianIdDocument?.let {
            madeDocument.addAttribute("CPF", it.value)
        }
    }

    private fun bindName(imageText: ImageText, madeDocument: MadeDocument) {
        var name: String? = null

        val fullText = imageText.text
        val pages = imageText.pages
        val textLines = fullText.split("\n")

        // If the callback runs for more than one paragraph, each later non-blank text after the
        // label replaces the earlier one.
        getParagraphByRegex(pages, NAME_UPPER_CASE_REGEX) { paragraphIteration ->
            val nameParagraphText = paragraphIteration.paragraphText
            val possibleName: String? = getTextAfterLabel(
                nameParagraphText,
                NAME_UPPER_CASE_REGEX
            )
            possibleName?.apply {
                if (isNotBlank()) name = this
            }
        }

        if (name == null)
            name = getNameAfterLabelByFullText(textLines, NAME_UPPER_CASE_REGEX)

        if (name == null) {
            // Searching the reversed list, after dropping lines of five characters or fewer, makes
            // the lines that come before the identity label in reading order come after it.
            val textLinesReversed = textLines.reversed().filter { it.length > 5 }
            name = getNameAfterLabelByFullText(textLinesReversed, IDENTITY_DOCUMENT_LABEL_REGEX)
        }

        if (name == null)
            getParagraphByRegex(pages.reversed(), IDENTITY_DOCUMENT_LABEL_REGEX)
            { paragraphIteration ->
                val previousParagraph = getPreviousParagraph(paragraphIteration)
                previousParagraph?.let {
                    val paragraph = getParagraphText(it)
                    name = getTextAfterLabel(paragraph, LICENSE_LABEL_REGEX)
                }
            }

        if (name == null) {
            val filteredTextLines = ArrayList(textLines)
            // Each removal shifts the following lines one position back
            var removedCount = 0
            textLines.forEachIndexed { index, s ->
                val nameRegex = NAME_UPPER_CASE_REGEX.toRegex()
                val containsName = nameRegex.containsMatchIn(s)
                if (containsName) {
                    filteredTextLines.removeAt(index - removedCount)
                    removedCount++
                }
            }

            name = getNameAfterLabelByFullText(filteredTextLines, LICENSE_LABEL_REGEX)
        }

        name = removeSpecialCharacters(name)

        val nameCaseFormatted = getNameCaseFormatted(name)
        nameCaseFormatted?.apply {
            madeDocument.addAttribute("Nome", this.trim())
        }
    }

    private fun bindMotherName(imageText: ImageText, madeDocument: MadeDocument) {
        var motherName: String? = null
        // Only the first page is read. An empty page list throws here, and the Single from
        // TextDetectorHelpersManager turns that into an error.
        val page = imageText.pages[0]

        val blocksRemoved: MutableList<Block> = mutableListOf()

        // The same blocksRemoved list goes to both filters, so the block filter must run before
        // the line filter.
        val blocksFiltered = removeBlocksForMotherName(page, blocksRemoved)

        val linesFiltered = removeLinesForMotherName(imageText.text, blocksRemoved)

        var indexFiliation = 0
        var indexPermission = 0

        // When a label appears on several lines, the last one wins, and a label that never appears
        // leaves its index at 0.
        linesFiltered.forEachIndexed { index, s ->
            if (FILIATION_LABEL_REGEX.toRegex().containsMatchIn(s)) {
                indexFiliation = index
            }
            if (PERMISSION_LABEL_REGEX.toRegex().containsMatchIn(s)) {
                indexPermission = index
            }

        }

        when (indexPermission - indexFiliation - 1) {
            4 -> motherName =
                linesFiltered[indexPermission - 2] + " " + linesFiltered[indexPermission - 1]
            2 -> motherName = linesFiltered[indexPermission - 1]
            3 -> {
                val paragraph1 = linesFiltered[indexFiliation + 1]
                val paragraph2 = linesFiltered[indexFiliation + 2]
                val paragraph3 = linesFiltered[indexFiliation + 3]
                motherName = when {
                    paragraph2.length < paragraph3.length -> paragraph3
                    paragraph2.length <= paragraph1.length && paragraph2.length <= paragraph3.length -> null
                    else -> "$paragraph2 $paragraph3"
                }
            }
        }

        if (motherName == null) {
            // Fallback: the permission label and hyphens are stripped from its paragraph, and if
            // nothing is left, the preceding paragraph is used whole.
            getParagraphByBlocksRegex(blocksFiltered, PERMISSION_LABEL_REGEX) { paragraphIteration ->
                val paragraph = paragraphIteration.paragraphText
                motherName = paragraph.replace(PERMISSION_LABEL_REGEX.toRegex(), "")
                    .replace(HYPHEN_LABEL_REGEX.toRegex(), "")

                if (motherName.isNullOrBlank()) {
                    val previousParagraph = getPreviousParagraph(paragraphIteration)
                    previousParagraph?.let {
                        motherName = getParagraphText(it)
                    }
                }
            }
        }

        // Label words can survive in text taken by either path, so they are removed before
        // cleanup.
        for (pattern in listOf(PERMISSION_LABEL_REGEX, ACC_LABEL_REGEX, LICENSE_TYPE_LABEL_REGEX)) {
            motherName = motherName?.replace(pattern.toRegex(), "")
        }

        motherName = removeSpecialCharacters(motherName)

        val motherNameFormatted = getNameCaseFormatted(motherName)
        motherNameFormatted?.apply {
            madeDocument.addAttribute("Nome da mae", this.trim())
        }
    }
}
