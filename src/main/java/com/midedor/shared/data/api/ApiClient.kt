/*
 * Builds one Ktor client that sends and receives JSON against baseUrl, attaches bearer tokens read
 * from TokenStorage, and turns error responses into exceptions. On a 401 the Auth plugin runs
 * refreshTokens, which calls AuthApi through this same ApiClient to swap the stored refresh token
 * for a new pair. The json instance is public, and content negotiation uses it too. After close
 * the client should not be used.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.storage.TokenStorage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ApiClient(
    private val baseUrl: String,
    internal val tokenStorage: TokenStorage,
) {
    /**
     * Extra server fields are skipped, and with coerceInputValues a null or unknown enum value for
     * a non-null field with a default takes that default.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        prettyPrint = false
        coerceInputValues = true
    }

    val httpClient = HttpClient {
        install(ContentNegotiation) {
            json(this@ApiClient.json)
        }
        HttpResponseValidator {
            validateResponse { response ->
                val statusCode = response.status.value
                // Every status of 400 or more becomes an Exception. A 401 reaches this validator
                // only after the Auth plugin has refreshed the tokens and retried, so it is final.
                if (statusCode >= 400) {
                    // If reading or parsing the body fails, the message falls back to the status
                    // code. For example, a 404 with {"message":"Not found"} throws "Not found",
                    // while a 500 with an HTML body throws "Error 500".
                    val body = try { response.bodyAsText() } catch (_: Exception) { "" }
                    val message = try {
                        val obj = Json.parseToJsonElement(body) as? JsonObject
                        (obj?.get("message") as? JsonPrimitive)?.content ?: "Error $statusCode"
                    } catch (_: Exception) { "Error $statusCode" }
                    throw Exception(message)
                }
            }
        }
        install(Auth) {
            bearer {
                loadTokens {
                    val access = tokenStorage.getAccessToken()
                    val refresh = tokenStorage.getRefreshToken()
                    // Both tokens must be stored; otherwise the request goes out with no
                    // Authorization header.
                    if (access != null && refresh != null) BearerTokens(access, refresh) else null
                }
                refreshTokens {
                    // With no stored refresh token there is no refresh, so the 401 goes on to the
                    // validator.
                    val refresh = tokenStorage.getRefreshToken() ?: return@refreshTokens null
                    try {
                        // Marked, so a 401 on the refresh itself does not start another refresh.
                        val tokens = AuthApi(this@ApiClient).refresh(refresh) { markAsRefreshTokenRequest() }
                        tokenStorage.saveAccessToken(tokens.accessToken)
                        tokenStorage.saveRefreshToken(tokens.refreshToken)
                        BearerTokens(tokens.accessToken, tokens.refreshToken)
                    } catch (_: Exception) {
                        // Clearing storage makes later loadTokens calls return null, and returning
                        // null here lets the 401 reach the validator.
                        tokenStorage.clearAll()
                        null
                    }
                }
                // Only requests to the base URL's host carry the token before any challenge; other
                // hosts get it only after a 401.
                sendWithoutRequest { request ->
                    request.url.host == Url(baseUrl).host
                }
            }
        }
        install(Logging) {
            logger = Logger.DEFAULT
            level = LogLevel.INFO
            // The Authorization value is masked in logs.
            sanitizeHeader { it == HttpHeaders.Authorization }
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        install(WebSockets)
        defaultRequest {
            // Relative request paths resolve against baseUrl, and each request defaults to a JSON
            // content type.
            url(baseUrl)
            contentType(ContentType.Application.Json)
        }
    }

    fun close() {
        httpClient.close()
    }
}
