/*
 * Callback contract through which the recognition flow reports startup, results, progress and
 * errors.
 */
package br.com.alviro.recognition

import android.support.annotation.Keep

@Keep
interface MadeRecognitionListener {
    fun onInitialized()
    fun onRecognized(madeDocument: MadeDocument)
    fun onRecognizing(recognizing: Boolean)
    fun onError(errorMessage: String)
}
