/*
 * Carries the server's answer to a get_votes request: a status, the post id and an optional map of
 * vote data, with value-based equality and hashing over all three fields.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shares the get_votes serial name with the request, so the name alone tells the type apart only
 * within the response hierarchy.
 */
@Serializable
@SerialName("get_votes")
class GetVotesForPostResponse(override val status: Int,
                              val id: Int,
                              @Serializable(with = SparseIntArraySerializer::class)
                              val voteData: SparseIntArray?) : WebSocketResponse() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetVotesForPostResponse) return false

        if (status != other.status) return false
        if (id != other.id) return false
        if (voteData != other.voteData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status
        result = 31 * result + id
        // A null voteData adds 0: status 200, id 5 and no data give 31*(31*200+5) = 192355.
        result = 31 * result + (voteData?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GetVotesForPostResponse(status=$status, id=$id, voteData=$voteData)"
    }
}
