/*
 * Integer codes that identify each supported document kind.
 */
package br.com.alviro.recognition

import android.support.annotation.Keep

@Keep
object MadeRecognitionType {

    /**
     * Sentinel kept apart from the positive codes 1 through 9.
     */
    val NOT_FOUNDED = -1
    val DRIVER_LICENSE_TYPE = 1
    val ELETROPAULO_TYPE = 2
    val WATER_BILL_TYPE = 3
    val NET_BILL_TYPE = 4
    val VIVO_TV_BILL_TYPE = 5
    val PASSPORT_TYPE = 6
    val RG_TYPE = 7
    val VIVO_TELEFONE_BILL_TYPE = 8
    val CONTRATO_SOCIAL_TYPE = 9


}
