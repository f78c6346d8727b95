package com.brariria.link

/** HKDF derivation of the session keys from the shared secret. */
class SessionKeys(val connId: Int, val toHost: ByteArray, val toJoiner: ByteArray, val words: String) {
    companion object {
        private val INFO = "tessera link v1".toByteArray()

        /** `hostKey`/`joinerKey` are the static keys in canonical order. */
        fun derive(shared: ByteArray, token: ByteArray, hostKey: ByteArray, joinerKey: ByteArray): SessionKeys {
            // 70 bytes of output: 0..31 toHost, 32..63 toJoiner, 64..67 connId, 68..69 words.
            // Swapping hostKey and joinerKey changes every output.
            val okm = Crypto.hkdf(shared, token, INFO + hostKey + joinerKey, 70)
            return SessionKeys(
                ByteReader(okm, 64).i32(),
                okm.copyOfRange(0, 32), okm.copyOfRange(32, 64),
                Words.of(okm[68], okm[69]),
            )
        }
    }
}
