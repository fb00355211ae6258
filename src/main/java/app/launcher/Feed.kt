/*
 * Keeps one feed's ordered list of app entries in memory and mirrors it in an atomic reference,
 * always swapping in a new list rather than editing one in place. addItems, removeItems and
 * replaceItems each compare against the current list and swap the result in through updateItems.
 * When type is 0 they notify the change listeners that accept this id, and then the whole list is
 * saved on the IO dispatcher. Entries newly added here are also removed from any parent feeds set
 * earlier with setParentFeeds.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal open class Feed : FeedBase, Iterable<AppEntry>, ItemMarker {
	var items = emptyList<AppEntry>()
		private set
	/**
	 * Mirrors items for currentItems; the constructor and updateItems set both together so they
	 * stay equal.
	 */
	private val itemsHolder = AtomicReference(items)
	private var parentFeeds : List<Feed>? = null

	constructor(feedManager : FeedManager, core : CoreComponent, id : Int, type : Int) :
			super(feedManager, core, id, type)

	constructor(feedManager : FeedManager, core : CoreComponent, id : Int, type : Int, items : List<AppEntry>) :
			super(feedManager, core, id, type) {
		this.items = items
		itemsHolder.set(this.items)
	}

	open val isSaveEnabled get() = true

	private fun save() {
		if (!isSaveEnabled) return
		// The list is captured before launching, so the background save writes the list as it is
		// now even if items changes afterwards.
		val items = items
		val taskName = "Save feed: $this"
		core.launch(Dispatchers.IO) {
			try {
				// A list with duplicates fails this check, and the exception is caught and
				// reported below, so that list is never written.
				require(items.distinct().count() == items.count())

				core.database.controller.save(id, type, items)
			} catch(e : Exception) {
				ErrorReporter.recordException(e)
			}
		}
	}

	// Removes the given items from every parent feed.
	private fun notifyParents(items : List<AppEntry>) {
		parentFeeds?.forEach { it.removeItems(items) }
	}

	override fun addItems(items : List<AppEntry>) {
		val oldItems = this.items
		// Example: old [a, b] and argument [b, c, c] give toAdd [c], so the new list is [a, b, c].
		val toAdd = items.filter { !oldItems.contains(it) }.distinct()

		if(toAdd.isEmpty()) {
			return
		}
		toAdd.forEach { it.requirePersistable() }

		updateItems(oldItems + toAdd)

		if(type == 0) {
			toAdd.forEach { item -> feedManager.changeListeners.filter { it.accepts(id) }.forEach { it.onItemAdded(id, item) } }
		}
		notifyParents(toAdd)
		save()
	}

	override fun removeItems(items : List<AppEntry>, notifyListeners : Boolean) {
		val oldItems = this.items
		if(oldItems.isEmpty()) {
			return
		}
		// The result follows the feed's order, not the order of the argument.
		val toRemove = oldItems.filter { items.contains(it) }
		if(toRemove.isEmpty()) {
			return
		}
		toRemove.forEach { it.requirePersistable() }

		val newValues = oldItems.filter { !toRemove.contains(it) }.toList()

		updateItems(newValues)

		if(notifyListeners && type == 0) {
			toRemove.forEach { item -> feedManager.changeListeners.filter { it.accepts(id) }.forEach { it.onItemRemoved(id, item) } }
		}
		save()
	}

	override fun replaceItems(items : List<AppEntry>) {
		val oldItems = this.items
		val newValues = items.distinct()
		newValues.forEach { it.requirePersistable() }

		updateItems(newValues)

		if(type == 0) {
			// Example: old [a, b] and new [b, c] give toAdd [c] and toRemove [a].
			val toAdd = newValues - oldItems
			val toRemove = oldItems - newValues
			feedManager.changeListeners.filter { it.accepts(id) }.forEach { it.onItemsChanged(id, oldItems, items, toAdd, toRemove) }
			notifyParents(toAdd)
		}
		save()
	}

	override fun enqueueAll(items : List<ItemInfo>) = addItems(items)

	override fun dequeueAll(items : List<ItemInfo>) = removeItems(items, true)

	override fun remove(items : List<ItemInfo>, focus : Boolean) = removeItems(items, focus)

	open fun hasItems() = items.any()
	fun currentItems() = itemsHolder.get() ?: emptyList()

	/**
	 * Swaps the list in with no persistable check, no listeners, no parent update and no save.
	 */
	fun assignItems(items : List<AppEntry>) {
		updateItems(items)
	}

	/** Whether [item] is in the feed. */
	fun matches(item : AppEntry) = contains(item)

	fun add(item : AppEntry) = addItems(listOf(item))

	fun remove(item : AppEntry) = removeItems(listOf(item))

	fun indexOfItem(item : AppEntry) = items.indexOf(item)
	operator fun contains(item : AppEntry) = items.contains(item)
	override fun iterator() = items.iterator()

	/**
	 * Equality and hash use only id, so the type and items are ignored.
	 */
	override fun equals(other : Any?) = other is Feed && other.id == id
	override fun hashCode() = id

	override fun toString() = "${describe()}: $items"

	/**
	 * Only type 0 maps known ids to names; every other case falls back to a generic label.
	 */
	private fun describe() = when(type) {
		0 -> when(id) {
			1 -> "Media"
			2 -> "Imported"
			4 -> "Favorites"
			5 -> "Home widget"
			6 -> "Most used"
			7 -> "Most used blacklist"
			9 -> "Blacklist"
			else -> "DefaultFeed($id)"
		}
		1 -> "ActionFeed($id)"
		2 -> "ContextualFeed($id)"
		3 -> "ActionWidgetFeed($id)"
		else -> "Feed($type|$id)"
	}

	private fun updateItems(newItems : List<AppEntry>) {
		this.items = newItems
		itemsHolder.set(this.items)
	}

	fun setParentFeeds(parentFeedList : List<Feed>) {
		this.parentFeeds = parentFeedList
	}
}
