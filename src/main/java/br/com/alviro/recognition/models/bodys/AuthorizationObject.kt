/*
 * Request body carrying the login and key sent for authorization.
 */
package br.com.alviro.recognition.models.bodys

import android.support.annotation.Keep

@Keep
class AuthorizationObject(var apiLogin: String, var apiKey: String)
