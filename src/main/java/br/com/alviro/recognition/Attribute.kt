/*
 * String keys that label the extracted fields of a recognized document, such as CPF, name,
 * mother's name and address parts, mostly as Portuguese words. Each Attribute pairs one key with
 * its value.
 */
package br.com.alviro.recognition

class Attribute(val key: String, val value: String){

    companion object{
        const val DRIVE_LICENSE_NUMBER_KEY = "Numero de identificacao CNH"
        const val BIRTH_DAY_KEY = "Data de aniversario"
        const val CPF_KEY = "CPF"
        const val NAME_KEY = "Nome"
        const val MOTHER_NAME_KEY = "Nome da mae"
        const val ZIP_CODE_KEY = "CEP"
        const val STREET_KEY = "Rua"
        const val STREET_NUMBER_KEY = "Numero"
        const val NEIGHBORHOOD_KEY = "Bairro"
        const val CITY_KEY = "Cidade"
        const val STATE_KEY = "Estado"
        const val CPF_CNPJ = "CPF_CNPJ"
    }

}
