/*
 * Contract for turning a JSON string into an encrypted string form.
 */
package auth.jwe

interface JsonEncryptor {
    fun encrypt(json: String): String
}
