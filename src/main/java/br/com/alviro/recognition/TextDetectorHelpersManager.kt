/*
 * Wraps document extraction in a Single that creates a fresh made document and fills it with the
 * helper chosen by type.
 */
package br.com.alviro.recognition

import br.com.alviro.recognition.models.ImageText

import io.reactivex.Single

class TextDetectorHelpersManager {

    fun getDocument(textAnnotation: ImageText, type: Int): Single<MadeDocument> {

        // The work runs only on subscription, and any exception a helper throws reaches the
        // subscriber as an error.
        return Single.fromCallable {
            val madeDocument = MadeDocument()
            // Type 1 selects the address helper, and any other value selects the driver license
            // helper.
            val textDetectorHelper = when (type) {
                1 -> AddressDocumentTextDetectorHelper()
                else -> DriverLicenseTextDetectorHelper()
            }
            textDetectorHelper.getDocument(madeDocument, textAnnotation)
            return@fromCallable madeDocument
        }
    }
}
