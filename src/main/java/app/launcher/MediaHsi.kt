/*
 * Presents one active media session as a launcher list item with its title, subtitle, play/pause
 * and skip buttons and artwork, and sends button presses to the session's transport controls. The
 * constructor reads the session's current metadata and playback state, registers a
 * MediaController.Callback, and starts observing the shared artwork observable. Later metadata,
 * playback or artwork changes are reported to the model manager's playback listener, which is
 * expected to rebind the item through bind. Artwork is resolved in order: the metadata icon, then
 * a bitmap loaded in the background from the notification, then a tinted placeholder. release must
 * be called to undo the callback registration and the observeForever subscription.
 */
package app.launcher

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaHsi constructor(launcher: AppComponent, session: MediaSessionTracker.ActiveSession) : BlacklistEntry(launcher, 6), ClickableItem, Observer<ArtworkListener> {

    private val mediaController: MediaController
    val colorScheme: Int
    private val transportControls: MediaController.TransportControls

    /**
     * Can be replaced by bindHost after construction, so readers take the value current at the
     * time of the call.
     */
    private var notification: NotificationItem

    private var artwork: Drawable? = null
    /**
     * True while artwork should still be loaded from the notification, and false once a load
     * finishes or the notification is not a media one.
     */
    private var artworkPending: Boolean
    private var artworkJob: Job? = null

    private var iconDrawable: Drawable? = null

    private var description: MediaDescription? = null

    /**
     * Nullable, but the constructor sets it to true before reading the session state, so
     * updatePlaying's no-change check applies from the start.
     */
    private var playing: Boolean? = null

    // Start velocity of the play/pause button scale animation
    private val smallFlingDistance: Float
    // Start velocity of the skip animation; its sign follows the skip direction
    private val flingDistance: Float
    // Used when animating the play/pause button press
    private val pressSpring: SpringConfig
    // Used when animating skipping a track
    private val skipSpring: SpringConfig

    val hsiType: ClockType = ClockType.MUSIC_PLAYER

    var position: Int = 0
        private set

    private val dismissable: Boolean

    private var placeholderArt: Drawable? = null

    override fun isDismissable() = dismissable

    private val callback: MediaController.Callback

    private val host get() = launcher.modelManager

    /**
     * The getter ignores the stored value and gives 3 for a clearable notification, otherwise 0.
     */
    override var level: Int = 0; get() = when (notification.isClearable()) {
        true -> 3
        false -> 0
    }

    init {
        mediaController = session.controller
        colorScheme = session.id
        transportControls = mediaController.transportControls
        notification = session.notification
        description = mediaController.metadata?.description
        iconDrawable = createIconDrawable(description)
        val viewConfig = ViewConfiguration.get(launcher.context)
        // Both values are negative multiples of the minimum fling velocity, so with 50 px/s they
        // are -250 and -2.5.
        flingDistance = -viewConfig.scaledMinimumFlingVelocity * FLING_SCALE
        smallFlingDistance = -viewConfig.scaledMinimumFlingVelocity * SMALL_FLING_SCALE

        pressSpring = SpringConfig(1f).apply {
            damping = SPRING_DAMPING_PRESS
            stiffness = SPRING_STIFFNESS_PRESS
        }

        skipSpring = SpringConfig(0f).apply {
            damping = SPRING_DAMPING_SKIP
            stiffness = SPRING_STIFFNESS_SKIP
        }

        dismissable = true

        callback = object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) {
                description = mediaController.metadata?.description
                iconDrawable = createIconDrawable(description)
                notifyPlayingChanged(false)
            }

            override fun onPlaybackStateChanged(state: PlaybackState?) {
                state?.let { handlePlaybackState(it, true) }
            }
        }
        // Assumes the session is playing until its state is read on the next line, which passes
        // notify=false because nothing is bound yet.
        playing = true
        mediaController.playbackState?.let { handlePlaybackState(it, false) }
        mediaController.registerCallback(callback)
        // observeForever is not tied to a lifecycle, so this reference is held until release
        // removes it.
        launcher.lifecycleHelper.artworkObservable.observeForever(this)

        artworkPending = notification.isMedia()
    }

    /**
     * Buffering leaves playing unchanged, so the button does not flip between play and pause
     * during a brief stall; every state other than playing counts as paused.
     */
    private fun handlePlaybackState(state: PlaybackState, notify: Boolean) = when (state.state) {
        PlaybackState.STATE_BUFFERING -> {} // the playing state is kept while buffering
        PlaybackState.STATE_PLAYING -> updatePlaying(true, notify)
        else -> updatePlaying(false, notify)
    }

    /**
     * Only a real change is stored, and the listener is told only when notify is set, with
     * playbackChanged=true.
     */
    private fun updatePlaying(newPlaying: Boolean, notify: Boolean) {
        playing?.let {
            // No change
            if (it == newPlaying) {
                return
            }
        }
        playing = newPlaying
        if (notify) {
            notifyPlayingChanged(true)
        }
    }

    private fun notifyPlayingChanged(playbackChanged: Boolean) {
        host.playbackListener.onPlayingChanged(this, playbackChanged)
    }

    private fun skip(isNext: Boolean, view: View) {
        // Under a right-to-left layout the meaning of the buttons is swapped, so the next button
        // calls skipToPrevious.
        val visuallyNext = isNext xor ViewUtil.isRtl()

        if (visuallyNext) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }

        val spring = SpringAnimator(view, AnimationBase.TRANSLATION_X)
        spring.setSpring(skipSpring)
        // flingDistance is negative, so a visual next starts at +250 px/s with the example above,
        // and a visual previous starts at -250 px/s, before springing back to zero offset.
        spring.setStartVelocity(if (visuallyNext) -flingDistance else flingDistance)
        spring.setTargetValue(0f)
    }

    /**
     * Tries three routes in turn and stops at the first that succeeds: the notification's own
     * content click, the session's activity PendingIntent, and finally the main launcher activity
     * of the session's package.
     */
    private fun launchApp(view: View) {
        if (notification.handleContentClick(launcher, view)) {
            return
        }

        val pendingIntent = mediaController.sessionActivity
        if (LauncherUtil.sendPendingIntent(context, pendingIntent, null, view)) {
            return
        }

        val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mediaController.packageName)
        LauncherUtil.startActivityFromView(context, intent, view)
    }

    private fun setupArtwork(holder: MediaHsiViewHolder) {
        // A metadata icon always takes precedence, so no background load is started for it.
        if (iconDrawable != null) {
            iconDrawable?.let { holder.showIcon(it) }
            return
        }

        if (artworkPending) {
            artworkJob = launcher.launch {
                // Captures the notification before switching threads so the load uses the item
                // from when it started, even if bindHost replaces it meanwhile.
                val item = notification
                val drawable = withContext(Dispatchers.Default) {
                    loadArtwork(item)
                }

                // bindHost cancels the job when the notification changes, and this check keeps a
                // stale result from overwriting the state.
                if (!isActive) {
                    return@launch
                }

                artwork = drawable
                artworkPending = false
                artworkJob = null
                // The icon is checked again because metadata may have delivered one while the load
                // ran.
                val bg = iconDrawable ?: artwork ?: defaultArtwork
                holder.showArtwork(bg)
            }
            // The job is also handed to the holder, which can then refer to the load that is
            // filling it.
            holder.setArtworkJob(artworkJob)
        } else {
            val bg = artwork ?: defaultArtwork
            holder.showIcon(bg)
        }
    }

    private fun createIconDrawable(description: MediaDescription?): BitmapDrawable? {
        if (description != null) {
            return description.iconBitmap?.let { BitmapDrawable(context.getResources(), it) }
        }
        return null
    }

    /**
     * Built once and cached in placeholderArt, which onChanged clears so the next read uses the
     * new colors. The artwork observable must already hold a value, or the !! throws.
     */
    private val defaultArtwork: Drawable
        get() {
            placeholderArt?.let { return it }
            val placeholder = context.getDrawable(R.drawable.ic_music_note_24dp)
            val listener = launcher.lifecycleHelper.artworkObservable.value!!
            val colored = CrossfadeDrawable(placeholder, listener.primaryColor, listener.secondaryColor, 0.5f)
            placeholderArt = colored
            return colored
        }

    override fun onClick(holder: AppListAdapter2.BaseViewHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // A null playing state counts as paused, so the press sends play.
                if (playing == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }

                SpringAnimator(view, AnimationBase.SCALE_X).apply {
                    setSpring(pressSpring)
                    setStartVelocity(smallFlingDistance)
                    setTargetValue(1f)
                }
                SpringAnimator(view, AnimationBase.SCALE_Y).apply {
                    setSpring(pressSpring)
                    setStartVelocity(smallFlingDistance)
                    setTargetValue(1f)
                }
            }
            R.id.action_skip_next -> {
                skip(true, holder.itemView)
            }
            R.id.action_skip_prev -> {
                skip(false, holder.itemView)
            }
            else -> {
                launchApp(view)
            }
        }
    }

    override fun handleTap(holder: AppListAdapter2.BaseViewHolder, view: View?): Boolean {
        SubSettingsDialogFactory(launcher).openAtAGlanceDialog()
        return true
    }

    override fun bind(holder: AppListAdapter2.BaseViewHolder) {
        require(holder is MediaHsiViewHolder)

        holder.apply {
            headline.text = description?.title
            body.text = description?.subtitle
            val action = when (playing) {
                true -> pause
                else -> play
            }
            artworkView.setImageDrawable(action)
            setupArtwork(holder)
        }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // requestDismiss is tried first, and the base move handling runs only when it returns
        // false.
        if (!notification.requestDismiss(launcher, false)) {
            super.onItemMoved(fromPosition, toPosition)
        }
    }

    /**
     * Any change to the artwork colors drops the cached placeholder and asks for a rebind that
     * rebuilds it.
     */
    override fun onChanged(artworkListener: ArtworkListener) {
        placeholderArt = null
        notifyPlayingChanged(false)
    }

    fun bindHost(notificationItem: NotificationItem) {
        notification = notificationItem
        // With a metadata icon, the notification's artwork is never shown, so only the reference
        // is updated.
        if (iconDrawable != null) {
            return
        }

        artworkJob?.cancel()
        artworkPending = notificationItem.isMedia()
        // A pending load is started on the next bind through setupArtwork, while a non-media
        // notification only clears artwork left from the earlier one.
        if (artworkPending) {
            notifyPlayingChanged(false)
        } else if (artwork != null) {
            artwork = null
            notifyPlayingChanged(false)
        }
    }

    override fun toString() = TAG

    fun release() {
        // Must be called when the item is discarded. Otherwise the controller callback and the
        // forever observer keep this object reachable and keep notifying the host.
        mediaController.unregisterCallback(callback)
        launcher.lifecycleHelper.artworkObservable.removeObserver(this)
    }

    fun getPackageName() = mediaController.packageName

    companion object {
        private const val TAG = "AALuxRyTfOAmfV0HaoVaam6CzuU"
        // Multipliers of the minimum fling velocity for the skip and press animations
        private const val FLING_SCALE = 5.0f
        private const val SMALL_FLING_SCALE = 0.05f
        // Spring damping when pressing the play button
        private const val SPRING_DAMPING_PRESS = 0.6f
        // Spring damping when skipping to the next/previous track
        private const val SPRING_DAMPING_SKIP = 0.75f
        // Spring stiffness when pressing the play button
        private const val SPRING_STIFFNESS_PRESS = 400f
        // Spring stiffness when skipping to the next/previous track
        private const val SPRING_STIFFNESS_SKIP = 200f
    }
}
