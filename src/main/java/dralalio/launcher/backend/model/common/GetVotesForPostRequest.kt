/*
 * A websocket request for one post's votes, serialized under the name get_votes; equality, hashing
 * and text form all use only its id.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_votes")
class GetVotesForPostRequest(val id: Int) : WebSocketRequest() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetVotesForPostRequest) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // The id itself is the hash, which matches equals comparing nothing but id.
        return id
    }

    override fun toString(): String {
        return "GetVotesForPostRequest(id=$id)"
    }
}
