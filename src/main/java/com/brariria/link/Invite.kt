package com.brariria.link

import java.net.URI
import java.util.Base64

/**
 * A set invite: the set id, the host's key and the join token, plus the host's role and LAN
 * address as optional hints. All of it travels in the fragment of a join link.
 */
class Invite(
    val setId: ByteArray,
    val hostKey: ByteArray,
    val token: ByteArray,
    val role: Role?,
    val lanAddress: String?,
) {
    init {
        // Sizes are fixed: set id 8 bytes, host key 32, token 16. Any other size throws here,
        // which parse turns into null.
        require(setId.size == SET_ID_SIZE && hostKey.size == Crypto.KEY_SIZE && token.size == TOKEN_SIZE)
    }

    /** SHA-256("tessera aware proof" || set_id || token) truncated to 16 bytes. */
    fun awareProof(): ByteArray = awareProof(setId, token)

    /** The https join link carrying every field of this invite in its fragment. */
    fun toUri(): String {
        // The version goes first. parse rejects any other value.
        val sb = StringBuilder(BASE).append("#v=").append(Wire.VERSION)
        sb.append("&s=").append(b64(setId))
        sb.append("&k=").append(b64(hostKey))
        sb.append("&t=").append(b64(token))
        role?.let { sb.append("&r=").append(it.wire) }
        lanAddress?.let { sb.append("&a=").append(it) }
        return sb.toString()
    }

    companion object {
        const val SET_ID_SIZE = 8
        const val TOKEN_SIZE = 16

        private const val BASE = "https://links.example/join"
        /**
         * URL-safe Base64 without '=' padding, so the values need no escaping in the fragment. The
         * decoder accepts this unpadded form.
         */
        private val enc = Base64.getUrlEncoder().withoutPadding()
        private val dec = Base64.getUrlDecoder()
        private fun b64(b: ByteArray) = enc.encodeToString(b)

        private val AWARE_LABEL = "tessera aware proof".toByteArray(Charsets.UTF_8)

        /** SHA-256("tessera aware proof" || set_id || token)[0..16). */
        internal fun awareProof(setId: ByteArray, token: ByteArray): ByteArray =
            Crypto.sha256(AWARE_LABEL, setId, token).copyOf(16)

        /** Parses an https join link, or null when the string is not a v29 invite. */
        fun parse(text: String): Invite? {
            return try {
                val uri = URI(text.trim())
                // Only this exact scheme, host and path are accepted. Any query string is ignored.
                if (uri.scheme != "https" || uri.host != "links.example" || uri.path != "/join") return null
                // Parts without '=' or with an empty name are dropped. For a repeated name, toMap
                // keeps the last value.
                val params = uri.rawFragment.orEmpty().split('&').mapNotNull { part ->
                    val eq = part.indexOf('=')
                    if (eq <= 0) null else Pair(part.substring(0, eq), part.substring(eq + 1))
                }.toMap()
                if (params["v"] != Wire.VERSION.toString()) return null
                // A non-numeric or unmapped role code rejects the whole invite.
                val role = params["r"]?.let { Role.fromWire(it.toInt()) ?: return null }
                // A malformed address is dropped rather than failing the invite.
                val address = params["a"]?.takeIf { isHostPort(it) }
                // A missing s, k or t returns null. Bad Base64 or a wrong decoded size throws and
                // ends up as null.
                Invite(
                    setId = dec.decode(params["s"] ?: return null),
                    hostKey = dec.decode(params["k"] ?: return null),
                    token = dec.decode(params["t"] ?: return null),
                    role = role,
                    lanAddress = address,
                )
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Parses either a tessera://join link, whose query carries the invite parameters, or an
         * https join link. Anything else returns null.
         */
        fun parseLink(text: String): Invite? {
            val uri = try { URI(text.trim()) } catch (_: Exception) { return null }
            return when (uri.scheme) {
                "tessera" -> {
                    if (uri.host != "join") return null
                    // A tessera link without a query returns null.
                    val rawQuery = uri.rawQuery ?: return null
                    // Reconstruct a fragment-led URL so [parse] handles both forms.
                    parse("$BASE#$rawQuery")
                }
                else -> parse(text)
            }
        }

        private fun isHostPort(s: String): Boolean {
            val colon = s.lastIndexOf(':')
            if (colon <= 0) return false
            val port = s.substring(colon + 1).toIntOrNull() ?: return false
            if (port !in 1..65535) return false
            return s.substring(0, colon).all { it.isLetterOrDigit() || it == '.' || it == '-' }
        }
    }
}
