/*
 * Unit tests for VlessLink.parse: every field of a reality link, the transport fields with a
 * bracketed IPv6 host, the fallback of the remark to the host, and a list of inputs that must be
 * rejected with IllegalArgumentException.
 */
package com.raltavik.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VlessLinkTest {

    @Test
    fun readsEveryFieldOfARealityLink() {
        // The spaces around the link are trimmed, and the percent-encoded remark comes back
        // decoded, as the remark assertion shows.
        val link = VlessLink.parse(
            "  vless://9b1c1c52-7a7e-4f7c-9a0e-1d2a3b4c5d6e@edge.example.net:443?type=tcp&security=reality" +
                "&flow=xtls-rprx-vision&sni=www.example.com&fp=firefox&pbk=Ab-c_D&sid=0f12#%D0%94%D0%BE%D0%BC  "
        )
        assertEquals("9b1c1c52-7a7e-4f7c-9a0e-1d2a3b4c5d6e", link.uuid)
        assertEquals("edge.example.net", link.host)
        assertEquals(443, link.port)
        assertEquals("Дом", link.remark)
        assertEquals("xtls-rprx-vision", link.flow)
        assertEquals("tcp", link.network)
        assertEquals("reality", link.security)
        assertEquals("www.example.com", link.sni)
        assertEquals("firefox", link.fingerprint)
        assertEquals("Ab-c_D", link.publicKey)
        assertEquals("0f12", link.shortId)
        // A tcp link carries no path, so path stays null.
        assertNull(link.path)
    }

    @Test
    fun transportFieldsIpv6HostAndRemarkFallback() {
        // The brackets are removed from the IPv6 host; %2F decodes to "/" while "+" stays literal
        // rather than becoming a space.
        val ws = VlessLink.parse("vless://u@[2001:db8::1]:8080?type=ws&path=%2Fa+b&host=cdn.example.org")
        assertEquals("2001:db8::1", ws.host)
        assertEquals(8080, ws.port)
        assertEquals("/a+b", ws.path)
        assertEquals("cdn.example.org", ws.hostHeader)
        // With no fragment, the remark falls back to the host.
        assertEquals("2001:db8::1", ws.remark)
        assertEquals("grpc-svc", VlessLink.parse("vless://u@h:1?type=grpc&serviceName=grpc-svc#x").serviceName)
    }

    @Test
    fun rejectsWhatIsNotAVlessLink() {
        // Covers an empty string, other schemes, a missing or empty user, a missing port, ports 0
        // and 70000 outside 1..65535, a non-numeric port, and an empty host.
        val bad = listOf(
            "", "vmess://u@h:443", "https://h:443", "vless://h:443", "vless://@h:443", "vless://u@h",
            "vless://u@h:0", "vless://u@h:70000", "vless://u@h:port", "vless://u@:443",
        )
        for (text in bad) {
            val failed = try { VlessLink.parse(text); false } catch (_: IllegalArgumentException) { true }
            // Using the input as the assertion message names the text that was accepted.
            assertEquals(text, true, failed)
        }
    }
}
