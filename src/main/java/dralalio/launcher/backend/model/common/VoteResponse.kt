/*
 * Serializable vote reply whose serial name is "vote", extending WebSocketResponse with one status
 * code that alone decides its equality, hash and text.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
class VoteResponse(override val status: Int): WebSocketResponse() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VoteResponse) return false

        return status == other.status
    }

    override fun hashCode(): Int {
        // Status alone is the hash, matching equals.
        return status
    }

    override fun toString(): String {
        return "VoteResponse(status=$status)"
    }

}
