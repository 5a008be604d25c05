/*
 * Base class for pulling fields out of OCR results, which are laid out as pages, blocks,
 * paragraphs, words and symbols; each subclass fills a MadeDocument from an ImageText through
 * getDocument. The regex search helpers find the first matching paragraph and pass its position as
 * a PageIteration to a callback. The callback can then step back to the previous paragraph. Other
 * helpers drop blocks that sit left of the first block, remove their lines from the full text and
 * title-case names.
 */
package br.com.alviro.recognition

import br.com.alviro.recognition.models.Block
import br.com.alviro.recognition.models.ImageText
import br.com.alviro.recognition.models.Page
import br.com.alviro.recognition.models.Paragraph
import java.util.regex.PatternSyntaxException

abstract class TextDetectorHelper {

    companion object {
        /**
         * Hyphen comes first in the class, so it is literal: this strips hyphens, commas,
         * asterisks and slashes.
         */
        const val SPECIAL_CHARS_REGEX = "[-,*/]"
    }

    abstract fun getDocument(madeDocument: MadeDocument, imageText: ImageText)

    fun removeSpecialCharacters(name: String?): String? =
            name?.replace(SPECIAL_CHARS_REGEX.toRegex(), "")

    inner class PageIteration(val blocks: List<Block>, val block: Block, val blockIndex: Int, val paragraphIndex: Int, val paragraphText: String)

    /**
     * When the paragraph is the first of its block, this falls back to the last paragraph of the
     * previous block, e.g. blockIndex 2 and paragraphIndex 0 give the last paragraph of block 1.
     */
    fun getPreviousParagraph(pageIteration: PageIteration): Paragraph? =
            when {
                pageIteration.paragraphIndex - 1 >= 0 -> pageIteration.block.paragraphs[pageIteration.paragraphIndex - 1]
                pageIteration.blockIndex - 1 >= 0 -> pageIteration.blocks[pageIteration.blockIndex - 1].paragraphs.let {
                    it[it.size - 1]
                }
                else -> null
            }

    /**
     * Keeps blocks whose first vertex x is at least that of the first block. Each block to its
     * left is appended to blocksRemoved as a side effect, for use by removeLinesForMotherName.
     */
    fun removeBlocksForMotherName(page: Page, blocksRemoved: MutableList<Block>): List<Block> {
        val firstXBlockVertices = page.blocks[0].boundingBox.vertices[0].x
        return page.blocks.filter { block ->
            val boundingBoxX = block.boundingBox.vertices[0].x
            val blockIsAboveLimit = boundingBoxX >= firstXBlockVertices
            if (!blockIsAboveLimit)
                blocksRemoved.add(block)
            blockIsAboveLimit
        }
    }

    fun removeLinesForMotherName(fullText: String, blocksRemoved: List<Block>): List<String> {
        val linesRemoved = mutableListOf<String>()
        blocksRemoved.forEach { block ->
            block.paragraphs.forEach { paragraph ->
                linesRemoved.add(getParagraphText(paragraph))
            }
        }
        return fullText.split("\n").filter { line ->
            try {
                linesRemoved.forEach {
                    // Each full-text line, with asterisks stripped, is used as a pattern against
                    // the removed paragraph texts. A line that is not a valid regex is kept by the
                    // catch below.
                    if ((line.replace("*", "")).toRegex().containsMatchIn(it)) {
                        return@filter false
                    }
                }
                true
            } catch (e: PatternSyntaxException) {
                true
            }
        }
    }

    /**
     * Returns the text after the first case-insensitive occurrence of the regex match, e.g. "Nome:
     * ANA" with "Nome:" gives " ANA".
     */
    fun getTextAfterLabel(paragraphText: String, regexAsString: String): String? =
            regexAsString.toRegex().find(paragraphText)?.value?.run {
                val nameLabelIndexOf = paragraphText.indexOf(this, 0, true)
                paragraphText.substring(nameLabelIndexOf + length)
            }

    /**
     * Each word gets a leading space, so "ANA DA SILVA" becomes " Ana Da Silva".
     */
    fun getNameCaseFormatted(name: String?) =
            name?.split(" ")?.fold("") { nameFormatted, word ->
                nameFormatted + getWordFormatted(word)
            }

    fun getWordFormatted(word: String): String =
            if (word.length > 1)
                " ${word[0].toUpperCase()}${word.substring(1).toLowerCase()}"
            else " $word"

    /**
     * Lines are upper-cased before matching, so the regex must be written in upper case. The
     * result is the line that follows the label line.
     */
    fun getNameAfterLabelByFullText(lines: List<String>, regexAsString: String): String? {
        val regex = regexAsString.toRegex()
        lines.forEachIndexed { index, line ->
            val lineUpperCase = line.toUpperCase()
            // A match on the last line yields nothing.
            if (regex.containsMatchIn(lineUpperCase) &&
                    index < lines.size - 1) {
                return lines[index + 1]
            }
        }
        return null
    }

    fun getParagraphByRegex(pages: List<Page>,
                            regexAsString: String,
                            processorFunction: (pageIteration: PageIteration) -> Unit) {
        pages.forEach { page ->
            getParagraphByBlocksRegex(page.blocks,
                    regexAsString, processorFunction)
        }
    }

    /**
     * Stops at the first matching paragraph, so at most one callback per call; getParagraphByRegex
     * runs this per page.
     */
    fun getParagraphByBlocksRegex(blocks: List<Block>,
                                  regexAsString: String,
                                  processorFunction: (pageIteration: PageIteration) -> Unit) {
        val regex = regexAsString.toRegex()
        blocks.forEachIndexed { blockIndex, block ->
            block.paragraphs.forEachIndexed { paragraphIndex, paragraph ->
                val paragraphText = getParagraphText(paragraph)
                // " *" matches runs of zero or more spaces, so all spaces are removed; the regex
                // must be upper-case and space-free.
                val paragraphUpperCaseAndWithoutSpaces = paragraphText.replace(" *".toRegex(), "").toUpperCase()
                if (regex.containsMatchIn(paragraphUpperCaseAndWithoutSpaces)) {
                    processorFunction.invoke(PageIteration(blocks, block, blockIndex, paragraphIndex, paragraphText))
                    return
                }
            }
        }
    }

    /**
     * Each word is prefixed with a space, so a non-empty result starts with one.
     */
    fun getParagraphText(paragraph: Paragraph): String {
        var paragraphText = ""
        paragraph.words.forEach { word ->
            var wordText = ""
            word.symbols.forEach { symbol ->
                wordText += symbol.text
            }
            paragraphText += " $wordText"
        }
        return paragraphText
    }
}
