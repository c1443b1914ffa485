/*
 * Checks how SingBoxConfig.build turns a parsed VlessLink into JSON. proxy() parses a link, builds
 * the config and takes the first outbound. One test covers the transport block for each transport
 * type; the other covers the tls block with and without reality.
 */
package com.raltavik.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SingBoxConfigTest {
    /**
     * Assumes the proxy is the first element of "outbounds".
     */
    private fun proxy(link: String): JSONObject =
        JSONObject(SingBoxConfig.build(VlessLink.parse(link))).getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun wsAndGrpcTransports() {
        val ws = proxy("vless://u@h:443?type=ws&path=%2Fws&host=cdn.example.org").getJSONObject("transport")
        assertEquals("ws", ws.getString("type"))
        assertEquals("/ws", ws.getString("path"))
        assertEquals("cdn.example.org", ws.getJSONObject("headers").getString("Host"))
        // With no path or host in the link, the path defaults to "/" and no headers object is
        // written.
        val bare = proxy("vless://u@h:443?type=ws").getJSONObject("transport")
        assertEquals("/", bare.getString("path"))
        assertFalse(bare.has("headers"))
        assertEquals("svc", proxy("vless://u@h:443?type=grpc&serviceName=svc").getJSONObject("transport").getString("service_name"))
        // Plain tcp produces no transport block at all.
        assertFalse(proxy("vless://u@h:443?type=tcp").has("transport"))
    }

    @Test
    fun tlsAndRealitySecurity() {
        val tls = proxy("vless://u@h.example:443?security=tls").getJSONObject("tls")
        assertEquals("h.example", tls.getString("server_name"))
        assertFalse(tls.has("reality"))
        // An empty fp still yields the "chrome" fingerprint, and a missing sid becomes an empty
        // short_id.
        val reality = proxy("vless://u@h:443?security=reality&sni=s.example&fp=&pbk=PK&flow=xtls-rprx-vision")
        val r = reality.getJSONObject("tls")
        assertEquals("s.example", r.getString("server_name"))
        assertEquals("chrome", r.getJSONObject("utls").getString("fingerprint"))
        assertEquals("PK", r.getJSONObject("reality").getString("public_key"))
        assertEquals("", r.getJSONObject("reality").getString("short_id"))
        assertEquals("xtls-rprx-vision", reality.getString("flow"))
        // An empty flow is left out, and a link with no security produces no tls block.
        val plain = proxy("vless://u@h:443?flow=")
        assertFalse(plain.has("tls"))
        assertFalse(plain.has("flow"))
    }
}
