/*
 * Tests that an invite from a HostEngine survives toUri and parsing in both link forms, and that a
 * changed version, an altered token or a wrong link parses to null.
 */
package com.brariria.link

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class InviteTest {
    @Test
    fun `an invite link parses back to the same invite, in both link forms`() {
        val host = HostEngine(HostLog(), Net().micros)
        host.lanAddress = "192.0.2.7:4000"
        val invite = host.newInvite(Role.MIXER)
        for (link in listOf(invite.toUri(), invite.toUri().replace("https://links.example/join#", "tessera://join?"))) {
            val back = assertNotNull(Invite.parseLink(link), link)
            assertContentEquals(host.setId, back.setId)
            assertContentEquals(host.hostKey, back.hostKey)
            assertContentEquals(invite.token, back.token)
            assertEquals(Role.MIXER, back.role)
            assertEquals("192.0.2.7:4000", back.lanAddress)
        }
        assertNull(Invite.parse(invite.toUri().replace("v=29", "v=28")))
        // One extra character in the token makes the invite unreadable.
        assertNull(Invite.parse(invite.toUri().replace("&t=", "&t=A")))
        // A link with no fields, or aimed at another site, gives null.
        assertNull(Invite.parseLink("tessera://join"))
        assertNull(Invite.parseLink("https://elsewhere.example/join#v=29"))
    }
}
