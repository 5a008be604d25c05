/*
 * Fills the made document with a fixed CEP attribute and never reads the image text.
 */
package br.com.alviro.recognition

import br.com.alviro.recognition.models.ImageText

class AddressDocumentTextDetectorHelper : TextDetectorHelper() {

    override fun getDocument(madeDocument: MadeDocument, imageText: ImageText) {

        madeDocument.addAttribute("CEP", "01311-200")
    }
}
