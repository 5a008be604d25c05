/*
 * Builds relative endpoint paths; UPLOAD_PICTURE evaluates to "api/file".
 */
package br.com.alviro.recognition.service

class MadeRecognitionServiceMethods {
    companion object {
        private const val API_PREFIX = "api/"
        const val UPLOAD_PICTURE = "${API_PREFIX}file"
    }
}
