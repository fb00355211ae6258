/*
 * Shows a home-screen tile with a clock, date, weather, battery level and the next calendar event,
 * all taken from the launcher's at-a-glance controller. The constructor finds the child views,
 * sets click and long-click handling, and calls updateState once so the tile has content before it
 * is attached. While attached, a listener registered with the controller calls updateState on each
 * change. updateState compares the new info against the last applied info and rewrites only the
 * sections that changed. Releasing a touch on the tile passes a wallpaper tap at the screen point
 * of the release.
 */
package app.launcher

import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

class AtAGlanceTile(
	component: AppComponent,
	handler: TileInteractionHandler,
	group: ViewGroup
) : ItemAdapter.Holder(component, handler, LayoutInflater.from(group.context).inflate(R.layout.home_tile_at_a_glance, group, false)) {
	val clockViewGetter: TextView
	val dateView: TextView
	private val thumbnail: ImageView
	private val detail: TextView
	private val batteryTextView: TextView
	private val badge: ImageView
	val agendaContainer: View
	val primaryEventView: TextView
	private val secondaryEventView: TextView
	
	/**
	 * Last info applied to the views. It stays null until the first updateState, so that first
	 * call treats every section as changed.
	 */
	private var currentState: AtAGlanceController.AtAGlanceInfo? = null

	init {
		clockViewGetter = itemView.findViewById(R.id.clock)
		dateView = itemView.findViewById(R.id.date)
		thumbnail = itemView.findViewById(R.id.weather_icon)
		detail = itemView.findViewById(R.id.weather_temperature)
		batteryTextView = itemView.findViewById(R.id.battery_text)
		badge = itemView.findViewById(R.id.battery_icon)
		primaryEventView = itemView.findViewById(R.id.event_text_primary)
		secondaryEventView = itemView.findViewById(R.id.event_text_secondary)
		agendaContainer = itemView.findViewById(R.id.agenda_container)
		
		// The clock and agenda views get both listeners, so either one opens or long-presses the
		// tile in the same way.
		handler.attachClickListener(this, clockViewGetter)
		handler.attachClickListener(this, agendaContainer)
		handler.attachLongClickListener(this, clockViewGetter)
		handler.attachLongClickListener(this, agendaContainer)
		clockViewGetter.typeface = component.editor.fontSet.pickTypeface(true, false)
		val context = itemView.context
		val icon = MediaIcon(ResourceUtils.getDrawable(context, R.drawable.ic_flash_small_on_wallpaper))
		icon.adjustForWallpaper(context)
		badge.setImageDrawable(icon)
		
		// Fills the views now rather than waiting for attach, so the tile is never measured empty.
		updateState()
		
		itemView.setOnTouchListener(ItemTouchListener(component))
		// glanceListener is a getter that builds a new object on every read, but it is read only
		// here. The object added on attach is therefore the same one removed on detach.
		itemView.addOnAttachStateChangeListener(glanceListener)
	}

	// While the tile is shown it follows the controller's weather, battery and event changes.
	private val glanceListener: View.OnAttachStateChangeListener
		get() = object : View.OnAttachStateChangeListener, AtAGlanceController.AtAGlanceListener {
			override fun onViewAttachedToWindow(v: View) = launcherComponent().atAGlanceController.addListener(this)
			override fun onViewDetachedFromWindow(v: View) = launcherComponent().atAGlanceController.removeListener(this)
			override fun onChanged() = updateState()
		}
	
	override fun canSwipe(): Boolean = true

	val clockView: TextView
		get() = clockViewGetter

	// Shows the current clock, weather, battery and event state before the tile is measured.
	fun refreshLayout() = updateState()
	
	fun updateState() {
		val controller = launcherComponent().atAGlanceController
		val glanceInfo = controller.glanceInfo
		val oldEvent = currentState?.event
		val newEvent = glanceInfo.event
		val now = System.currentTimeMillis()
		
		// Event texts depend on the current time and may need refreshing even when the event is unchanged
		if (oldEvent != newEvent
			|| (newEvent != null
				&& newEvent.isShownAt(now)))
		{
			val summary = newEvent?.summaryText
			if (summary.isNullOrEmpty()) {
				primaryEventView.visibility = View.GONE
			} else {
				primaryEventView.visibility = View.VISIBLE
				primaryEventView.text = summary
			}
			val time = newEvent?.formatTimeRange(now)
			if (time.isNullOrEmpty()) {
				secondaryEventView.visibility = View.GONE
			} else {
				secondaryEventView.visibility = View.VISIBLE
				secondaryEventView.text = time
			}
		}
		
		// Once the event is handled, identical info needs no further work. In that case
		// currentState keeps the old reference.
		if (currentState == glanceInfo) {
			return
		}
		val oldWeather = currentState?.weather
		val newWeather = glanceInfo.weather
		
		if (oldWeather != newWeather) {
			val temperature = newWeather?.temperatureText
			if (temperature.isNullOrEmpty()) {
				detail.visibility = View.GONE
			} else {
				detail.visibility = View.VISIBLE
				detail.text = temperature
			}
			// The icon follows whether weather exists at all, so it can show even when the
			// temperature text is empty and hidden.
			thumbnail.visibility = if (newWeather != null) View.VISIBLE else View.GONE
			val imageView = thumbnail.findViewById<AppCompatImageView>(ViewIds.WEATHER_ICON)
			imageView.setImageDrawable(newWeather?.getIcon(itemView.context))
		}
		
		val oldBattery = currentState?.battery
		val newBattery = glanceInfo.battery
		
		if (oldBattery != newBattery) {
			val percentage = newBattery?.percentage
			if (percentage.isNullOrEmpty()) {
				batteryTextView.visibility = View.GONE
			} else {
				batteryTextView.visibility = View.VISIBLE
				batteryTextView.text = percentage
			}
			// A null battery or one that is not charging hides the badge.
			badge.visibility = if (newBattery?.isCharging == true) View.VISIBLE else View.GONE
		}
		
		// Stored only after every section is applied, so the next call compares against what is
		// actually on screen.
		currentState = glanceInfo
	}
	
	override fun toString(): String = "DgvlzxaLevE4U1sIb5RB{" + super.toString() + "}"
	
	private class ItemTouchListener(
		private val launcherComponent: AppComponent
	) : View.OnTouchListener {
		override fun onTouch(view: View, event: MotionEvent): Boolean {
			if (event.action == MotionEvent.ACTION_UP) {
				val location = IntArray(2)
				for (i in 0..1) {
					location[i] = 0
				}
				view.getLocationOnScreen(location)
				// Screen position of the released pointer
				val point = Point(location[0], location[1])
				val actionIndex = event.actionIndex
				// Adds the pointer's offset inside the view to the view's screen origin. For
				// example, a view at (0, 300) released at (40, 25) gives (40, 325).
				point.x += event.getX(actionIndex).toInt()
				point.y += event.getY(actionIndex).toInt()
				launcherComponent.appConfig.withActivity { reference: WeakReference<BaseActivity> ->
					val activity = reference.get()
					if (activity != null) {
						// The tap is sent only while the activity is still alive and has a window
						// token. Otherwise it is dropped.
						val binder = WindowUtils.getWindowToken(activity)
						if (binder != null) {
							launcherComponent.lifecycleHelper.sendWallpaperTap(binder, point)
						}
					}
				}
			}
			// Returning false leaves the event unconsumed, so the click and long-click listeners
			// still receive it.
			return false
		}
	}
}
