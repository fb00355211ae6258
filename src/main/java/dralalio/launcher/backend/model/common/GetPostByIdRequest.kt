/*
 * Builds the "get_post" request, a WebSocketRequest subtype that carries only the integer id of
 * one post.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdRequest (
    private val id: Int
) : WebSocketRequest() {
    companion object {
    }
}
