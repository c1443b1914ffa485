package com.raltavik.vpn

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** Ошибка сервера или связи; [message] можно показать пользователю. */
class ApiException(val code: String, override val message: String) : Exception(message)

/** HTTP JSON API сервера магазина. Все вызовы идут вне главного потока. */
object AppApi {
    /** Адрес сервера: настройка `raltavik.api`, по умолчанию сервер на этой машине. */
    var baseUrl: String = System.getProperty("raltavik.api", "http://127.0.0.1:8787")

    suspend fun guest(device: String) = call("POST", "/guest", body = JSONObject().put("device", device))

    suspend fun me(token: String) = call("GET", "/me", token)

    suspend fun messages(token: String) = call("GET", "/messages", token)

    /** Долгий опрос: отвечает, когда сообщения изменились после [key] (`changed`, `key`). */
    suspend fun waitMessages(token: String, key: String) = call("GET", "/messages/wait?key=" + enc(key), token)

    suspend fun sendMessage(token: String, text: String) =
        call("POST", "/messages", token, JSONObject().put("text", text))

    suspend fun sendCode(name: String, email: String, device: String) =
        call("POST", "/auth/code", body = JSONObject().put("name", name).put("email", email).put("device", device))

    /** Код, выданный администратором по запросу [rid]; пустой `code`, пока не выдан. */
    suspend fun adminCode(rid: String) = call("GET", "/auth/code/" + enc(rid))

    suspend fun verifyCode(name: String, email: String, code: String, device: String) =
        call("POST", "/auth/verify", body = JSONObject().put("name", name).put("email", email)
            .put("code", code).put("device", device))

    suspend fun plans() = call("GET", "/plans")

    suspend fun trial(token: String) = call("POST", "/trial", token)

    /** Новый заказ тарифа [plan]; непустой [renew] — продление этого заказа. */
    suspend fun order(token: String, plan: Int, renew: String) =
        call("POST", "/orders", token, JSONObject().put("plan", plan).put("renew", renew))

    suspend fun getOrder(token: String, id: String) = call("GET", "/orders/" + enc(id), token)

    suspend fun paid(token: String, id: String) = call("POST", "/orders/" + enc(id) + "/paid", token)

    suspend fun release() = call("GET", "/app/release")

    /** Скачивает [path] в [dest], сообщая (скачано, всего). */
    suspend fun download(path: String, dest: File, progress: (Long, Long) -> Unit): File = withContext(Dispatchers.IO) {
        val conn = open("GET", path, null)
        if (conn.responseCode >= 400) throw error(conn)
        val total = conn.contentLengthLong
        conn.inputStream.use { input ->
            dest.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    ensureActive()  // «Отмена» cancels the coroutine: the download stops part-way
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    progress(done, total)
                }
            }
        }
        dest
    }

    private suspend fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            try {
                val conn = open(method, path, token)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                if (conn.responseCode >= 400) throw error(conn)
                parse(conn.inputStream.bufferedReader().use { it.readText() })
            } catch (e: IOException) {
                throw ApiException("network", "Нет связи с сервером")
            }
        }

    private fun open(method: String, path: String, token: String?): HttpURLConnection =
        (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 60_000
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    private fun error(conn: HttpURLConnection): ApiException {
        val json = parse(conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "")
        return ApiException(
            json.optString("error", "http_${conn.responseCode}"),
            json.optString("message").ifBlank { "Ошибка сервера (${conn.responseCode})" },
        )
    }

    private fun parse(text: String): JSONObject = try { JSONObject(text) } catch (_: JSONException) { JSONObject() }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
