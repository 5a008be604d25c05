/*
 * Declares the document operations: authorize with a login and key, setToken for later calls, a
 * Single extraction returning MadeDocument, and a Completable similarity comparison.
 */
package br.com.alviro.recognition.models.helpers.document

import br.com.alviro.recognition.MadeDocument
import br.com.alviro.recognition.models.authorization.Authorize

import io.reactivex.Completable
import io.reactivex.Single

interface DocumentService {

    fun authorize(apiLogin: String, apiKey: String): Single<Authorize>

    fun extractDocument(type: Int, byteArray: ByteArray): Single<MadeDocument>

    fun setToken(token: String)

    fun compareDocument(profileId: String, compressByteArray: ByteArray, quality: Int): Completable
}
