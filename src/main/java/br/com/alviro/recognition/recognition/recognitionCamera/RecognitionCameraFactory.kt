/*
 * Creates the camera fragment with its credentials, document type and optional profile id packed
 * into arguments.
 */
package br.com.alviro.recognition.recognition.recognitionCamera

import android.os.Bundle
import android.support.annotation.Keep

@Keep
object RecognitionCameraFactory {

    @Keep
    fun newInstance(login: String, key: String, type: Int, profileId: String? = null) : RecognitionCameraFragment{
        val bundle = Bundle()
        bundle.putString("login", login)
        bundle.putString("key", key)
        bundle.putInt("type", type)
        // A null profileId is still stored under this key, because putString accepts a null value.
        bundle.putString("PROFILE_ID", profileId)
        val fragment = RecognitionCameraFragment()
        fragment.arguments = bundle
        return fragment
    }

}
