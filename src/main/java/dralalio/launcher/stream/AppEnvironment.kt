/*
 * Displays stream posts in a RecyclerView, kept in a SortedList ordered newest first. The list's
 * callback forwards every insert, remove, move and change to the adapter's notify methods, so
 * callers only need to mutate posts. Each row is a shared base tile with a type-specific content
 * layout inserted into it. Only type 3 gets a poll holder, whose vote results are bound together
 * with the listener.
 */
package dralalio.launcher.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class AppEnvironment (private val listener: StreamModel) : RecyclerView.Adapter<AppEnvironment.PostViewHolder>() {
    open class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateView = itemView.findViewById<TextView>(R.id.stream_date)
        val titleView = itemView.findViewById<TextView>(R.id.stream_title)
        val separatorLine = itemView.findViewById<View>(R.id.stream_separator_line)
    }

    class PollViewHolder(itemView: View) : PostViewHolder(itemView) {
        val voteResults: VoteResultsView = itemView.findViewById(R.id.stream_vote_results)
    }

    inner class ItemCallback : SortedList.Callback<ClientPost>() {
        // Newest posts first
        override fun compare(o1: ClientPost, o2: ClientPost) = -o1.post.timestamp.compareTo(o2.post.timestamp)
        /**
         * Only title and timestamp are compared, so a difference in any other field does not count
         * as a content change and the row is not rebound.
         */
        override fun areContentsTheSame(oldItem: ClientPost, newItem: ClientPost) =
                oldItem === newItem || (oldItem.post.title == newItem.post.title && oldItem.post.timestamp  == newItem.post.timestamp)
        /**
         * Item identity relies on ClientPost's equality.
         */
        override fun areItemsTheSame(oldItem: ClientPost, newItem: ClientPost) = oldItem == newItem
        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)
    }

    val posts = SortedList(ClientPost::class.java, ItemCallback())

    override fun getItemViewType(position: Int) =
        posts[position].type

    override fun getItemCount() = posts.size()

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) = holder.run {
        titleView.text = posts[position].post.title
        dateView.text = dateFormat.format(Date(posts[position].post.timestamp))

        // The last row hides its separator; INVISIBLE keeps the line's space, so every tile keeps
        // the same height.
        val isLast = position == itemCount - 1
        separatorLine.visibility = if (isLast) View.INVISIBLE else View.VISIBLE

        when (this) {
            is PollViewHolder -> voteResults.bind(posts[position], listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val root = inflater.inflate(R.layout.stream_tile_base, parent, false) as ViewGroup

        // View types 1 to 4 select the content layout; any other value throws, so getItemViewType
        // must only return these.
        val contentView = inflater.inflate(when (viewType) {
            1    -> R.layout.stream_tile_chiplet
            2    -> R.layout.stream_tile_article
            3    -> R.layout.stream_tile_vote
            4    -> R.layout.stream_tile_giveaway
            else -> throw IllegalArgumentException("Invalid PostType")
        }, root, false)

        // Index 0 places the content ahead of the base tile's own children.
        root.addView(contentView, 0)

        // Only the vote layout gets a PollViewHolder, which the when check in onBindViewHolder
        // depends on.
        return if (viewType == 3) PollViewHolder(root) else PostViewHolder(root)
    }

    companion object {
        private val dateFormat: DateFormat = SimpleDateFormat.getDateInstance()
    }
}
