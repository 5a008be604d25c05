/*
 * Pulls driver license fields out of OCR output and adds each one to the MadeDocument as a named
 * attribute, but only when that field is found. These fields are CPF, birth date, an 11-digit
 * number, the holder's name and the mother's name. The numeric fields and the date come from the
 * first regex match in the full text. The two names go through fallback chains that mix plain text
 * lines with the page, block and paragraph structure. The inherited TextDetectorHelper helpers
 * walk that structure and remove the labels.
 */
package br.com.alviro.recognition.textdetectorhelpers

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.TextDetectorHelper
import br.com.alviro.recognition.models.Block
import br.com.alviro.recognition.models.ImageText

class DriverLicenseTextDetectorHelper : TextDetectorHelper() {

    companion object {
        /**
         * This has no digit boundaries, so it matches the first 11 digits of any longer digit run.
         * A dotted CPF like 123.456.789-01 never matches because dots break the run.
         */
        const val DOCUMENT_NUMBER_REGEX = "([0-9]{11})"
        const val BRAZILIAN_DOCUMENT_NUMBER_REGEX = "([0-9]{3}[.][0-9]{3}[.][0-9]{3}[-][0-9]{2})"
        const val BIRTH_DATE_REGEX = "([0-9]{2}[/][0-9]{2}[/][0-9]{4})"
        const val NAME_UPPER_CASE_REGEX = "NOME"
        /**
         * Lazy gaps between the words let OCR noise sit between parts of the identity-document
         * label.
         */
        const val IDENTITY_DOCUMENT_LABEL_REGEX = "DOC.*?IDENTIDADE.*?[O,Ó]RG.*?EMISSOR.*?UF"
        /**
         * Each accented letter is optional, so a bare "HABILITA" also counts as the label.
         */
        const val LICENSE_LABEL_REGEX = "HABILITA[Ç,C]?[A,Ã]?O?"
        const val FILIATION_LABEL_REGEX = "FILIA[Ç,C][Ã,A]O"
        const val PERMISSION_LABEL_REGEX = "PERMISS.?O"
        const val ACC_LABEL_REGEX = "ACC"
        /**
         * Accepts variants such as "CAT HAB", "CAT. HAB." and "CATHAB".
         */
        const val LICENSE_TYPE_LABEL_REGEX = "CAT.? ?HAB.?"
        const val HYPHEN_LABEL_REGEX = " *- *"
    }

    override fun getDocument(madeDocument: MadeDocument, imageText: ImageText) {
        val text = imageText.text
        bindBrazilianDocumentNumber(madeDocument, text)
        bindBirthDate(madeDocument, text)
        bindDocumentNumber(madeDocument, text)
        bindName(imageText, madeDocument)
        bindMotherName(imageText, madeDocument)
    }

    private fun bindDocumentNumber(madeDocument: MadeDocument, fullText: String) {
        val documentNumber = Regex(DOCUMENT_NUMBER_REGEX)
        val result = documentNumber.find(fullText)
        if (result != null) {
            madeDocument.addAttribute("Numero de identificacao CNH", result.value)
        }
    }

    private fun bindBirthDate(madeDocument: MadeDocument, fullText: String) {
        val birthDateRegex = Regex(BIRTH_DATE_REGEX)
        val result = birthDateRegex.find(fullText)
        if (result != null) {
            madeDocument.addAttribute("Data de aniversario", result.value)
        }
    }

    private fun bindBrazilianDocumentNumber(madeDocument: MadeDocument, fullText: String) {
        val brazilianDocumentNumberRegex = Regex(BRAZILIAN_DOCUMENT_NUMBER_REGEX)
        val result = brazilianDocumentNumberRegex.find(fullText)
        if (result != null) {
            madeDocument.addAttribute("CPF", result.value)
        }
    }

    private fun bindName(imageText: ImageText, madeDocument: MadeDocument) {
        val fullText = imageText.text
        val pages = imageText.pages
        val lines = fullText.split("\n")
        var name: String? = null
        // The callback overwrites name, so if it runs for several paragraphs, the last non-blank
        // text after "NOME" wins.
        getParagraphByRegex(pages, NAME_UPPER_CASE_REGEX) {
            paragraphIteration ->
            val possibleName = getTextAfterLabel(paragraphIteration.paragraphText, "NOME")
            if (possibleName != null && !possibleName.isBlank())
                name = possibleName
        }
        if (name == null) name = getNameAfterLabelByFullText(lines, NAME_UPPER_CASE_REGEX)
        if (name == null) {
            // Only lines longer than 5 characters are kept, and the search starts from the bottom
            // of the text.
            val usefulLines = lines.filter { it.length > 5 }.reversed()
            name = getNameAfterLabelByFullText(usefulLines, IDENTITY_DOCUMENT_LABEL_REGEX)
        }
        if (name == null) {
            // This takes the paragraph just before the identity-document label and strips the
            // license label from it.
            getParagraphByRegex(pages.reversed(), IDENTITY_DOCUMENT_LABEL_REGEX) {
                val paragraph = getPreviousParagraph(it)
                if (paragraph != null)
                    name = getTextAfterLabel(getParagraphText(paragraph), LICENSE_LABEL_REGEX)
            }
        }
        // As a last resort, this drops every line containing "NOME" and reads the name after the
        // license label.
        if (name == null) {
            val newLines = ArrayList<String>()
            newLines.addAll(lines)
            // Each removal shifts the following lines one position back
            var removedCount = 0
            lines.forEachIndexed { index, line ->
                if (Regex(NAME_UPPER_CASE_REGEX).containsMatchIn(line)) {
                    // Example: for lines [a, NOME x, b, NOME y], index 1 is removed first. Index 3
                    // then becomes 3 - 1 = 2 in newLines.
                    newLines.removeAt(index - removedCount)
                    removedCount++
                }
            }
            name = getNameAfterLabelByFullText(newLines, LICENSE_LABEL_REGEX)
        }
        name = removeSpecialCharacters(name)
        val nameCaseFormatted = getNameCaseFormatted(name)
        // The attribute is only added when formatting returns a non-null name, so an unfound name
        // leaves the document untouched.
        if (nameCaseFormatted != null) madeDocument.addAttribute("Nome", nameCaseFormatted.trim())
    }

    private fun bindMotherName(imageText: ImageText, madeDocument: MadeDocument) {
        var motherName: String? = null
        // Only the first page is used, and an empty pages list throws IndexOutOfBoundsException.
        val page = imageText.pages[0]
        val blocksRemoved = ArrayList<Block>()
        // blocksRemoved starts empty and is passed on to removeLinesForMotherName after the block
        // filter has run.
        val blocksFiltered = removeBlocksForMotherName(page, blocksRemoved)
        val linesFiltered = removeLinesForMotherName(imageText.text, blocksRemoved)
        var filiationIndex = 0
        var permissionIndex = 0
        // For each label, the last matching line sets its index; a label that is never found
        // leaves its index at 0.
        linesFiltered.forEachIndexed {
            index, line ->
            if (Regex(FILIATION_LABEL_REGEX).containsMatchIn(line)) filiationIndex = index
            if (Regex(PERMISSION_LABEL_REGEX).containsMatchIn(line)) permissionIndex = index
        }
        // interval counts the lines strictly between the two labels. For example, filiation at 3
        // and permission at 6 gives 2. If neither label is found, the result is -1, no case
        // matches and motherName stays null.
        val interval = permissionIndex - filiationIndex - 1
        when(interval) {
            // With two lines in between, only the one right above the permission label is taken.
            2 -> motherName = linesFiltered[permissionIndex - 1]
            3 -> {
                val lineBeforeFiliation = linesFiltered[filiationIndex + 1]
                val motherNameLine1 = linesFiltered[filiationIndex + 2]
                val motherNameLine2 = linesFiltered[filiationIndex + 3]
                if (motherNameLine1.length < motherNameLine2.length) motherName = motherNameLine2
                else if (motherNameLine1.length <= lineBeforeFiliation.length && motherNameLine1.length <= motherNameLine2.length) {
                    // no reliable candidate, motherName stays unset
                } else motherName = motherNameLine1 + " " + motherNameLine2
            }
            // With four lines in between, the two closest to the permission label are joined with
            // a space.
            4 -> motherName = linesFiltered[permissionIndex - 2] + " " + linesFiltered[permissionIndex - 1]
        }
        // This fallback strips the permission label and hyphens from the paragraph that holds it.
        // If nothing is left, it uses the previous paragraph instead.
        if (motherName == null) getParagraphByBlocksRegex(blocksFiltered, PERMISSION_LABEL_REGEX) {
            var possibleMotherName = Regex(PERMISSION_LABEL_REGEX).replace(it.paragraphText, "")
            possibleMotherName = Regex(HYPHEN_LABEL_REGEX).replace(possibleMotherName, "")
            motherName = possibleMotherName
            if (motherName.isNullOrBlank()) {
                val paragraph = getPreviousParagraph(it)
                if (paragraph != null) motherName = getParagraphText(paragraph)
            }
        }
        listOf(PERMISSION_LABEL_REGEX, ACC_LABEL_REGEX, LICENSE_TYPE_LABEL_REGEX).forEach {
            // Leftover label text is removed from the candidate; a null candidate stays null
            // through ?.run.
            val possibleMotherName = motherName?.run { Regex(it).replace(this, "") }
            motherName = possibleMotherName
        }
        motherName = removeSpecialCharacters(motherName)
        val nameCaseFormatted = getNameCaseFormatted(motherName)
        if (nameCaseFormatted != null) madeDocument.addAttribute("Nome da mae", nameCaseFormatted.trim())
    }
}
