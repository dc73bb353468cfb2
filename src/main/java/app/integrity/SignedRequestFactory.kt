package app.integrity

import android.util.Base64
import com.ralnevan.lite.AppSupport
import java.math.BigInteger
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant

/**
 * Signs requests with the device key (AndroidKeyStore EC P-256, alias
 * com.solmerel.isle.device_integrity.es256) that ClientIntegrityBinder binds on the backend.
 *
 * The signature is ES256 (raw r||s, base64url without padding) over the canonical input of
 * [signatureInput]: protocol version, method, path with query, SHA-256 of the body, timestamp,
 * nonce, key id and the [IntegrityRequestContext] values. The same values travel as headers so
 * the server can rebuild the input, reject a reused nonce (nonce_replay), a mismatch
 * (signature_input_mismatch) or an unknown key (unbound_device_key).
 */
class SignedRequestFactory @JvmOverloads constructor(
    private val appInfoProvider: () -> ClientIntegritySnapshot,
    private val deviceKeyStore: DeviceKeyManager = DeviceKeyManager(),
    private val clock: () -> Any? = { ValueGenerator.CURRENT_INSTANT.invoke() },
    private val nonceSource: () -> Any? = { ValueGenerator.INSTANCE.invoke() },
) : RequestSigner {

    /** Any method; a non-empty body is signed as application/json, as every POST here sends. */
    override fun signHeaders(method: String, body: ByteArray, pathWithQuery: String): Map<String, String> =
        sign(method, pathWithQuery, body, if (body.isEmpty()) "" else "application/json", "")

    /** A GET; nativeRtcCapable is "1" for the call eligibility check and "" otherwise. */
    override fun signHeadersFor(pathWithQuery: String, body: ByteArray, nativeRtcCapable: String): Map<String, String> =
        sign("GET", pathWithQuery, body, "", nativeRtcCapable)

    private fun sign(
        method: String,
        pathWithQuery: String,
        body: ByteArray,
        contentType: String,
        nativeRtcCapable: String,
    ): Map<String, String> {
        val snapshot = appInfoProvider()
        val version = VersionInfo(snapshot.appVersion, snapshot.versionCode)
        val context = IntegrityRequestContext(contentType, version.name, nativeRtcCapable)
        val key = deviceKeyStore.currentDeviceKey()
        val timestamp = (clock() as Instant).epochSecond.toString()
        val nonce = nonceSource().toString()
        val bodyDigest = base64Url(MessageDigest.getInstance("SHA-256").digest(body))
        val input = signatureInput(method.uppercase(), pathWithQuery, bodyDigest, timestamp, nonce, key.keyId, context)
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(AppSupport.getOrCreateDeviceKeyPair().private)
        signer.update(input.toByteArray(Charsets.UTF_8))
        val signature = base64Url(derToRaw(signer.sign()))
        val headers = LinkedHashMap<String, String>()
        headers["X-Client-Integrity-Protocol"] = PROTOCOL_VERSION
        headers["X-Client-Integrity-Alg"] = "ES256"
        headers["X-Device-Key-Id"] = key.keyId
        headers["X-Request-Timestamp"] = timestamp
        headers["X-Request-Nonce"] = nonce
        headers["X-Body-SHA256"] = bodyDigest
        headers["X-App-Version"] = context.clientAppVersion
        headers["X-App-Version-Code"] = version.code.toString()
        if (context.nativeRtcCapable.isNotEmpty()) headers["X-Native-Rtc-Capable"] = context.nativeRtcCapable
        headers["X-Client-Integrity-Signature"] = signature
        return headers
    }

    companion object {
        const val PROTOCOL_VERSION = "2"

        /** One value per line, in this order; an absent content type or flag is an empty line. */
        @JvmStatic
        fun signatureInput(
            method: String,
            pathWithQuery: String,
            bodySha256: String,
            timestamp: String,
            nonce: String,
            keyId: String,
            context: IntegrityRequestContext,
        ): String = listOf(
            "v$PROTOCOL_VERSION",
            method,
            pathWithQuery,
            bodySha256,
            timestamp,
            nonce,
            keyId,
            context.contentType,
            context.clientAppVersion,
            context.nativeRtcCapable,
        ).joinToString("\n")

        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        /** JCA gives a DER SEQUENCE of two INTEGERs; ES256 wants each as 32 unsigned bytes. */
        private fun derToRaw(der: ByteArray): ByteArray {
            var offset = 2
            if (der[1].toInt() and 0x80 != 0) offset += der[1].toInt() and 0x7f
            val out = ByteArray(64)
            for (part in 0..1) {
                val length = der[offset + 1].toInt() and 0xff
                val value = BigInteger(1, der.copyOfRange(offset + 2, offset + 2 + length)).toByteArray()
                val unsigned = if (value.size > 32) value.copyOfRange(value.size - 32, value.size) else value
                System.arraycopy(unsigned, 0, out, part * 32 + 32 - unsigned.size, unsigned.size)
                offset += 2 + length
            }
            return out
        }
    }
}
