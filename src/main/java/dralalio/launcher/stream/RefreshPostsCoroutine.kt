/*
 * Loads cached stream posts for the model's post ids, restoring those ids from preferences when
 * none are held, and publishes each post on the main thread. Ids with no cached vote are requested
 * through requestPost, and stored comments for all ids are removed last.
 */
package dralalio.launcher.stream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes the cached stream posts and requests the ones missing from the cache.
internal class RefreshPostsCoroutine(private val streamModel: StreamModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Preferences are read only when no ids are held; "3,7" yields 3 and 7, and a non-numeric
        // entry makes toInt throw.
        if (streamModel.postIds.isEmpty()) {
            val postIds =
                streamModel.app.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)
            if (postIds != null) {
                streamModel.postIds.addAll(
                    postIds.splitToSequence(",")
                        .map(String::toInt)
                        .asIterable()
                )
            }
            if (streamModel.postIds.isEmpty()) {
                return
            }
        }
        val cachedPostIds = HashSet<Int>()
        val postDataSource = streamModel.app.database.streamDao()
        for (vote in postDataSource.getVotes(streamModel.postIds)) {
            cachedPostIds.add(vote.id)
            val post = ClientPost(vote, postDataSource.getComments(vote.id), streamModel.json)
            // The map and the list are updated on the main dispatcher, one post at a time.
            withContext(Dispatchers.Main) {
                streamModel.posts.put(post.post.id, post)
                streamModel.postList.posts.add(post)
            }
        }
        val s = "Posts found in cache: [" + cachedPostIds.joinToString() + "]"
        for (id in streamModel.postIds) {
            if (id !in cachedPostIds) {
                streamModel.requestPost(id)
            }
        }
        // Runs only after the cached comments were read into ClientPost objects.
        postDataSource.removeComments(streamModel.postIds)
    }
}
