/*
 * Wraps a backend Post with a list view type and per-row vote state. It can be built from a server
 * post, from a local title, or from a stored post row plus its vote option rows, whose data
 * strings are parsed as JSON.
 */
package dralalio.launcher.stream

import android.util.SparseIntArray
import kotlinx.serialization.json.Json
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption

data class ClientPost(val type: Int, val post: Post) {
    /**
     * Declared in the body, so neither this nor voted takes part in equals, hashCode or copy.
     */
    var voteCounts: SparseIntArray? = null
    // Set once the user voted: the row shows the results from then on
    var voted = false

    companion object {
        fun createLocal(title: String, now: Long) =
            ClientPost(1, title, now)

        // View type by post type: 4 for giveaways, 3 for votes, 2 for any other post
        private fun typeOf(post: Post) = when (post.type) {
            "giveaway" -> 4
            "vote" -> 3
            else -> 2
        }
    }

    constructor(type: Int, title: String, now: Long) : this(type, Post(
        id = 0,
        title = title,
        type  = "local",
        proOnly = false,
        timestamp  = now
    ))

    constructor(post: Post) : this(typeOf(post), post)

    constructor(r: PostEntity, list: List<VoteOptionEntity>, json: Json) : this(Post(
        id        = r.id,
        title     = r.title,
        type      = r.type,
        proOnly   = r.flags and 1 == 1,
        timestamp = r.timestamp,
        imgUrl    = r.imgUrl,
        content   = r.content,
        voteOptions = if (list.isEmpty()) { null }
        else {
            list.map { ro ->
                VoteOption(
                    id     = ro.id,
                    data = json.parseToJsonElement(ro.data)
                )
            }
        }
    ))
}
