/*
 * Holds a flat copy of a backend Post, with its proOnly boolean stored as bit 0 of the mutable
 * flags field.
 */
package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

data class PostEntity (
    val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    val imgUrl: String?,
    val content: String?,
    var flags: Int
) {
    constructor(post: Post) :
        this(post.id, post.title, post.type, post.timestamp, post.imgUrl, post.content, if (post.proOnly) 0b1 else 0b0)
}
