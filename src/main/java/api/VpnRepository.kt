/*
 * Wraps four VPN API endpoints as suspend functions. Each builds a JSON body, hands it to the one
 * private call helper and reads the JSON answer. register sends no session, so its request has no
 * Authorization header, and it turns the answer's "session" object into a VpnSession. The other
 * three address v1/sessions/{sessionId}/... with the given session. One OkHttpClient serves every
 * call made on an instance.
 */
package api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.SessionState
import model.VpnSession
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The VPN API over HTTP and JSON. Every call runs on Dispatchers.IO; session calls carry the
 * session's token as a bearer token, and a non-2xx answer throws an IOException with the server's
 * message.
 */
class VpnRepository(private val baseUrl: String) {
    class Registration(val session: VpnSession)

    private val client = OkHttpClient()

    suspend fun register(
        licenseKey: String,
        appVersion: String,
        installationId: String,
        platform: String,
    ): Registration {
        val body = JSONObject()
            .put("licenseKey", licenseKey)
            .put("appVersion", appVersion)
            .put("installationId", installationId)
            .put("platform", platform)
        val answer = call(null, body, "v1", "installations")
        return Registration(VpnSession.fromJson(answer.getJSONObject("session")))
    }

    suspend fun updateSession(
        session: VpnSession,
        state: SessionState,
        errorCode: String? = null,
        errorBody: String? = null,
    ) {
        // JSONObject.put with a null value removes the key, so an absent errorCode or errorBody is
        // left out of the body rather than sent as null.
        val body = JSONObject()
            .put("state", state.name)
            .put("errorCode", errorCode)
            .put("errorBody", errorBody)
        call(session, body, "v1", "sessions", session.sessionId, "state")
    }

    suspend fun stopSession(session: VpnSession) {
        // An empty object rather than null, so the stop goes out as a POST with "{}" and not as a
        // GET.
        call(session, JSONObject(), "v1", "sessions", session.sessionId, "stop")
    }

    suspend fun fetchServers(session: VpnSession): List<String> {
        // A null body makes this a GET; an answer without a "servers" array of strings throws a
        // JSONException.
        val servers = call(session, null, "v1", "sessions", session.sessionId, "servers")
            .getJSONArray("servers")
        return List(servers.length()) { servers.getString(it) }
    }

    /**
     * POSTs body when given, else GETs; an empty answer reads as an empty object.
     */
    private suspend fun call(
        session: VpnSession?,
        body: JSONObject?,
        vararg path: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = baseUrl.toHttpUrl().newBuilder().apply { path.forEach { addPathSegment(it) } }.build()
        val request = Request.Builder()
            .url(url)
            .apply {
                if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
                if (session != null) header("Authorization", "Bearer ${session.token}")
            }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Takes the "message" field when the error body is JSON that has one; otherwise
                // the raw text, or "HTTP 503" and the like when the body is blank.
                val message = runCatching { JSONObject(text).getString("message") }.getOrNull()
                throw IOException(message ?: text.ifBlank { "HTTP ${response.code}" })
            }
            // A successful answer that is not JSON throws a JSONException here, not an
            // IOException.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }
}
