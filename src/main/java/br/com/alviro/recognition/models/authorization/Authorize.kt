/*
 * Moshi model that reads the "token" field of an authorization response.
 */
package br.com.alviro.recognition.models.authorization

import android.support.annotation.Keep

import com.squareup.moshi.Json

@Keep
class Authorize {

    @Json(name = "token")
    var token: String? = null
        private set
}
