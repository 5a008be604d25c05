/*
 * Chooses the bill-specific TextDetectorHelper for a recognition type, runs it on the recognized
 * text and emits the filled MadeDocument through an RxJava Single.
 */
package br.com.alviro.recognition.textdetectorhelpers

import android.content.Context
import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.MadeRecognition
import br.com.alviro.recognition.TextDetectorHelper
import br.com.alviro.recognition.models.ImageText
import io.reactivex.Single

class TextDetectorHelpersManager(private val context: Context) {

    fun getDocument(textAnnotation: ImageText, type: Int): Single<MadeDocument> {
        // fromCallable defers the parsing until subscription, and an exception thrown by a helper
        // reaches the subscriber as an error.
        return Single.fromCallable {
            val document = MadeDocument()
            // Any type other than the three bill constants falls back to driver license parsing.
            val textDetectorHelper: TextDetectorHelper = when (type) {
                MadeRecognition.ELECTRIC_BILL_TYPE -> ElectricBillTextDetectorHelper()
                MadeRecognition.WATER_BILL_TYPE -> WaterBillTextDetectorHelper(context)
                MadeRecognition.NET_BILL_TYPE -> NetBillTextDetectorHelper()
                else -> DriverLicenseTextDetectorHelper()
            }
            // The helper fills document in place, so this same instance is what the Single emits.
            textDetectorHelper.getDocument(document, textAnnotation)
            document
        }
    }

}
