/*
 * Holds shared string constants; API_KEY names the header that the service factory sets.
 */
package br.com.alviro.recognition.service

class MadeRecognitionServiceKeys {
    companion object {
        const val FILE = "file"
        const val API_KEY = "API_KEY"
        const val UPLOAD_FILE_KEY = "UploadedFile"
    }
}
