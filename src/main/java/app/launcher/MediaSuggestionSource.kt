/*
 * Decides whether a media suggestion row shows on the home screen. Purchase changes, refresh calls
 * and playback events all go through refreshSuggestions, which may add one music app to the feed
 * the first time and then sets suggestionsEnabled. That flag registers or unregisters a broadcast
 * receiver. The receiver and a scan of current output devices call setHeadsetPlugged and
 * setBluetoothConnected, and each change recomputes tutorialNeeded in updateVisibility and passes
 * the feed to the store. tutorialNeeded controls whether getItems and createItemView return
 * anything.
 */
package app.launcher

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException

class MediaSuggestionSource(component: AppComponent, homeScreen: HomeScreen) : SuggestionBase(component, homeScreen), PurchaseStateStore.PurchaseStateListener, ScrollbarCallback, ShortcutResolver {

    private val mediaStore: Feed = component.shareModel.getFeed()
    /**
     * Null below Marshmallow or when the service is not an AudioManager; refreshAudioDevices then
     * finds no outputs and reports both as disconnected.
     */
    private val audioManager: AudioManager?

    private var headsetPlugged: Boolean = false
    /**
     * Guards both register and unregister, so unregisterReceiver runs only on a receiver that was
     * registered.
     */
    private var receiverRegistered: Boolean = false
    /**
     * Holds the last result of updateVisibility; while true, getItems returns the feed and
     * createItemView builds holders.
     */
    private var tutorialNeeded: Boolean = false
    private var suggestionsEnabled: Boolean = false
    private val headsetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.getAction()) {
                Intent.ACTION_HEADSET_PLUG -> {
                    // Only 0 or 1 changes state; a missing extra yields -1 and is only logged.
                    val extraValue: Int = intent.getIntExtra("state", -1)
                    if (extraValue == 0 || extraValue == 1) {
                        setHeadsetPlugged(extraValue == 1)
                    } else {
                        logError(SwitchCaseException(extraValue))
                    }

                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // 10: the adapter has been turned off
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) == 10) {
                        setBluetoothConnected(false)
                    }

                }
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // A missing extra defaults to 0, so only an explicit state of 2 marks the link
                    // connected; any other state clears it.
                    setBluetoothConnected(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == 2)
                }
                else -> {
                    logError(SwitchCaseException(intent.getAction()))
                }
            }

        }
    }
    private var bluetoothConnected: Boolean = false
    /**
     * Read once at construction; when true, the row can show with no audio device attached,
     * provided suggestions are enabled.
     */
    private var extraSuggestionPending: Boolean = FeatureFlags.isExtraSuggestionsEnabled()

    init {
        this.audioManager = if (SdkVersionFlags.isAtLeastMarshmallow) component.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager else null
        component.purchaseManager.addPurchaseListener(this)
        component.appConfig.settings.addListener(this)
    }

    private fun setSuggestionsEnabled(value: Boolean) {
        // Returning early on an unchanged value stops the receiver from being registered or
        // unregistered twice.
        if (value == suggestionsEnabled) {
            return
        }
        suggestionsEnabled = value
        when (value) {
            true -> registerAudioReceiver()
            false -> unregisterAudioReceiver()
        }
    }

    private fun refreshSuggestions() {
        // Seeding needs the lifetime purchase and runs at most once, because the key is written
        // even when no app matches.
        if (!getContext().getPreferences().getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false) && getContext().purchaseManager.getPurchaseState().getLifetime()) {
            // Keeps apps with bit 0x10 set in category and picks the highest tier; with tiers 2
            // and 5 the tier-5 app wins, and no match gives null.
            val musicItem: AppEntry? = getContext().shareModel.apps.filter { (it.category.toLong() and 0x10L) == 16L }.maxByOrNull { it.tier }
            
            getContext().getPreferences().edit().putBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true).apply()
            if (musicItem != null) {
                mediaStore.add(musicItem)
            }

        }

        // Needs both a non-empty feed and the lifetime purchase; losing either unregisters the
        // receiver.
        setSuggestionsEnabled(!mediaStore.items.isEmpty() && getContext().purchaseManager.getPurchaseState().getLifetime())
    }

    override fun matches(showType: Choice): Boolean {
        return when (showType) {
            // Stays true until TutorialDismisser writes false.
            Choice.MEDIA_EXPLANATION -> getContext().getPreferences().getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
            else -> throw SwitchCaseException(showType)
        }

    }

    override fun onPurchaseStateChanged(flags: PurchaseFlags) {
        refreshSuggestions()
    }

    override fun onDestroy() {
        unregisterAudioReceiver()
    }

    fun onRefresh() {
        refreshSuggestions()
    }

    fun onPlaybackChanged(i: Int) {
        // Any value other than 1 is ignored.
        if (i != 1) {
            return
        }

        refreshSuggestions()
    }

    override fun createItemView(entry: AppEntry): ItemView? {
        if (tutorialNeeded) {
            // The entry's position in the feed becomes the holder's index; an entry not in the
            // feed gets null.
            val index: Int = mediaStore.items.indexOf(entry)
            if (index >= 0) {
                return ContextualItemHolder(getContext(), HomeSectionType.MUSIC, index, R.drawable.ic_music_note_on_wallpaper_24dp, entry)
            }
        }

        return null
    }

    override fun resolve(showType: Choice, container: ActionRow.ItemHost): ActionRow {
        return when (showType) {
            Choice.MEDIA_EXPLANATION -> ActionRow(container, R.string.tutorial_music, iconRes = R.drawable.ic_music_note_24dp, onClick = TutorialDismisser)
            else -> throw SwitchCaseException(showType)
        }

    }

    override fun onHostStarted(time: Long) {
        // Safe to call repeatedly: registerAudioReceiver returns early when already registered or
        // when suggestions are disabled.
        registerAudioReceiver()
    }

    override fun getItems(): List<AppEntry> = if (tutorialNeeded) mediaStore.items else emptyList()


    private fun setBluetoothConnected(value: Boolean) {
        if (value != bluetoothConnected) {
            bluetoothConnected = value
            updateVisibility()
        }
    }

    private fun setHeadsetPlugged(value: Boolean) {
        if (value != headsetPlugged) {
            headsetPlugged = value
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        // Example: enabled, no Bluetooth, headset plugged gives true; disabled gives false
        // whatever devices are attached.
        val newValue: Boolean = suggestionsEnabled && (bluetoothConnected || headsetPlugged || extraSuggestionPending)
        if (newValue == tutorialNeeded) {
            return
        }

        tutorialNeeded = newValue
        // The tutorial is offered only on a change from false to true, and only while its
        // preference is still true.
        if (tutorialNeeded && getContext().getPreferences().getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)) {
            getContext().analytics.show(Choice.MEDIA_EXPLANATION, this)
        }

        // The full feed is passed whether the row is being shown or hidden.
        getStore().updateItems(mediaStore.items)
    }

    private fun unregisterAudioReceiver() {
        if (!receiverRegistered) {
            return
        }
        getContext().getContext().unregisterReceiver(headsetReceiver)
        receiverRegistered = false
    }

    private fun refreshAudioDevices() {
        var headsetConnected: Boolean = false
        // This local shadows the field; the field is updated only through setBluetoothConnected
        // below.
        var bluetoothConnected: Boolean = false
        val outputDevices: Array<AudioDeviceInfo>? = if (SdkVersionFlags.isAtLeastMarshmallow) audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) else null
        if (outputDevices != null) {
            val length: Int = outputDevices.size
            var i: Int = 0
            while (i < length) {
                val audioDeviceInfo: AudioDeviceInfo = outputDevices[i]
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    headsetConnected = true
                } else if (audioDeviceInfo.getType() == 8) {
                    // 8: Bluetooth A2DP output
                    bluetoothConnected = true
                }

                i++
            }

        }

        // The setters call updateVisibility only when a value changes. If neither changes, the
        // call below still recomputes, so the extra-suggestions flag alone can show the row.
        setHeadsetPlugged(headsetConnected)
        setBluetoothConnected(bluetoothConnected)
        if (extraSuggestionPending) {
            updateVisibility()
        }
    }

    private fun registerAudioReceiver() {
        if (receiverRegistered || !suggestionsEnabled) {
            return
        }

        // Scans current outputs first, so the state reflects devices already attached rather than
        // waiting for the next broadcast.
        refreshAudioDevices()
        val intentFilter: IntentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
        getContext().getContext().registerReceiver(headsetReceiver, intentFilter)
        receiverRegistered = true
    }

    /**
     * Used as the onClick of the tutorial row built in resolve.
     */
    internal object TutorialDismisser : (ActionRow, View) -> Unit {
        override fun invoke(row: ActionRow, view: View) {
            hideTutorial(row, view)
        }
        fun hideTutorial(row: ActionRow, view: View) {
            // Writing false stops matches and updateVisibility from offering the tutorial again;
            // the row's choice is then resolved through analytics.
            row.core.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false).apply()
            // the card goes away once answered
            row.core.analytics.resolve(row.choice, row.action)
        }
    }
}
