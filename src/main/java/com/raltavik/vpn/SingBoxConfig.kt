/*
 * Builds a sing-box JSON configuration from a parsed VLESS link and returns it as one string.
 * build fills a single JSONObject section by section: logging, a DNS server, a tun inbound, the
 * VLESS outbound with a direct outbound, and routing rules. The sections are tied together only by
 * tag strings. The DNS server's detour and the route's final both name "proxy", the route resolver
 * names "dns-remote", and the bypass rule names "direct", so renaming a tag means renaming every
 * reference to it.
 */
package com.raltavik.vpn

import org.json.JSONArray
import org.json.JSONObject

/** Генерация конфига sing-box под VLESS из ссылки. */
object SingBoxConfig {

    /**
     * Only the link fields vary; every other value is fixed. Each call builds a fresh tree, so
     * there is no shared state between calls.
     */
    fun build(link: VlessLink): String {
        val root = JSONObject()

        root.put("log", JSONObject().put("level", "debug").put("timestamp", true))

        // DNS queries use TLS and are sent through the "proxy" outbound, which must exist under
        // that exact tag. "final" makes this server the default for every query.
        root.put("dns", JSONObject().put("servers", JSONArray().apply {
            put(JSONObject().apply {
                put("type", "tls")
                put("tag", "dns-remote")
                put("server", "1.1.1.1")
                put("detour", "proxy")
            })
        }).put("final", "dns-remote"))

        val tun = JSONObject().apply {
            put("type", "tun")
            put("tag", "tun-in")
            // The tun interface gets one IPv4 and one IPv6 address; /30 and /126 each cover a
            // four-address subnet.
            put("address", JSONArray().apply {
                put("172.19.0.1/30")
                put("fdfe:dcba:9876::1/126")
            })
            put("mtu", 1500)
            put("auto_route", true)
            put("strict_route", true)
            put("stack", "gvisor")
        }
        root.put("inbounds", JSONArray().apply { put(tun) })

        val proxy = JSONObject().apply {
            put("type", "vless")
            put("tag", "proxy")
            put("server", link.host)
            put("server_port", link.port)
            put("uuid", link.uuid)
            // flow is written only when it is non-blank, so an empty flow parameter in the link
            // leaves the key out rather than writing an empty string.
            if (!link.flow.isNullOrBlank()) put("flow", link.flow)
            put("packet_encoding", "xudp")
            // Only "ws" and "grpc" add a transport block. Any other network value, including null,
            // leaves the outbound without a transport section.
            when (link.network) {
                "ws" -> put("transport", JSONObject().apply {
                    put("type", "ws")
                    put("path", link.path ?: "/")
                    if (!link.hostHeader.isNullOrBlank()) {
                        put("headers", JSONObject().put("Host", link.hostHeader))
                    }
                })
                "grpc" -> put("transport", JSONObject().apply {
                    put("type", "grpc")
                    put("service_name", link.serviceName ?: "")
                })
            }
            // Only "reality" and "tls" add a tls block. server_name falls back to the host only
            // when sni is null, not when it is empty. The fingerprint becomes "chrome" when it is
            // null or blank, and a missing public key or short id is written as an empty string.
            when (link.security) {
                "reality" -> put("tls", JSONObject().apply {
                    put("enabled", true)
                    put("server_name", link.sni ?: link.host)
                    put("utls", JSONObject().apply {
                        put("enabled", true)
                        put("fingerprint", link.fingerprint?.ifBlank { null } ?: "chrome")
                    })
                    put("reality", JSONObject().apply {
                        put("enabled", true)
                        put("public_key", link.publicKey ?: "")
                        put("short_id", link.shortId ?: "")
                    })
                })
                "tls" -> put("tls", JSONObject().apply {
                    put("enabled", true)
                    put("server_name", link.sni ?: link.host)
                })
            }
        }

        // The "direct" outbound exists so that the ip_cidr rule below has a target with that tag.
        val outbounds = JSONArray().apply {
            put(proxy)
            put(JSONObject().put("type", "direct").put("tag", "direct"))
        }
        root.put("outbounds", outbounds)

        // Rules are matched top to bottom. Sniffing comes first so that the dns and quic protocol
        // matches can see the detected protocol. Traffic that no rule catches goes to "proxy"
        // through final.
        root.put("route", JSONObject().apply {
            put("rules", JSONArray().apply {
                put(JSONObject().put("action", "sniff"))
                put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
                // Этот адрес идёт напрямую, в обход прокси.
                put(JSONObject().put(
                    "ip_cidr", JSONArray().put("203.0.113.10/32")
                ).put("outbound", "direct"))
                put(JSONObject().put("protocol", "quic").put("action", "reject"))
            })
            put("auto_detect_interface", true)
            put("default_domain_resolver", "dns-remote")
            put("final", "proxy")
        })

        return root.toString()
    }
}
