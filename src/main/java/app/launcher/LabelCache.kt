/*
 * Computes a swipe-flag value for an item. A listed item gets its position plus 3, a fixed package
 * set or a matching type mask gives 2, and otherwise the result is 1 when extended and 0 when not.
 */
package app.launcher

import dralalio.launcher.util.LauncherUtil

class LabelCache(private val items: List<ItemInfo>) {

	companion object {
		private val packageNames by LauncherUtil.unsafeLazy {
			setOf("com.google.android.apps.photos", "com.google.android.apps.maps", "com.google.android.gm", "com.google.android.deskclock", "com.whatsapp", "com.facebook.orca", "com.google.android.youtube", "com.spotify.music", "com.instagram.android", "com.snapchat.android", "com.viber.voip", "com.twitter.android", "com.google.android.music", "com.google.android.calendar", "com.netflix.mediaclient", "bbc.iplayer.android")
		}
	}

	fun getSwipeFlags(item: ItemInfo, type: Long, extended: Boolean): Int {
		if (items.isNotEmpty()) {
			// The first equal entry wins, so position 0 returns 3, which keeps listed results
			// apart from 0 to 2.
			val index = items.indexOf(item)
			if (index >= 0) {
				return index + 3
			}
		}
		if (packageNames.contains(item.packageName)) {
			return 2
		}
		if (type == 0L) {
			// do nothing
		} else if ((type and 0x601f40L) == 0x601f40L) {
			return 2
		} else if ((type and 0x70000L) == 0x70000L) {
			return 2
		}
		if (!extended) {
			return 0
		}
		return 1
	}
}
