/*
 * Wraps Bouncy Castle primitives with one shared SecureRandom: X25519 key generation and
 * agreement, HKDF and hashing with SHA-256, and ChaCha20-Poly1305 authenticated encryption.
 * Agreement failures and rejected ciphertexts come back as null rather than as exceptions.
 */
package com.brariria.link

import java.security.SecureRandom

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

object Crypto {

    const val KEY_SIZE = 32
    const val TAG_SIZE = 16

    val random: SecureRandom = SecureRandom()

    fun randomBytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }

    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    fun generateKeyPair(): KeyPair {
        val priv = ByteArray(X25519.SCALAR_SIZE)
        X25519.generatePrivateKey(random, priv)
        val pub = ByteArray(X25519.POINT_SIZE)
        X25519.generatePublicKey(priv, 0, pub, 0)
        return KeyPair(priv, pub)
    }

    fun keyPair(privateKey: ByteArray): KeyPair {
        val pub = ByteArray(X25519.POINT_SIZE)
        X25519.generatePublicKey(privateKey, 0, pub, 0)
        // The private key is copied, so later writes to the caller's array leave this pair
        // unchanged.
        return KeyPair(privateKey.copyOf(), pub)
    }

    fun agree(privateKey: ByteArray, publicKey: ByteArray): ByteArray? {
        if (publicKey.size != X25519.POINT_SIZE) return null
        val out = ByteArray(KEY_SIZE)
        // Returns null when Bouncy Castle reports the agreement as failed.
        return if (X25519.calculateAgreement(privateKey, 0, publicKey, 0, out, 0)) out else null
    }

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(ikm, salt, info))
        return ByteArray(length).also { generator.generateBytes(it, 0, length) }
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val digest = SHA256Digest()
        for (p in parts) digest.update(p, 0, p.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }

    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        // Tag length 128 bits; ChaCha20-Poly1305 takes a 12-byte nonce, and the output is
        // ciphertext followed by a 16-byte tag.
        cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val len = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, len)
        return out
    }

    fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray? {
        // Input shorter than the tag cannot be authentic.
        if (ciphertext.size < TAG_SIZE) return null
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // For decryption the output size excludes the 16-byte tag.
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        return try {
            val len = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            cipher.doFinal(out, len)
            out
        } catch (_: InvalidCipherTextException) {
            null
        }
    }
}
