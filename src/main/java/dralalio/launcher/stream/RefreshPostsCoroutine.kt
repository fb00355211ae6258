package dralalio.launcher.stream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes the cached stream posts and requests the ones missing from the cache.
internal class RefreshPostsCoroutine(private val streamModel: StreamModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (streamModel.postList.isEmpty()) {
            val postIds =
                streamModel.app.sharedPreferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)
            if (postIds != null) {
                streamModel.postList.addAll(
                    postIds.splitToSequence(",")
                        .map(String::toInt)
                        .asIterable()
                )
            }
            if (streamModel.postList.isEmpty()) {
                return
            }
        }
        val cachedPostIds = HashSet<Int>()
        val postDataSource = streamModel.app.database.postDataSource
        for (vote in postDataSource.getVotes(streamModel.postList)) {
            cachedPostIds.add(vote.id)
            val post = ClientPost(vote, postDataSource.getComments(vote.id), streamModel.app.currentUser)
            withContext(Dispatchers.IO) {
                streamModel.posts[post.post.type] = post
                streamModel.view.adapter.addPost(post)
            }
        }
        val s = "Posts found in cache: [" + cachedPostIds.joinToString() + "]"
        for (id in streamModel.postList) {
            if (id !in cachedPostIds) {
                streamModel.requestPost(id)
            }
        }
        postDataSource.removeComments(streamModel.postList)
    }
}
