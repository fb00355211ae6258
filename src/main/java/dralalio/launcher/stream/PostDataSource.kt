package dralalio.launcher.stream

/** Room DAO of the Post and VoteOption tables; [PostVoteDaoImpl] implements it. */
abstract class PostDataSource {

    /**
     * Stores the given vote option rows.
     */
    abstract fun setComments(votes: List<VoteOptionEntity>)

    // Deletes every post whose id is not in the given list.
    abstract fun removeComments(ids: List<Int>)

    abstract fun getComments(i: Int): List<VoteOptionEntity>

    /**
     * Returns post rows for the given ids.
     */
    abstract fun getVotes(postIds: List<Int>): List<PostEntity>

    abstract fun addVote(postEntity: PostEntity)
}
