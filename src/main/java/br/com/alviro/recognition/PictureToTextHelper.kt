/*
 * Turns image bytes into ImageText by uploading them to the remote recognition service. getText
 * first writes the bytes to a private file, then sends a multipart request. That request holds the
 * file under the form name "UploadedFile", with its MIME type guessed from the file name, plus a
 * plain-text part "file".
 */
package br.com.alviro.recognition

import android.content.Context
import br.com.alviro.recognition.models.ImageText
import br.com.alviro.recognition.service.MadeRecognitionService
import io.reactivex.Single
import java.io.File
import java.net.URLConnection
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class PictureToTextHelper constructor(apiKey: String, private val context: Context) {

    private var mService: MadeRecognitionService = MadeRecognitionService.Factory.build(apiKey)

    fun getText(byteArray: ByteArray): Single<ImageText> {
        return getFile(byteArray)
                .flatMap { mService.uploadPicture(getFilePart(it.path), getRequestBody("file")) }
    }

    private fun getFile(byteArray: ByteArray): Single<File> = Single.fromCallable {
        // The name is fixed, so every call deletes and overwrites the same file in filesDir.
        val fileName = "image.jpeg"
        val file = File(context.filesDir, fileName)
        if (file.exists()) {
            file.delete()
        }
        // createNewFile is only attempted once filesDir exists or has been created.
        if (context.filesDir.exists() || context.filesDir.mkdirs()) {
            file.createNewFile()
        }
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
            it.write(byteArray)
        }
        return@fromCallable file
    }

    private fun getFilePart(originalPath: String): MultipartBody.Part {
        val file = File(originalPath)

        // For "image.jpeg" the type is guessed from the extension alone.
        val mimeType = URLConnection.guessContentTypeFromName(file.name)
        val requestFile = RequestBody.create(MediaType.parse(mimeType), file)

        return MultipartBody.Part.createFormData("UploadedFile", file.name, requestFile)
    }

    private fun getRequestBody(text: String): RequestBody {
        val textMediaType = MediaType.parse("text/plain")
        return RequestBody.create(textMediaType, text)
    }
}
