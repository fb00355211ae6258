package dralalio.launcher.purchase

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.HttpUtils
import dralalio.launcher.util.PVException
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Signs a purchase in at the purchase server: the server checks the purchase token with Google Play and answers
 * with a sign-in token (a JWT) that proves the entitlement, or with none when the purchase is not valid.
 */
object JwtService {
    const val LOGIN_URL = "https://launcher.example/api/login"

    /** Returns the new JWT, or null when the server refuses the purchase. */
    @Throws(PVException::class)
    fun fetchJwt(json: Json, client: OkHttpClient, entitlement: PurchaseEntitlement, oldJwt: String?,
                 device: DeviceIdentity.Info): String? {
        // The previous JWT, if any (null otherwise), goes along with the purchase token and device
        // id.
        val body = json.encodeToString(LoginRequest.serializer(),
            LoginRequest(entitlement.purchaseToken, entitlement.sku, device.deviceId, oldJwt))
        val request = Request.Builder()
            .url(LOGIN_URL)
            .post(body.toRequestBody(HttpUtils.jsonMediaType))
            .build()
        // A network failure, or a call that can't be executed, gives error code 0.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw PVException(0, entitlement, e)
        } catch (e: IllegalStateException) {
            throw PVException(0, entitlement, e)
        }
        response.use {
            // 200 goes on to the body. 401 and 403 are a refusal (null). 404 gives code 1, 5xx
            // gives 2, and any other code, including other 2xx and 3xx, gives 3.
            when (val code = response.code) {
                200 -> {
                }
                401, 403 -> return null
                404 -> throw PVException(1, entitlement, HttpException(code))
                else -> throw PVException(if (code >= 500) 2 else 3, entitlement, HttpException(code))
            }
            val text = try {
                // A missing body gives code 3; a read failure gives code 2.
                response.body?.string() ?: throw PVException(3, entitlement, RuntimeException("Empty response body"))
            } catch (e: IOException) {
                throw PVException(2, entitlement, e)
            }
            val login = try {
                json.decodeFromString(LoginResponse.serializer(), text)
            } catch (e: SerializationException) {
                throw PVException(3, entitlement, e)
            }
            // A server error field means refusal, even when a token is also present.
            if (login.err != null) {
                return null
            }
            // Null when the response carries no token.
            return login.signInToken
        }
    }
}
