/*
 * Shows an FM tuner screen: the user picks a frequency, starts or stops reception, and finds a
 * nearby relay station from the device location. Reception is driven in one of two ways. When no
 * controller session exists, the tuner is commanded through FmApi content-provider queries, and a
 * status broadcast reports back. Otherwise playback goes through the controller's recorder and
 * RequestTask, and status events from the controller refresh the screen. Every frequency change
 * goes through saveFrequency, which stores the value and place and restarts playback while
 * listening. refreshUi then redraws the buttons and status label from the latest status.
 */
package jp.solvolor.Player

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.obnotor.FmApi
import app.obnotor.GuideParser
import app.obnotor.PlayStopReason
import app.obnotor.Station
import app.obnotor.StationFrequencyMap
import app.beacon.FmService
import app.beacon.FmTracker
import app.feed.ListenLogger
import app.feed.MediaTracker
import app.feed.PlayStatusReceiver
import app.feed.RequestTask
import app.feed.StatusCodeNames
import jp.solvolor.Player.common.FmTunerOnlyService
import jp.solvolor.Player.view.FrequencyView
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException
import org.json.JSONObject
import jp.solvolor.LibUtil.ThreadUtil

/**
 * The fragment is its own click listener for the five buttons bound in onViewCreated. It expects
 * arguments built by createFragment, and it assumes the hosting activity or delegate supplies a
 * controller.
 */
class FmTunerFragment : BaseFragment(), View.OnClickListener {
    private lateinit var ivStation: ImageView
    private lateinit var tvStation: TextView
    private lateinit var btnFreqLeft: View
    private lateinit var btnFreqRight: View
    private lateinit var etFreq: TextView
    private lateinit var fvFreq: FrequencyView
    private lateinit var btnPlay: ImageButton
    private lateinit var btnStop: ImageButton
    private lateinit var btnRelayStation: View
    /**
     * The committed frequency, on the same scale as the range set on fvFreq (76000 to 108000). It
     * is written only by onViewCreated and saveFrequency.
     */
    private var frequency: Int = 0
    /**
     * Place label paired with frequency. updatePlaybackUi shows it as the relay line unless it is
     * empty or equals the main-station label.
     */
    private var place: String? = ""
    private var station: Station? = null
    /**
     * Held only so the play-tracking calls in onClick can pass it along. It stays null unless
     * setCallback is called.
     */
    private var callback: GuideParser.ProgramItem? = null
    /**
     * Area id taken from the "aor_id" argument, or "" when absent. It is passed to RequestTask and
     * to the play-change trackers.
     */
    private var aorId: String = ""
    /**
     * True only while showFrequency writes etFreq, so the text watcher can tell its own writes
     * apart from user typing.
     */
    private var updatingFrequency: Boolean = false
    /**
     * Last tuner status JSON, set from the broadcast receiver, fetchStatus, requestStart or
     * requestStop. It is read for "FmOn" in FM mode, and it stays null until the first status
     * arrives.
     */
    private var status: JSONObject? = null
    /**
     * elapsedRealtime of the last unplug warning, used to space those warnings at least 1000 ms
     * apart.
     */
    private var lastUnplugTime: Long = 0

    /**
     * Controller listener, used only outside FM mode and added and removed in onResume and
     * onPause. It redraws the screen on the three listed event codes and ignores all others.
     */
    private val statusCallback = object : StatusCodeNames() {
        override fun onEvent(value: Int) {
            when (value) {
                201,
                202,
                203 -> refreshUi()
            }
        }
    }

    /**
     * FM-mode receiver. Status arrives as a JSON string in the "status" extra. Malformed JSON is
     * printed and dropped, which keeps the previous status. A missing extra does nothing.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != "jp.solvolor.hybridradio.ACTION_RADIO_STATUS") {
                return
            }
            intent?.getStringExtra("status")?.let {
                try {
                    this@FmTunerFragment.status = JSONObject(it)
                    refreshUi()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Turns typed frequency text into a tuning change. Text that is unparsable or out of range is
     * left alone until it becomes valid.
     */
    private val frequencyTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        // showFrequency raises the updating flag while it writes the field. Returning here keeps
        // the program's own writes from feeding back into saveFrequency.
        override fun afterTextChanged(s: Editable) {
            if (isUpdatingFrequency()) {
                return
            }
            val typedFrequency = readFrequencyText()
            // readFrequencyText returns 0 on a parse failure, so unparsable text also fails this
            // range check and is ignored.
            if (typedFrequency < 76000 || typedFrequency > 108000) {
                return
            }
            val roundedFrequency = FmApi.roundToStep(typedFrequency)
            // Saves only when the rounded value differs from the committed one. This avoids a
            // redundant save and playback restart for each keystroke that keeps the same step.
            if (roundedFrequency != getFrequency()) {
                fvFreq.setFrequency(roundedFrequency)
                saveFrequency(roundedFrequency)
            }
        }
    }

    /**
     * Routes dial movements to onFrequencyChanged, which separates user drags from programmatic
     * moves.
     */
    private val freqChangeListener =
        FrequencyView.OnFrequencyChangeListener { view, value, fromUser ->
            onFrequencyChanged(view, value, fromUser)
        }

    /**
     * The launcher must be registered when the fragment is constructed, before it is started,
     * which is why it is a field initializer. The callback runs handleResult.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        handleResult(result)
    }

    /**
     * Holds a context shared by all instances. onCreate and onViewCreated set it, and
     * requireAppContext throws a NullPointerException through !! if it is read before either has
     * run.
     */
    companion object Factory {
        private var appContext: Context? = null

        private fun requireAppContext(): Context {
            return appContext!!
        }

        /**
         * station_id is stored only when non-empty, so an empty id reads back as "" and takes the
         * tuner-only path in onViewCreated. aor_id is always stored, as "" when missing.
         */
        @JvmStatic
        fun createFragment(stationId: String?, airId: String?): FmTunerFragment {
            val arguments = Bundle()
            if (!TextUtils.isEmpty(stationId)) {
                arguments.putString("station_id", stationId)
            }
            arguments.putString("aor_id", if (TextUtils.isEmpty(airId)) "" else airId)
            return FmTunerFragment().also { it.arguments = arguments }
        }
    }

    /**
     * The FM-only service may run from here on; it shows its notification while FM is on.
     */
    private fun prepareForPlayback() {
        FmTunerOnlyService.setRunning(delegate.appContext, true)
    }

    /**
     * Result of the activity launched from the play button. Playback starts only when the activity
     * returns -1, the platform's RESULT_OK. Any other code, including a cancel, does nothing.
     */
    private fun handleResult(result: ActivityResult) {
        if (result.resultCode == -1) {
            prepareForPlayback()
            startPlayback()
        }
    }

    /**
     * The step buttons pass -100 or +100. For example, with the dial at 90000 the right button
     * asks for 90100, FmApi.clampFrequency bounds it, and the dial, text and saved value update
     * only if the result differs from the committed frequency.
     */
    private fun adjustFrequency(delta: Int) {
        val updatedFrequency = FmApi.clampFrequency(fvFreq.getFrequency() + delta)
        if (updatedFrequency != getFrequency()) {
            fvFreq.setFrequency(updatedFrequency)
            showFrequency(updatedFrequency)
            saveFrequency(updatedFrequency)
        }
    }

    /**
     * Every dial movement updates the text, but only changes marked fromUser are saved.
     * Programmatic setFrequency calls from other paths already handle saving themselves.
     */
    private fun onFrequencyChanged(
        view: FrequencyView,
        value: Int,
        fromUser: Boolean
    ) {
        showFrequency(value)
        if (fromUser) {
            saveFrequency(value)
        }
    }

    /**
     * Returns "" for a missing bundle or key, so callers can use TextUtils.isEmpty without null
     * checks.
     */
    private fun getStringArg(arguments: Bundle?, key: String): String {
        return arguments?.getString(key) ?: ""
    }

    /**
     * Any exception from FmApi.parseFrequency, such as on empty or partial input, becomes 0.
     */
    private fun readFrequencyText(): Int {
        return runCatching {
            FmApi.parseFrequency(etFreq.text.toString())
        }.getOrDefault(0)
    }

    private fun getFrequency(): Int = frequency

    fun getStation(): Station? = station

    /**
     * The frequency map is loaded here, before any view exists, so that later FmApi lookups in
     * onViewCreated can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context is stored in the shared companion field. A detached fragment fails fast with
        // an explicit NullPointerException.
        appContext = context ?: throw NullPointerException("context is null")
        FmApi.loadFrequencyMap(requireAppContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.fragmentFmTuner, container, false)
    }

    /**
     * Decides the starting station, frequency and place before calling super and binding views. It
     * then wires the listeners, sets the dial's range before its value, and draws the first state.
     */
    override fun onViewCreated(viewRoot: View, savedInstanceState: Bundle?) {
        appContext = context ?: throw NullPointerException("context is null")
        val arguments = getArguments()
        aorId = getStringArg(arguments, "aor_id")
        val stationId = getStringArg(arguments, "station_id")
        // The tuner-only path runs when there is no station id or when the id is FmApi.TUNER_NAME.
        if (TextUtils.isEmpty(stationId) || FmApi.TUNER_NAME == stationId) {
            station = null
            val frequencyItem = FmApi.getFrequencyFromId(requireAppContext(), null)
            val solvolor = delegate.getController()
                ?: (activity as ActCustomSchema?
                    ?: throw NullPointerException("getActivity() returns null")).solvolorManager
            // The recorder's current frequency wins. A value of zero or less falls back to the
            // saved frequency item, and then to 90000. For example, if the recorder reports 0 and
            // no item is saved, the screen starts at 90000.
            var initialFrequency = solvolor.getRecorder().getFrequency()
            if (initialFrequency <= 0) {
                initialFrequency = if (frequencyItem == null) 90000 else frequencyItem.frequency
            }
            frequency = initialFrequency
            place = frequencyItem?.place
                ?: FmApi.getPlace(null, initialFrequency)
        } else {
            // Station path: the frequency and place come from the saved entry for this station id.
            // Without one, it uses 90000 and an empty place.
            val solvolor = delegate.getController()
                ?: (activity as ActCustomSchema?
                    ?: throw NullPointerException("getActivity() returns null")).solvolorManager
            station = solvolor.findStation(stationId)
            val frequencyItem = FmApi.getFrequencyFromId(requireAppContext(), stationId)
            if (frequencyItem == null) {
                frequency = 90000
                place = ""
            } else {
                frequency = frequencyItem.frequency
                place = frequencyItem.place
            }
        }
        // The fields above are set before super runs, so any base-class logic that reads station
        // or frequency already sees them.
        super.onViewCreated(viewRoot, savedInstanceState)
        ivStation = viewRoot.findViewById(ViewIds.ivStation)!!
        tvStation = viewRoot.findViewById(ViewIds.tvStation)!!
        btnFreqLeft = viewRoot.findViewById(ViewIds.btnFreqLeft)!!
        btnFreqRight = viewRoot.findViewById(ViewIds.btnFreqRight)!!
        etFreq = viewRoot.findViewById(ViewIds.etFreq)!!
        fvFreq = viewRoot.findViewById(ViewIds.fvFreq)!!
        btnPlay = viewRoot.findViewById(ViewIds.btnPlay)!!
        btnStop = viewRoot.findViewById(ViewIds.btnStop)!!
        btnRelayStation = viewRoot.findViewById(ViewIds.btnRelayStation)!!
        // The placeholder text is replaced on the next refreshUi. The station icon appears only
        // when the small thumbnail cache holds a bitmap for the station id. Otherwise the view is
        // cleared and hidden.
        station?.let { targetStation ->
            tvStation.text = "***\n中継局: ～～～\n受信状態： 受信中"
            val thumbnail = delegate.getActivity()
                ?.thumbnailCacheSmall
                ?.get(targetStation.stationId) as Bitmap?
            ivStation.visibility = if (thumbnail != null) View.VISIBLE else View.GONE
            if (thumbnail == null) {
                ivStation.setImageDrawable(null)
            } else {
                ivStation.setImageBitmap(thumbnail)
            }
        } ?: run {
            ivStation.visibility = View.GONE
        }
        // All five buttons share this fragment's onClick, which dispatches on the view id.
        btnFreqLeft.setOnClickListener(this)
        btnFreqRight.setOnClickListener(this)
        btnPlay.setOnClickListener(this)
        btnStop.setOnClickListener(this)
        btnRelayStation.setOnClickListener(this)
        // The range must be set before setFrequency so that the starting value lies within the
        // dial's bounds.
        fvFreq.setFrequencyRange(76000, 108000)
        etFreq.addTextChangedListener(frequencyTextWatcher)
        fvFreq.listener = freqChangeListener
        fvFreq.setFrequency(getFrequency())
        showFrequency(getFrequency())
        refreshUi()
    }

    /**
     * Subscribes to status according to the current mode, and onPause mirrors the same branch. In
     * FM mode it also fetches the status once, because broadcasts only report later changes.
     */
    override fun onResume() {
        super.onResume()
        logEvent("fm_tuner")
        if (isFmMode()) {
            // API level 33 and later require an export flag when a receiver is registered at
            // runtime, so only that branch passes the extra argument.
            if (Build.VERSION.SDK_INT >= 33) {
                delegate.appContext.registerReceiver(
                    statusReceiver,
                    IntentFilter("jp.solvolor.hybridradio.ACTION_RADIO_STATUS"),
                    2
                )
            } else {
                delegate.appContext.registerReceiver(
                    statusReceiver,
                    IntentFilter("jp.solvolor.hybridradio.ACTION_RADIO_STATUS")
                )
            }
            startStatusPolling()
        } else {
            // In session mode, updates come from the controller listener, so the screen is redrawn
            // immediately instead of waiting for an event.
            delegate.getController()?.addListener(statusCallback)
            refreshUi()
        }
    }

    /**
     * Unregisters whichever subscription onResume chose. This relies on isFmMode giving the same
     * answer at both points.
     */
    override fun onPause() {
        super.onPause()
        if (isFmMode()) {
            delegate.appContext.unregisterReceiver(statusReceiver)
        } else {
            delegate.getController()?.removeListener(statusCallback)
        }
    }

    /**
     * FM mode means that either there is no controller or the controller has no session. In that
     * mode the tuner is driven through FmApi provider queries instead of the recorder.
     */
    private fun isFmMode(): Boolean {
        val solvolor = delegate.getController()
        return !(solvolor != null && solvolor.hasSession())
    }

    /**
     * A one-shot background thread, because the provider query may block.
     */
    private fun startStatusPolling() {
        Thread { fetchStatus() }.start()
    }

    /**
     * Queries the "/status" path, stores the result and applies it on the UI thread. A failure is
     * logged and leaves the previous status in place.
     */
    private fun fetchStatus() {
        runCatching {
            val status: JSONObject = FmApi
                .queryProvider(requireAppContext().contentResolver, "/status", null)
            this@FmTunerFragment.status = status
            ThreadUtil.runOnUiThread {
                applyStatus(status)
            }
        }
            .onFailure { throwable ->
                log.error(throwable, "loadStatus failed.")
            }
    }

    /**
     * Adopts the tuner's reported "Frequency". A missing value, or one of zero or less, falls back
     * to the saved item and then to 90000. Because status is already stored, saveFrequency will
     * issue a start at this frequency when "FmOn" is true.
     */
    private fun applyStatus(status: JSONObject) {
        val context = requireAppContext()
        val frequencyItem = FmApi.getFrequencyFromId(context, null)
        var appliedFrequency = status.optInt("Frequency", -1)
        if (appliedFrequency <= 0) {
            appliedFrequency = if (frequencyItem == null) 90000 else frequencyItem.frequency
        }
        showFrequency(appliedFrequency)
        fvFreq.setFrequency(appliedFrequency)
        saveFrequency(appliedFrequency)
        refreshUi()
    }

    /**
     * Reports true only when the hosting activity exists and popBackStack(3) returns true. A
     * missing activity yields false.
     */
    override fun isAbnormalStateIgnored(): Boolean {
        val manager = delegate.getActivity()
        return manager != null && manager.popBackStack(3)
    }

    /**
     * Without a frequency map, no relay station can be matched, so the user gets a message instead
     * of a location search.
     */
    private fun requestLocation() {
        if (FmApi.loadFrequencyMap(delegate.appContext) == null) {
            delegate.sendStatus(
                false,
                "周波数情報を利用できません。インターネット接続のある状態でアプリを再起動してください。"
            )
            return
        }
        // The back button cancels the dialog, and that cancel also ends the location wait.
        // Touching outside the dialog does not cancel it.
        val dialog = ProgressDialog(getActivity())
        dialog.isIndeterminate = true
        dialog.setMessage("位置情報の取得中です。(戻るボタンでスキップ)")
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        // A shared slot. The GPS listener fills it, and the background task polls it while waiting
        // on it as a monitor.
        val refLocation = AtomicReference<Location?>(null)
        val task = LocationTask(refLocation, this, dialog)
        dialog.setOnCancelListener { di -> cancelLocation(task, refLocation, di) }
        dialog.show()
        task.execute()
    }

    /**
     * Cancels without interrupting the task, then notifies the monitor so that the waiting loop in
     * findLocation wakes early, sees isCancelled and exits.
     */
    private fun cancelLocation(
        task: AsyncTask<*, *, *>,
        refLocation: AtomicReference<*>,
        di: DialogInterface,
    ) {
        task.cancel(false)
        MonitorKt.notifyMonitor(refLocation)
    }

    /**
     * Setting text on a TextView invokes its TextWatcher immediately. The flag set around the
     * write makes afterTextChanged skip it, so showing a value never saves it again.
     */
    private fun showFrequency(freq: Int) {
        val text = FmApi.formatFrequency(freq)
        updatingFrequency = true
        etFreq.text = text
        updatingFrequency = false
    }

    fun isUpdatingFrequency(): Boolean = updatingFrequency

    /**
     * The single commit point for frequency changes. It recomputes the place for the current
     * station, persists both, restarts playback at the new value while listening, and redraws.
     */
    private fun saveFrequency(value: Int) {
        frequency = value
        place = FmApi.getPlace(station, value)
        FmApi.saveFrequency(requireAppContext(), station, value, place)
        // While listening, the new frequency is applied by issuing a fresh start. When stopped, it
        // is only saved.
        if (isFmListening()) {
            startPlayback()
        }
        refreshUi()
    }

    /**
     * FM mode uses the stored status's "FmOn", which is false while no status has arrived. Session
     * mode needs online playback of this fragment's station.
     */
    private fun isFmListening(): Boolean {
        return if (isFmMode()) {
            status?.optBoolean("FmOn") == true
        } else {
            val recorder = delegate.getController()?.getRecorder()
            recorder != null && recorder.isPlayingOnline() && isCurrentStation(recorder)
        }
    }

    /**
     * A null station means the tuner-only screen, and that matches any station the recorder
     * reports.
     */
    private fun isCurrentStation(status: PlayStatusReceiver): Boolean {
        return station == null || station == status.getStation()
    }

    /**
     * Loads the icon, tints it with the enabled or disabled color, and sets it on the button.
     */
    private fun setButtonTint(
        iv: ImageView,
        enabled: Boolean,
        drawable_id: Int,
        colorDisabled: Int,
        colorEnabled: Int
    ) {
        val drawable = ContextCompat.getDrawable(requireAppContext(), drawable_id)
            ?: throw NullPointerException("getDrawable failed. id=$drawable_id")
        // Tinting a shared drawable would also change other users of the same resource. mutate
        // gives this one its own state first.
        drawable.mutate()
        val filterColor = if (enabled) colorEnabled else colorDisabled
        drawable.colorFilter = PorterDuffColorFilter(
            filterColor,
            PorterDuff.Mode.SRC_ATOP
        )
        iv.setImageDrawable(drawable)
    }

    /**
     * Status can arrive on background threads, such as the receiver, the polling thread or the
     * start and stop threads, so view work is posted to the UI thread.
     */
    private fun refreshUi() {
        ThreadUtil.runOnUiThread {
            updateUiState()
        }
    }

    /**
     * Rebuilds the button and label state for the current mode. It does nothing until the data it
     * needs is available: a status in FM mode, or a recorder otherwise.
     */
    private fun updateUiState() {
        if (isFmMode()) {
            // Pushes the tuner's "FmOn" flag to the FM-only service before the buttons are
            // redrawn.
            val status = this.status ?: return
            val fmOn = status.optBoolean("FmOn")
            FmTunerOnlyService.setFmOn(
                delegate.appContext,
                fmOn
            )
            val lastStopReason = FmTracker.lastStopReason
            val lastStopTimestamp = FmTracker.lastStopTime
            // For example, if the stop was recorded at 5000 and now is 5400, the stop is 400 ms
            // old. With lastUnplugTime at 0, a warning is shown and lastUnplugTime becomes 5400. A
            // redraw at 5800 is only 400 ms after that, so it stays silent.
            val nowMillis = SystemClock.elapsedRealtime()
            // Warn at most once per second when playback stopped right after the earphones were unplugged
            if ((lastStopReason == PlayStopReason.Headset_Unplug ||
                    lastStopReason == PlayStopReason.Audio_Unplug) &&
                nowMillis - lastStopTimestamp < 1000 &&
                nowMillis - lastUnplugTime >= 1000
            ) {
                lastUnplugTime = nowMillis
                if (FmApi.isOnlyAnalogAntenna(context)) {
                    delegate.sendStatus(
                        false,
                        "アナログ方式のUSB Type-Cイヤホンをご利用ください"
                    )
                } else {
                    delegate.sendStatus(false, "アンテナ（イヤホン）を準備してください")
                }
            }
            // In FM mode the tuner is either playing this frequency or stopped, so fmOn serves as
            // both playing and FM listening, and the station always counts as current.
            updatePlaybackUi(station, fmOn, fmOn, true)
        } else {
            // Session mode reads playing, online state and station match from the recorder.
            val recorder = delegate.getController()?.getRecorder() ?: return
            updatePlaybackUi(
                station = station,
                bPlaying = recorder.isPlaying(),
                bFmListening = recorder.isPlayingOnline(),
                bCurrentStation = isCurrentStation(recorder),
            )
        }
    }

    /**
     * Play is disabled only while this station is already being received, and stop is enabled
     * whenever anything plays. The label lists the station name, an optional relay place and one
     * of five reception states.
     */
    private fun updatePlaybackUi(
        station: Station?,
        bPlaying: Boolean,
        bFmListening: Boolean,
        bCurrentStation: Boolean,
    ) {
        // For example, when the recorder plays another station online, bCurrentStation is false.
        // Play stays enabled so the user can switch, and the label reads as receiving another
        // station.
        val isFmReceiving = bFmListening && bCurrentStation
        btnPlay.isEnabled = !isFmReceiving
        btnStop.isEnabled = bPlaying
        setButtonTint(
            btnPlay,
            !isFmReceiving,
            DrawableIds.icPlay,
            -2500135,
            -16734231,
        )
        setButtonTint(btnStop, bPlaying,
            DrawableIds.icStop,
            -2500135,
            -16734231,
        )
        val builder = StringBuilder()
        if (station != null) {
            builder.append(station.stationName)
            builder.append("\n")
            // The relay line is skipped when the place is empty or equals the main-station label.
            if (!TextUtils.isEmpty(place) && "本局" != place) {
                builder.append("中継局:")
                builder.append(place)
                builder.append("\n")
            }
        }
        // The order of checks picks the state. Not playing gives the stopped label. Playing but
        // not FM listening gives a simulcast label. Otherwise the state is FM reception, each time
        // split by whether the station is current.
        builder.append("受信状態: ")
        if (!bPlaying) {
            builder.append("停止中")
        } else if (!bFmListening) {
            if (bCurrentStation) {
                builder.append("IPサイマル聴取")
            } else {
                builder.append("他局をIPサイマル聴取")
            }
        } else if (bCurrentStation) {
            builder.append("FM受信中")
        } else {
            builder.append("他局をFM受信中")
        }
        tvStation.text = builder.toString()
    }

    /**
     * There are three routes. FM mode sends a provider start carrying the committed frequency. A
     * known station goes through RequestTask with aorId. The tuner-only screen looks up the tuner
     * station by FmApi.TUNER_NAME and passes FmApi.TUNER_TAG. If there is no controller, or no
     * tuner station, nothing starts.
     */
    private fun startPlayback() {
        val station = station
        // The start argument has the form "freq=<value>", for example "freq=90100".
        if (isFmMode()) {
            val args = ArrayList<String>()
            args.add("freq=${getFrequency()}")
            Thread { requestStart(args) }.start()
        } else if (station != null) {
            val solvolor = delegate.getController()
            if (solvolor != null) {
                FmService.setSkipRestart(true)
                RequestTask(
                    solvolor,
                    aorId,
                    station
                ).setErrorListener(
                    FmApi.StationFrequency(getFrequency(), place)
                ).execute()
            }
        } else {
            // This mirrors the station branch, but it targets the tuner entry. If that entry is
            // not found, the request is skipped.
            val solvolor = delegate.getController()
            if (solvolor != null) {
                FmService.setSkipRestart(true)
                val item = solvolor.findStation(FmApi.TUNER_NAME)
                if (item != null) {
                    RequestTask(
                        solvolor,
                        FmApi.TUNER_TAG,
                        item
                    ).setErrorListener(
                        FmApi.StationFrequency(getFrequency(), place)
                    ).execute()
                }
            }
        }
    }

    /**
     * Runs on its own thread. The "/start" reply replaces the stored status and triggers a redraw,
     * while a failure is only traced.
     */
    private fun requestStart(args: ArrayList<String>) {
        runCatching {
            status = FmApi.queryProvider(
                requireAppContext().contentResolver,
                "/start",
                args.toTypedArray()
            )
            refreshUi()
        }
            .onFailure { throwable -> log.trace(throwable) }
    }

    /**
     * FM mode stops the tuner through the provider. Session mode asks the controller to stop with
     * the user-control reason.
     */
    private fun stopPlayback() {
        if (isFmMode()) {
            Thread { requestStop() }.start()
        } else {
            delegate.getController()?.scheduleState(PlayStopReason.UserControl)
        }
    }

    /**
     * Same pattern as requestStart, but it uses the "/stop" path with no arguments.
     */
    private fun requestStop() {
        runCatching {
            status = FmApi.queryProvider(
                requireAppContext().contentResolver,
                "/stop",
                null
            )
            refreshUi()
        }
            .onFailure { throwable -> log.trace(throwable) }
    }

    /**
     * The item is only forwarded to the play-start and play-change trackers from onClick.
     */
    fun setCallback(callback: GuideParser.ProgramItem?) {
        this.callback = callback
    }

    /**
     * Dispatches on the view id. The frequency buttons step by ±100, and the relay button opens
     * the location flow.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnFreqLeft -> adjustFrequency(-100)
            ViewIds.btnFreqRight -> adjustFrequency(100)
            ViewIds.btnPlay -> {
                // When FmApi.checkPlayPermission returns true, the intent is sent to the URI
                // through the result launcher, and playback waits for handleResult. Otherwise
                // playback starts directly below.
                if (FmApi.checkPlayPermission(context)) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("solvolor_hybrid://")
                    )
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    resultLauncher.launch(intent)
                } else {
                    // Play-start tracking runs only while the recorder is not online. The area id
                    // comes from the data store, or "" when no area is set.
                    if (!delegate.getController()!!.getRecorder()
                            .isOnline()
                    ) {
                        val prefecture = delegate.getController()!!.getDataStore().getArea()
                        val aorId = prefecture?.id ?: ""
                        val manager = delegate.getController()
                        val stationId = station?.stationId ?: "FmTuner"
                        MediaTracker.getInstance().onPlayStart(
                            manager,
                            true,
                            aorId,
                            stationId,
                            callback
                        )
                        ListenLogger.getInstance().onPlayStart(
                            manager,
                            true,
                            aorId,
                            stationId,
                            callback
                        )
                    }
                    // Play-change tracking needs an area, but it passes the fragment's aorId
                    // instead of the area's id.
                    if (delegate.getController()!!.getDataStore().getArea() != null) {
                        val manager = delegate.getController()
                        val stationId = station?.stationId ?: "FmTuner"
                        MediaTracker.getInstance().onPlayChange(
                            manager,
                            aorId,
                            stationId,
                            callback,
                            false
                        )
                        ListenLogger.getInstance().onPlayChange(
                            manager,
                            aorId,
                            stationId,
                            callback,
                            false
                        )
                    }
                    // The FM-only service is allowed to run before playback starts, the same order
                    // that handleResult uses.
                    prepareForPlayback()
                    startPlayback()
                }
            }

            ViewIds.btnStop -> stopPlayback()
            ViewIds.btnRelayStation -> requestLocation()
            else -> log.info("onCLick: unknown id %s", v.id)
        }
    }

    /**
     * Finds a location off the main thread, then shows the station picker on the main thread. When
     * the task is cancelled, the picker still opens, with a null location.
     */
    class LocationTask(
        private val reference: AtomicReference<Location?>,
        fragment: FmTunerFragment,
        dialog: ProgressDialog,
    ) : AsyncTask<Void, Void, Location?>() {
        private val fragment = fragment
        private val dialog = dialog

        /**
         * Runs when the user picks a relay station. It reports a play change for the current area
         * under "FmTuner", then tunes to the station's frequency.
         */
        private fun applyLocation(baseStation: StationFrequencyMap.BaseStation) {
            val solvolor = fragment.delegate.getController()!!
            solvolor.getDataStore()
                .getArea()?.let { prefecture ->
                    MediaTracker.getInstance().onPlayChange(
                        solvolor,
                        prefecture.id,
                        "FmTuner",
                        null,
                        false,
                    )
                    ListenLogger.getInstance().onPlayChange(
                        solvolor,
                        prefecture.id,
                        "FmTuner",
                        null,
                        false,
                    )
                }
            // The dial, text and saved value are updated in the same order as adjustFrequency.
            // saveFrequency restarts playback if something is currently being heard.
            fragment.fvFreq.setFrequency(baseStation.fmFrequency)
            fragment.showFrequency(baseStation.fmFrequency)
            fragment.saveFrequency(baseStation.fmFrequency)
        }

        /**
         * A passive last-known fix is used when it is at most 3600000 ms (one hour) old. Otherwise
         * it asks for GPS updates and blocks until a fix arrives or the task is cancelled. A
         * security or other failure yields null.
         */
        private fun findLocation(vararg params: Void?): Location? {
            try {
                val locationManager = fragment.delegate.appContext.getSystemService("location") as? LocationManager
                if (locationManager == null) {
                    fragment.delegate.sendStatus(
                            false,
                            "位置情報サービスにアクセスできません"
                        )
                } else {
                    // Location.time and currentTimeMillis are both wall-clock milliseconds. A fix
                    // taken 90 minutes ago is 5400000 ms old, so it is rejected.
                    val cachedLocation = locationManager.getLastKnownLocation("passive")
                    if (cachedLocation != null &&
                        System.currentTimeMillis() - cachedLocation.time <= 3600000
                    ) {
                        return cachedLocation
                    }
                    // Updates are delivered on the main looper, because this background thread has
                    // no looper of its own. The listener stores the fix and wakes the waiting
                    // loop.
                    val locationListener = SingleUpdateListener(reference)
                    locationManager.requestLocationUpdates(
                        "gps",
                        0,
                        0f,
                        locationListener,
                        Looper.getMainLooper()
                    )
                    // Waits in slices of 1000 ms, so cancellation is noticed within about a second
                    // even if no notify arrives.
                    while (reference.get() == null && !isCancelled) {
                        MonitorKt.waitMonitor(reference, 1000L)
                    }
                    // Stops GPS updates whether a fix arrived or the wait was cancelled. After a
                    // cancel, reference.get() may still be null.
                    locationManager.removeUpdates(locationListener)
                    return reference.get()
                }
            } catch (e: SecurityException) {
                fragment.delegate.sendStatus(
                        false,
                        "位置情報のアプリ権限が許可されていません。"
                    )
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            return null
        }

        /**
         * A cancelled search still opens the picker, just without a location.
         */
        private fun onLocationCancelled(location: Location?) {
            onLocationReady(null)
        }

        /**
         * Dismissal errors, such as when the window is already gone, are printed and ignored. The
         * picker opens only if the fragment's view exists and an activity is present.
         */
        private fun onLocationReady(location: Location?) {
            try {
                dialog.dismiss()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            if (fragment.viewCreated && fragment.delegate.getActivity() != null) {
                StationPickerDialog.show(
                    fragment.delegate.getActivity(),
                    fragment.getStation(),
                    location,
                    fragment.getFrequency(),
                    object : StationPickerDialog.StationSelectListener {
                        override fun onStationSelected(baseStation: StationFrequencyMap.BaseStation) {
                            applyLocation(baseStation)
                        }
                    },
                ).show()
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute once the task is cancelled, so
         * exactly one of the two callbacks below runs.
         */
        override fun doInBackground(vararg params: Void?): Location? {
            return findLocation(*params)
        }

        override fun onCancelled(unit: Location?) {
            onLocationCancelled(unit)
        }

        override fun onPostExecute(unit: Location?) {
            onLocationReady(unit)
        }

        /**
         * Keeps the first fix and each later one in the shared slot, and notifies the monitor so
         * that findLocation stops waiting.
         */
        class SingleUpdateListener(private val reference: AtomicReference<Location?>) :
            LocationListener {
            override fun onLocationChanged(location: Location) {
                reference.set(location)
                MonitorKt.notifyMonitor(reference)
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
    }
}
