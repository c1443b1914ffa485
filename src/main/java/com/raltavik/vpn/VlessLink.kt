package com.raltavik.vpn

import java.net.URLDecoder

/** Разобранный ключ `vless://uuid@host:port?params#remark`. */
data class VlessLink(
    val uuid: String,
    val host: String,
    val port: Int,
    val remark: String,
    val flow: String?,
    val network: String?,
    val path: String?,
    val hostHeader: String?,
    val serviceName: String?,
    val security: String?,
    val sni: String?,
    val fingerprint: String?,
    val publicKey: String?,
    val shortId: String?,
) {
    companion object {
        /** Бросает IllegalArgumentException, если это не vless-ключ. */
        fun parse(raw: String): VlessLink {
            val text = raw.trim()
            require(text.startsWith("vless://", ignoreCase = true)) { "not a vless:// link" }
            val body = text.substring("vless://".length)
            // Everything after the first '#' is the remark. With no '#' the remark is empty and
            // later falls back to the host.
            val remark = decode(body.substringAfter('#', ""))
            val beforeRemark = body.substringBefore('#')
            val authority = beforeRemark.substringBefore('?').trimEnd('/')
            // A parameter without '=' maps to an empty value, and a repeated name keeps its last
            // value because associate overwrites. Example: "type=ws&path=%2Fa" gives type=ws and
            // path=/a.
            val params = beforeRemark.substringAfter('?', "").split('&')
                .filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            // The last '@' splits the authority, so a user id that itself contains '@' stays
            // whole. Requiring at > 0 rejects both a missing '@' (-1) and an empty id before it
            // (0).
            val at = authority.lastIndexOf('@')
            require(at > 0) { "no user id" }
            val uuid = decode(authority.substring(0, at))
            val hostPort = authority.substring(at + 1)
            val host: String
            val portText: String
            // Bracketed host: "[::1]:443" gives host "::1" and port text "443". Without "]:" the
            // port text is empty and fails the port check.
            if (hostPort.startsWith("[")) {
                host = hostPort.substring(1).substringBefore(']')
                portText = hostPort.substringAfter("]:", "")
            } else {
                // The last ':' splits host from port: "host:443" gives "host" and 443. With no ':'
                // the whole text becomes the host and the port text is empty, so "no-port@host"
                // ends in "bad port".
                host = hostPort.substringBeforeLast(':')
                portText = hostPort.substringAfterLast(':', "")
            }
            val port = portText.toIntOrNull()
            require(uuid.isNotBlank() && host.isNotBlank()) { "no user id or host" }
            // The id and host are checked before the port, so a link missing both reports "no user
            // id or host".
            require(port != null && port in 1..65535) { "bad port" }
            return VlessLink(
                uuid = uuid,
                host = host,
                port = port,
                remark = remark.ifBlank { host },
                flow = params["flow"],
                network = params["type"],
                path = params["path"],
                hostHeader = params["host"],
                serviceName = params["serviceName"],
                security = params["security"],
                sni = params["sni"],
                fingerprint = params["fp"],
                publicKey = params["pbk"],
                shortId = params["sid"],
            )
        }

        // "+" stays a plus: only %XX escapes are decoded.
        private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    }
}
