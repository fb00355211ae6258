package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

import kotlinx.coroutines.CoroutineScope

/**
 * Stores a received post together with its vote options.
 */
internal class HandleMessageContinuation(
  private val streamModel: StreamModel,
  private val post: Post,
) : suspend (CoroutineScope) -> Unit? {
  /**
   * The scope is not used; the work runs on the caller's coroutine.
   */
  override suspend fun invoke(scope: CoroutineScope): Unit? {
    val repository = streamModel.app.database.streamDao()

    // Vote option rows carry post.id, so the post row is stored before them.
    repository.addVote(PostEntity(post))

    // Yields null when the post carries no vote options.
    return post.voteOptions?.let { options ->
      repository.setComments(options.map { VoteOptionEntity(it.id, post.id, it.data.toString()) })
    }
  }
}
