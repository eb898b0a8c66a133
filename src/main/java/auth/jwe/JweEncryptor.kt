/*
 * Encrypts JSON text into a compact JWE string, using RSA-OAEP-256 to wrap the key and A256GCM to
 * encrypt the content. On every encrypt call the provider is asked for a PEM public key and a key
 * id. The bundled key with kid "default" is used when no key is configured or the configured one
 * fails to parse. The parsed encrypter and header are cached in a volatile field and reused while
 * the requested PEM and kid stay the same, so a changed config is picked up on the next call.
 */
package auth.jwe

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.util.Base64
import app.telemetry2.internalTelemetry
import timber.log.Timber
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import telemetryconfig.TelemetryProvider

class JweEncryptor(
    private val keyProvider: TelemetryProvider
) : JsonEncryptor {

    private companion object {
        // Public key used when the config provides none or an invalid one
        const val BUNDLED_PUBLIC_KEY =
            "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtR2oznAcsmGvdHbC2N8+\nWcp8ANOx4ku4XDcv1B3etZFIo0HBOulKMC8jKzuR1Z/K8U87e/uVrHvUI5cWU9AG\ne3EImts5pw59EdsKFkW9DsNxLtG0v07kxxeurvWMRXf5O3zpAwvcTaI2/JVL5vBt\ncXjLm4hIs7v9vMkT+F2GRKkultHIL6SbDRexum1jOevn93TIrPRYgBAzw1yQjMbb\nfCyznaF25i6zhG6f57SaNki6h74Q3e1HrbLkrTiXPL+rCNv6lEKSs/76RV44Vvhl\n6+LS9eGfnzAX/PsnBdbjGpYmHmmWVqjUhWdV5HHUxlj/W4ywXy0Kard9rNIL5p10\npwIDAQAB\n-----END PUBLIC KEY-----"

        /**
         * Strips the PEM armor lines and all whitespace, Base64-decodes the rest and reads it as
         * an X.509 RSA public key; malformed input throws, which resolveKeyMaterial relies on to
         * fall back.
         */
        fun parsePublicKey(pem: String): RSAPublicKey {
            val cleaned = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s"), "")

            val keyBytes = Base64.from(cleaned).decode()
            val spec    = X509EncodedKeySpec(keyBytes)
            return KeyFactory
                .getInstance("RSA")
                .generatePublic(spec) as RSAPublicKey
        }
    }

    /**
     * The requested PEM and kid act as the cache key, even when the encrypter and header were
     * built from the bundled key instead.
     */
    private data class KeyMaterial(
        val requestedPem: String,
        val requestedKid: String,
        val encrypter: RSAEncrypter,
        val header: JWEHeader
    )

    /**
     * Volatile so a rebuilt entry is visible across threads; callers that miss the cache at the
     * same time may each build material, and the last write wins.
     */
    @Volatile
    private var cachedKeyMaterial: KeyMaterial? = null

    private fun buildKeyMaterial(pem: String, kid: String): KeyMaterial {
        val publicKey = parsePublicKey(pem)
        val algorithm = JWEAlgorithm.RSA_OAEP_256
        val method = EncryptionMethod.A256GCM
        val header =
            JWEHeader.Builder(algorithm, method)
                .keyID(kid)
                .build()
        val encrypter = RSAEncrypter(publicKey)
        return KeyMaterial(requestedPem = pem, requestedKid = kid, encrypter = encrypter, header = header)
    }

    private fun resolveKeyMaterial(): KeyMaterial {
        val configPem = keyProvider.getDecodedSecret()
        // For example, with no configured PEM but a plain secret of k1, kid still becomes default.
        val pem = configPem ?: BUNDLED_PUBLIC_KEY
        // The configured key id only applies to a configured key
        val kid = keyProvider.getPlainSecret()?.takeIf { configPem != null } ?: "default"

        // The field is read once so the check and the return use the same snapshot.
        val cached = cachedKeyMaterial
        if (cached != null && cached.requestedPem == pem && cached.requestedKid == kid) {
            return cached
        }

        // If the requested key fails, the error is logged and the bundled key is built with kid
        // "default"; if that also fails, getOrThrow rethrows the error.
        val material = runCatching { buildKeyMaterial(pem, kid) }
            .recoverCatching { error ->
                Timber.internalTelemetry().error(
                    error,
                    "Invalid telemetry public key from config; using bundled key"
                )
                buildKeyMaterial(BUNDLED_PUBLIC_KEY, "default")
            }
            .getOrThrow()

        // Caching under the requested values rather than the fallback's means a bad configured key
        // is not reparsed and relogged on every call.
        val resolved = material.copy(requestedPem = pem, requestedKid = kid)
        cachedKeyMaterial = resolved
        return resolved
    }

    override fun encrypt(json: String): String {
        val material = resolveKeyMaterial()

        // A new JWEObject is needed per call because a JWEObject can be encrypted only once; the
        // result is the five-part dot-separated compact form.
        val jweObject = JWEObject(material.header, Payload(json))
        jweObject.encrypt(material.encrypter)
        return jweObject.serialize()
    }
}
