/*
 * Sends pictures to the remote document API from DocumentDbApiFactory. authorize exchanges a login
 * and key for an Authorize result but keeps nothing, so the caller must pass the token to setToken
 * before extractDocument or compareDocument. Those two send the token as a Bearer header. Each
 * upload first writes the bytes to one fixed file in the app's private files directory, then posts
 * it as the multipart part UploadedFile, with a plain-text description "file". The token is the
 * only mutable state, shared by both uploads.
 */
package br.com.alviro.recognition.models.helpers.document

import android.content.Context

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.models.authorization.Authorize
import br.com.alviro.recognition.models.bodys.AuthorizationObject

import io.reactivex.Completable
import io.reactivex.Single

import java.io.File
import java.net.URLConnection

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class DocumentRepository(private val context: Context) : DocumentService {

    private val api = DocumentDbApiFactory.getDb()
    /**
     * Read when each request is built inside flatMap, so a token set before subscription is the
     * one used.
     */
    private var authorizationToken: String? = null

    override fun authorize(apiLogin: String, apiKey: String): Single<Authorize> {
        return api.authorize(
          AuthorizationObject(
            apiLogin,
            apiKey
          )
        )
    }

    override fun extractDocument(type: Int, byteArray: ByteArray): Single<MadeDocument> {

        // Nothing is written or sent until subscription; the request is built from the saved
        // file's path.
        return saveToTempFile(byteArray).flatMap {fileDirectory ->
            val filePart = createFilePart(fileDirectory.path)
            val description = createTextBody("file")


            api.extractInformation(
              authorizationHeader(),
              type,
              filePart,
              description
            )
        }
    }

    override fun compareDocument(profileId: String, compressByteArray: ByteArray, quality: Int): Completable {

        // The server's reply body is dropped; only success or error reaches the Completable.
        return saveToTempFile(compressByteArray).flatMapCompletable {fileDirectory ->
            val filePart = createFilePart(fileDirectory.path)
            val description = createTextBody("file")


            api.compareSimilarity(
              authorizationHeader(),
              profileId,
              quality,
              1,
              filePart,
              description
            )
        }
    }

    private fun authorizationHeader(): String {
        return "Bearer $authorizationToken"
    }

    override fun setToken(token: String) {
        authorizationToken = token
    }

    /**
     * Every call reuses image.jpeg and deletes any earlier copy, so overlapping uploads write to
     * the same file.
     */
    private fun saveToTempFile(bytes: ByteArray): Single<File> {
        return Single.fromCallable {
            val fileName = "image.jpeg"
            val file = File(context.filesDir, fileName)
            if (file.exists()) {
                file.delete()
            }

            if (context.filesDir.exists() || context.filesDir.mkdirs()) {
                file.createNewFile()
            }

            // openFileOutput opens the same filesDir file as the File above, and MODE_PRIVATE
            // truncates it before the write.
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                it.write(bytes)
            }

            file
        }
    }

    private fun createFilePart(path: String): MultipartBody.Part {
        val file = File(path)
        // The media type is guessed from the .jpeg name.
        val requestFile = RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(file.name)), file)
        return MultipartBody.Part.createFormData(
            "UploadedFile",
            file.name,
            requestFile
        )
    }

    private fun createTextBody(body: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), body)
    }
}
