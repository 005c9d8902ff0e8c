/*
 * Stand-in for the push path from a CSM hub to this phone: seals a JSON payload to a
 * registration's public key and auth secret as a hub does (RFC 8291, aes128gcm of RFC 8188: a
 * fresh P-256 key, a random salt, the 0x02 delimiter), and wraps it as the RemoteMessage that
 * Firebase would hand the messaging service: data {"w": base64url without padding}.
 */
package hubstub

import android.os.Bundle
import android.util.Base64
import com.google.firebase.messaging.RemoteMessage
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object PushGateway {
  private const val RECORD_SIZE = 4096

  fun message(payload: JSONObject, publicKey: ByteArray, auth: ByteArray): RemoteMessage {
    val sealed = seal(payload.toString().toByteArray(), publicKey, auth)
    val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    return RemoteMessage(Bundle().apply { putString("w", Base64.encodeToString(sealed, flags)) })
  }

  fun seal(plain: ByteArray, publicKey: ByteArray, auth: ByteArray, random: SecureRandom = SecureRandom()): ByteArray {
    val ephemeral = KeyPairGenerator.getInstance("EC")
      .apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()
    val params = (ephemeral.public as ECPublicKey).params
    val receiver = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
      ECPoint(BigInteger(1, publicKey.copyOfRange(1, 33)), BigInteger(1, publicKey.copyOfRange(33, 65))), params))
    val secret = KeyAgreement.getInstance("ECDH")
      .apply { init(ephemeral.private); doPhase(receiver, true) }.generateSecret()
    val w = (ephemeral.public as ECPublicKey).w
    val senderKey = byteArrayOf(4) + unsigned32(w.affineX) + unsigned32(w.affineY)
    val salt = ByteArray(16).also { random.nextBytes(it) }

    val ikm = derive(auth, secret, "WebPush: info\u0000".toByteArray() + publicKey + senderKey, 32)
    val cek = derive(salt, ikm, "Content-Encoding: aes128gcm\u0000".toByteArray(), 16)
    val nonce = derive(salt, ikm, "Content-Encoding: nonce\u0000".toByteArray(), 12)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, nonce))
    val body = cipher.doFinal(plain + byteArrayOf(2))
    val header = ByteBuffer.allocate(21).put(salt).putInt(RECORD_SIZE).put(65).array()
    return header + senderKey + body
  }

  /** HKDF-SHA256: extract with [salt], then expand [info] to [length] (at most 32) bytes. */
  private fun derive(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
    val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(ikm)
    return Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
      .doFinal(info + byteArrayOf(1)).copyOf(length)
  }

  private fun unsigned32(n: BigInteger): ByteArray {
    val b = n.toByteArray().takeLast(32).toByteArray()
    return ByteArray(32 - b.size) + b
  }
}
