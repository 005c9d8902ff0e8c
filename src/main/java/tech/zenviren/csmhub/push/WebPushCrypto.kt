/*
 * Decrypts Web Push bodies in the aes128gcm encoding, using P-256 key material created by
 * generate. decrypt wraps open and turns any exception into null. open reads the header, runs ECDH
 * between the stored private scalar and the sender's ephemeral key, and applies HKDF twice, first
 * keyed by the auth secret and then by the salt, to get a content key and nonce. It then
 * AES-GCM-decrypts the body and strips the padding. Keys are stored as raw fixed-width bytes and
 * rebuilt into JCA keys on every call.
 */
package tech.zenviren.csmhub.push

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * aes128gcm (RFC 8188) Web Push payload decryption with P-256 keys, pure JCA.
 */
object WebPushCrypto {

    /** Key material: [d] is the private scalar, [publicKey] the uncompressed
     *  P-256 point, [auth] the 16-byte auth secret. */
    class Keys(val d: ByteArray, val publicKey: ByteArray, val auth: ByteArray)

    /**
     * Curve parameters are resolved once and reused to rebuild keys from raw bytes.
     */
    private val P256: ECParameterSpec =
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)

    fun generate(random: SecureRandom = SecureRandom()): Keys {
        val kp = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1"), random) }
            .generateKeyPair()
        // BigInteger may be shorter than 32 bytes or carry a sign byte, so fixed normalises it.
        val d = (kp.private as ECPrivateKey).s
        val w = (kp.public as ECPublicKey).w
        val auth = ByteArray(16).also { random.nextBytes(it) }
        // Gives a 32-byte scalar, a 65-byte point (0x04, X, Y) and a 16-byte random auth secret.
        return Keys(fixed(d), uncompressed(w), auth)
    }

    /** aes128gcm decrypt, or null when the body isn't valid ECE. */
    fun decrypt(body: ByteArray, keys: Keys): ByteArray? =
        try { open(body, keys) } catch (_: Exception) { null }

    private fun open(body: ByteArray, keys: Keys): ByteArray? {
        // aes128gcm header: salt(16) rs(4) idlen(1) id(idlen) ciphertext...
        if (body.size < 21) return null
        val salt = body.copyOfRange(0, 16)
        val idlen = body[20].toInt() and 0xff
        // 17 covers the 16-byte GCM tag plus at least the delimiter byte, so the smallest accepted
        // body is 21 + 65 + 17 = 103 bytes.
        if (idlen != 65 || body.size < 21 + idlen + 17) return null // id (ephemeral key) must be uncompressed P-256
        val senderKey = body.copyOfRange(21, 21 + 65)
        // Everything after the key id is decrypted as one GCM record.
        val ciphertext = body.copyOfRange(21 + 65, body.size)

        val shared = agree(keys.d, senderKey)
        // The info string is the label, then the receiver's public key, then the sender's key. The
        // 32-byte output is the input key for the next two derivations.
        val prk = hkdf(keys.auth, shared, "WebPush: info\u0000".toByteArray() + keys.publicKey + senderKey, 32)
        val cek = hkdf(salt, prk, "Content-Encoding: aes128gcm\u0000".toByteArray(), 16)
        val nonce = hkdf(salt, prk, "Content-Encoding: nonce\u0000".toByteArray(), 12)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, nonce)) }
        // doFinal checks the 128-bit tag and throws on mismatch, which decrypt maps to null.
        val padded = cipher.doFinal(ciphertext)
        // RFC 8188 record: plaintext || 0x02 delimiter || zero padding
        var i = padded.size - 1
        // For example, bytes ['h','i',2,0,0] leave i at the 2, and "hi" is returned without the
        // delimiter.
        while (i >= 0 && padded[i] == 0.toByte()) i--
        if (i < 0 || padded[i] != 2.toByte()) return null
        return padded.copyOfRange(0, i)
    }

    // ---- primitives ----

    internal fun agree(d: ByteArray, point: ByteArray): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        // Reading d as unsigned keeps a leading high bit from turning the scalar negative.
        agreement.init(KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, d), P256)))
        agreement.doPhase(publicKey(point), true)
        return agreement.generateSecret()
    }

    /** HKDF-SHA256 (extract, then a single expand round) to `length` bytes. */
    private fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = hmac(salt, ikm)
        // This is the first expand block, HMAC(prk, info || 0x01). It is 32 bytes long, which
        // covers the 12, 16 and 32 bytes requested.
        return hmac(prk, info + byteArrayOf(1)).copyOf(length) // length <= 32: one round
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private fun publicKey(point: ByteArray): PublicKey {
        // Skips the format byte; bytes 1–32 are X and 33–64 are Y.
        val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, P256))
    }

    private fun uncompressed(w: ECPoint): ByteArray =
        byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)

    /** Left-pad/trim a BigInteger to exactly 32 big-endian bytes. */
    private fun fixed(n: BigInteger): ByteArray {
        // The two's-complement form gains a leading zero byte, making 33 bytes, when the top bit
        // is set. The extra byte is trimmed, and shorter values are zero-padded at the front.
        val b = n.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }
}
