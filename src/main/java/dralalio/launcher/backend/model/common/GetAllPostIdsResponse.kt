/*
 * Models the "get_post_ids" reply as a WebSocketResponse subtype: a status code plus a nullable
 * list of integer post ids.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsResponse (
    @SerialName("status")
    override val status: Int,
    val data: List<Int>?
) : WebSocketResponse() {
    companion object {
    }
}
