/*
 * Shows an FM tuner screen where the frequency is chosen by typing it in a text field, by moving a
 * FrequencyView dial, or by pressing step buttons, and where FM playback is started and stopped.
 * The fragment runs in one of two modes. In the FM-only mode, used when env.solvolor is missing or
 * not initialized, it sends SolvolorFmApi.request calls on worker threads and keeps the returned
 * JSON, along with status broadcasts, in fmStatus. In the other mode it drives env.solvolor
 * playback and listens to its events. Every input path ends in the frequency setter, and every
 * refresh goes through showPlayStatus, which switches to the main thread.
 */
package jp.solvolor.Player

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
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

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicReference

import jp.solvolor.LibBase.PlayStopReason
import jp.solvolor.LibBase.SolvolorFmApi
import jp.solvolor.LibBase.SolvolorStation
import jp.solvolor.LibClient.PlayStartOptions
import jp.solvolor.LibClient.PlayStatusReceiver
import jp.solvolor.LibClient.SolvolorEventListener
import jp.solvolor.LibService.SolvolorFmTracker
import jp.solvolor.LibService.SolvolorServiceBase
import jp.solvolor.LibUtil.UIUtil
import jp.solvolor.Player.common.FmTunerOnlyService
import jp.solvolor.Player.view.FrequencyView

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles clicks for all five buttons itself. Text edits reach the fragment through
 * frequencyTextWatcher, and dial moves through frequencyViewCallback.
 */
class V6FragmentTuner : SolvolorFragmentBase(), View.OnClickListener {
    /**
     * Null means tuner-only use with no specific station. onViewCreated sets it to null when the
     * station id is empty or equals TUNER_STATION_ID, and findStationFromID can also leave it
     * null.
     */
    var station: SolvolorStation? = null

    /**
     * Backing value that onViewCreated writes directly, so that the setter's saving and play
     * restart do not run before the views exist.
     */
    private var _frequency = 0

    private var place = ""
    private var aorId = ""
    /**
     * Holds the latest FM-only status, taken from broadcasts or request replies; the code reads
     * its "FmOn" and "Frequency" keys. It is assigned from worker threads and from the receiver.
     */
    private var fmStatus: JSONObject? = null

    /**
     * Returns "" when either the bundle or the key is missing, so callers need no null checks.
     */
    private fun getBundleString(b: Bundle?, key: String): String {
        val s = b?.getString(key)
        return s ?: ""
    }

    /**
     * No equality check is made here; callers compare the old and new values before assigning. The
     * place is recomputed before saving, so the stored frequency and place always match.
     */
    internal var frequency: Int
        get() = _frequency
        set(value) {
            _frequency = value
            this.place = SolvolorFmApi.getPlace(this.station, value)
            SolvolorFmApi.saveStationFrequency(appContext, this.station, value, this.place)
            // Only retunes when FM is already playing for this station; it never starts playback
            // from a stopped state.
            if (isFmListeningStation) startPlay()
            showPlayStatus()
        }

    /**
     * While this is true, afterTextChanged returns at once, so programmatic writes from
     * setFreqText do not loop back into the setter.
     */
    var textBusy = false

    private val freqText: Int
        get() =
            try {
                // Unparsable text yields 0, which lies below 76000, so the watcher ignores it.
                SolvolorFmApi.parseFrequency(etFreq.text.toString())
            } catch (t: Throwable) {
                0
            }

    internal fun setFreqText(freq: Int) {
        val s = SolvolorFmApi.formatFrequency(freq)
        textBusy = true
        etFreq.text = s
        textBusy = false
    }

    // ラジコアプリか、FMチューナー単体アプリかを判定
    private val isFmOnlyMode: Boolean
        get() {
            // The mode is evaluated again on every access rather than fixed when the fragment is
            // created.
            val solvolor = env.solvolor
            return solvolor == null || !solvolor.isInitialized
        }

    private val isFmListeningStation: Boolean
        get() {
            // ラジコアプリか、FMチューナーアプリか
            val fmOnly = isFmOnlyMode
            // In FM-only mode the result is false until some status has arrived.
            if (fmOnly) {
                // FMチューナーアプリの場合
                val fmStatus = this.fmStatus
                if (fmStatus != null) {
                    return fmStatus.optBoolean("FmOn")
                }
            } else {
                // ラジコアプリの場合
                val ps = env.solvolor.playStatus
                // A positive result needs FM listening and also a station match from
                // isCurrentStation.
                if (ps != null && ps.isFmListening) {
                    if (this.isCurrentStation(ps)) {
                        return true
                    }
                }
            }
            return false
        }

    override fun handleBackPressed(): Boolean {
        // Returns whatever page_pop reports, using the pop animation constant.
        return env.act().page_pop(PAGE_ANIMATION_POP)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The step is 100 in either direction; addFreq clips the result and skips it when
            // unchanged.
            R.id.btnFreqLeft -> addFreq(-100)
            R.id.btnFreqRight -> addFreq(+100)
            R.id.btnPlay -> startPlay()
            R.id.btnStop -> stopPlay()
            R.id.btnRelayStation -> openRelaySelector()
            else -> log.d("onCLick: unknown id %s", v.id)
        }
    }

    private lateinit var ivStation: ImageView
    private lateinit var tvStation: TextView
    private lateinit var btnFreqLeft: View
    private lateinit var btnFreqRight: View
    private lateinit var etFreq: TextView
    internal lateinit var fvFreq: FrequencyView
    private lateinit var btnPlay: ImageButton
    private lateinit var btnStop: ImageButton
    private lateinit var btnRelayStation: View

    private val solvolorListener = object : SolvolorEventListener {
        override fun onEvent(id: Int) {
            when (id) {
                // Only these three event ids trigger a refresh; all other ids are ignored.
                201, 202, 203 -> showPlayStatus()
            }
        }
    }

    // FMチューナー単体アプリ用のレシーバー
    private val fmReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Only the status action is handled. Malformed JSON leaves fmStatus unchanged and
            // skips the refresh.
            if (intent?.action == "jp.solvolor.hybridradio.ACTION_RADIO_STATUS") {
                val json = intent?.getStringExtra("status")
                if (json != null) {
                    try {
                        fmStatus = JSONObject(json)
                        showPlayStatus()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appContextHolder lives in the companion object, so all instances share it. onViewCreated
        // sets it again.
        appContextHolder = context ?: throw NullPointerException("context is null")

        // 周波数マップを読み込んでおく
        SolvolorFmApi.loadFrequencyMap(appContext)
    }

    override fun onResume() {
        super.onResume()
        // Tracks the state under "fm_tuner" on every resume.
        trackState("fm_tuner")

        if (isFmOnlyMode) {
            // FMチューナーアプリの場合
            env.appContext.registerReceiver(fmReceiver, IntentFilter("jp.solvolor.hybridradio.ACTION_RADIO_STATUS"))
            // Fetches the status right away instead of waiting for a broadcast.
            loadStatus()
        } else {
            // ラジコアプリの場合
            env.solvolor.addEventListener(solvolorListener)
            showPlayStatus()
        }
    }

    override fun onPause() {
        super.onPause()

        // Uses the same mode check as onResume, so that each registration is undone.
        if (isFmOnlyMode) {
            // FMチューナーアプリの場合
            env.appContext.unregisterReceiver(fmReceiver)
        } else {
            // ラジコアプリの場合
            env.solvolor.removeEventListener(solvolorListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.v6_frag_fm_tuner, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        appContextHolder = context ?: throw NullPointerException("context is null")

        // 引数から地域IDと放送局IDを取得
        val args = arguments
        // aorId is used later by startPlay when a station is set.
        aorId = getBundleString(args, ARG_AOR_ID)
        val stationId = getBundleString(args, ARG_STATION_ID)
        // Tuner-only applies when no station id was given or the id is the tuner id.
        val bTunerOnly = TextUtils.isEmpty(stationId) || SolvolorFmApi.TUNER_STATION_ID == stationId

        // 放送局情報を取得
        if (bTunerOnly) {
            this.station = null
            val fpDef = SolvolorFmApi.getFrequencyFromId(appContext, null)

            // 再生中ならば再生中の周波数を、再生していなければRadikoFmApi.getFrequencyFromIdの値を参考にする
            val solvolor = env.solvolor ?: ((this.activity as ActCustomSchema?) ?: throw NullPointerException("getActivity() returns null")).solvolor
            val rInfo = solvolor.playStatus
            val frequencyPlay = rInfo.fmFrequency
            // Order of preference: the frequency now playing if it is positive, then fpDef's
            // frequency, then 90000. For example, fmFrequency 0 with a null fpDef gives 90000.
            _frequency = if (frequencyPlay > 0) frequencyPlay else fpDef?.frequency
                ?: 90000

            val placeFromFp = fpDef?.place
            // Uses the place from fpDef when there is one; otherwise computes it from the
            // frequency with no station.
            this.place = if (placeFromFp == null) SolvolorFmApi.getPlace(null, _frequency) else placeFromFp
        } else {
            // Find station from station_id
            this.station = env.solvolor.findStationFromID(stationId)

            // 周波数・中継局情報を取得
            val fp = SolvolorFmApi.getFrequencyFromId(appContext, stationId)
            // With no saved entry the empty place is used, and showStatusSub hides the
            // relay-station line for it.
            if (fp == null) {
                this._frequency = 90000
                this.place = ""
            } else {
                this._frequency = fp.frequency
                this.place = fp.place
            }
        }
        super.onViewCreated(rootView, savedInstanceState)

        // ビューの取得
        this.ivStation = rootView.findViewById(R.id.ivStation)
        this.tvStation = rootView.findViewById(R.id.tvStation)
        this.btnFreqLeft = rootView.findViewById(R.id.btnFreqLeft)
        this.btnFreqRight = rootView.findViewById(R.id.btnFreqRight)
        this.etFreq = rootView.findViewById(R.id.etFreq)
        this.fvFreq = rootView.findViewById(R.id.fvFreq)
        this.btnPlay = rootView.findViewById(R.id.btnPlay)
        this.btnStop = rootView.findViewById(R.id.btnStop)
        this.btnRelayStation = rootView.findViewById(R.id.btnRelayStation)

        // View Logic
        val s = station
        if (s == null) {
            ivStation.visibility = View.GONE
        } else {
            // This text is overwritten once showStatusSub runs.
            tvStation.text = """
                ***
                中継局: ～～～
                受信状態： 受信中
                """.trimIndent()

            // 単独局ならロゴを更新.
            val logo = env.act().station_logo_1[s.id]
            // The logo comes from the activity's cache keyed by station id. Without a logo the
            // image is hidden and cleared.
            ivStation.visibility = if (logo != null) View.VISIBLE else View.GONE
            if (logo == null) {
                ivStation.setImageDrawable(null)
            } else {
                ivStation.setImageBitmap(logo)
            }
        }
        btnFreqLeft.setOnClickListener(this)
        btnFreqRight.setOnClickListener(this)
        btnPlay.setOnClickListener(this)
        btnStop.setOnClickListener(this)
        btnRelayStation.setOnClickListener(this)

        // Uses the same bounds that the text watcher accepts.
        fvFreq.setFreqMinMax(76000, 108000)
        etFreq.addTextChangedListener(frequencyTextWatcher)
        fvFreq.freqMoveCallback = frequencyViewCallback
        // The dial and the text are set directly rather than through the frequency setter, so
        // opening the screen neither saves the frequency nor restarts playback.
        fvFreq.frequency = frequency
        setFreqText(frequency)

        // Shows the first status. In FM-only mode nothing is drawn until fmStatus exists.
        showPlayStatus()
    }

    private val frequencyTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (textBusy) return

            val freq = freqText
            // Every value outside 76000..108000 is dropped, including the 0 returned for
            // unparsable text.
            if (freq < 76000 || freq > 108000) {
                // 範囲外なので何もしない。
                return
            }
            // Snaps the value to the step grid. A value that snaps to the current frequency causes
            // no save or play.
            val newVal = SolvolorFmApi.alignmentFrequency(freq)
            val curVal = frequency
            if (newVal == curVal) return

            // 比較用に取っておいた変数を変更しておく
            fvFreq.frequency = newVal
            frequency = newVal
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    private fun addFreq(delta: Int) {
        // Starts from the dial's value, not from frequency. For example, a dial at 90000 with +100
        // gives 90100 after clipFrequency. At a band edge the clip returns the current value and
        // the method does nothing.
        var freq = fvFreq.frequency
        freq = SolvolorFmApi.clipFrequency(freq + delta)
        if (freq == frequency) return

        fvFreq.frequency = freq
        setFreqText(freq)
        frequency = freq
    }

    /**
     * Always rewrites the text, but only commits through the setter when isFreqChanged is true, so
     * intermediate dial moves do not save or play.
     */
    private val frequencyViewCallback = FrequencyView.FrequencyChangedCallback { sender, newValue, isFreqChanged ->
        setFreqText(newValue)
        if (isFreqChanged) frequency = newValue
    }

    private fun startPlay() {
        val s = station
        // FM-only mode sends /start with "freq=<frequency>" on a worker thread, then stores the
        // reply and refreshes.
        if (isFmOnlyMode) {
            val params = ArrayList<String>()
            params.add("freq=" + frequency)

            // IO処理なのでスレッド始動
            val t = Thread {
                try {
                    val resolver = appContext.contentResolver
                    // fmStatus is assigned off the main thread; showPlayStatus moves the UI work
                    // to the main thread.
                    fmStatus = SolvolorFmApi.request(resolver, "/start", params.toTypedArray())
                    showPlayStatus()
                } catch (th: Throwable) {
                    log.e(th)
                }
            }
            t.start()
        } else {
            if (s != null) {
                // setSwitchFm(true) is called before playback starts, with the current frequency
                // and place.
                SolvolorServiceBase.setSwitchFm(true)
                PlayStartOptions(env.solvolor, aorId, s)
                        .fmFrequencyPlace(SolvolorFmApi.FrequencyAndPlace(frequency, this.place))
                        .start()
            } else {
                SolvolorServiceBase.setSwitchFm(true)
                // Without a station, it plays the tuner station under TUNER_AREA_ID instead of
                // aorId. If that station is not found, nothing plays, although the switch has
                // already been set.
                val newStation = env.solvolor.findStationFromID(SolvolorFmApi.TUNER_STATION_ID)
                if (newStation != null) {
                    PlayStartOptions(env.solvolor, SolvolorFmApi.TUNER_AREA_ID, newStation)
                            .fmFrequencyPlace(SolvolorFmApi.FrequencyAndPlace(frequency, this.place))
                            .start()
                }
            }
        }
    }

    private fun stopPlay() {
        if (isFmOnlyMode) {
            // IO処理なのでスレッド始動
            val t = Thread {
                try {
                    // Stores the reply and refreshes the same way /start does.
                    fmStatus = SolvolorFmApi.request(appContext.contentResolver, "/stop", null)
                    showPlayStatus()
                } catch (th: Throwable) {
                    log.e(th)
                }
            }
            t.start()
        } else {
            // ラジコアプリの場合
            env.solvolor.play_stop(PlayStopReason.UserControl)
        }
    }

    /**
     * Without a station, any playback counts as current. With a station, the playing station must
     * be equal to it, and false is returned when the status has no station.
     */
    private fun isCurrentStation(playStatus: PlayStatusReceiver): Boolean {
        val s = station
        if (s != null) {
            val stationNow: SolvolorStation = playStatus.station ?: return false
            return if (s != stationNow) false else true
        }
        return true
    }

    /**
     * Time of the last unplug toast; it limits that toast to one per 1000 ms.
     */
    private var lastStopTime: Long = 0

    private fun showPlayStatus() {
        UIUtil.runOnMainThread {
            if (isFmOnlyMode) {
                // FMチューナー単体アプリの場合
                val fmStatus = this.fmStatus ?: return@runOnMainThread
                val bBtnPlayEnabled = fmStatus.optBoolean("FmOn")
                // Passes the "FmOn" flag to FmTunerOnlyService.startIfPlaying.
                FmTunerOnlyService.startIfPlaying(env.appContext, bBtnPlayEnabled)

                // ヘッドホンが抜かれたことを通知
                val reason = SolvolorFmTracker.lastStopReason
                val time = SolvolorFmTracker.lastStopTime
                val now = SystemClock.elapsedRealtime()
                // Shows the toast only for an unplug stop that happened less than 1000 ms ago, and
                // only if no toast was shown in the last 1000 ms. For example, an unplug at 5000
                // and a refresh at 5300 show the toast and set lastStopTime to 5300. A refresh at
                // 5800 then gives 800 < 1000 but 500 since the last toast, so it is skipped.
                if ((reason == PlayStopReason.Headset_Unplug || reason == PlayStopReason.Audio_Unplug)
                    && now - time < 1000 && now - lastStopTime >= 1000) {
                    lastStopTime = now
                    env.show_toast(false, "アンテナ（イヤホン）を準備してください")
                }
                // In FM-only mode "FmOn" stands for both playing and listening, and the station
                // always counts as current.
                showStatusSub(station, bBtnPlayEnabled, bBtnPlayEnabled, true)
            } else {
                // ラジコアプリの場合
                val rInfo = env.solvolor.playStatus
                val isCurrentStation = isCurrentStation(rInfo)
                showStatusSub(station, rInfo.isPlaying, rInfo.isFmListening, isCurrentStation)
            }
        }
    }

    private fun showStatusSub(station: SolvolorStation?, bPlaying: Boolean, bFmListening: Boolean, bCurrentStation: Boolean) {
        // ボタンの状態制御
        val bBtnPlayEnabled = !(bFmListening && bCurrentStation)
        btnPlay.isEnabled = bBtnPlayEnabled
        btnStop.isEnabled = bPlaying
        setShader(btnPlay, bBtnPlayEnabled, R.drawable.ic_tuner_play, -0x262627, -0xff5817)
        setShader(btnStop, bPlaying, R.drawable.ic_tuner_pause, -0x262627, -0xff5817)

        // ステータス表示
        val sb = StringBuilder()
        if (station != null) {
            sb.append(station.name)
                    .append("\n")

            // 中継局の場合は
            if (!TextUtils.isEmpty(this.place) && "本局" != this.place) {
                sb.append("中継局:").append(this.place)
                        .append("\n")
            }
        }

        // 受信状態の文字列作成
        sb.append("受信状態: ")
        // Chooses between stopped, IP simulcast and FM reception, each for this station or for
        // another one.
        if (!bPlaying) {
            sb.append("停止中")
        } else if (!bFmListening) {
            if (bCurrentStation) { // この局
                sb.append("IPサイマル聴取")
            } else { // 他局
                sb.append("他局をIPサイマル聴取")
            }
        } else {
            if (bCurrentStation) { // この局
                sb.append("FM受信中")
            } else {
                sb.append("他局をFM受信中")
            }
        }
        tvStation.text = sb.toString()
    }

    private fun setShader(iv: ImageView, enabled: Boolean, drawable_id: Int, colorDisabled: Int, colorEnabled: Int) {
        // Throws when the drawable is missing. mutate() keeps the color filter from changing other
        // users of the same drawable.
        val d = ContextCompat.getDrawable(appContext, drawable_id) ?: throw NullPointerException("getDrawable failed. id=$drawable_id")
        d.mutate()
        val color = if (enabled) colorEnabled else colorDisabled
        d.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        iv.setImageDrawable(d)
    }

    /**
     * Requests /status on a worker thread, then on the main thread uses "Frequency" from the
     * reply. It falls back to fp's frequency or 90000 and pushes the value to the text, the dial
     * and the setter.
     */
    private fun loadStatus() {
        val th = Thread {
            try {
                val resolver = appContext.contentResolver
                val status: JSONObject = SolvolorFmApi.request(resolver, "/status", null)
                fmStatus = status

                // UIスレッドを使用して情報を更新する
                UIUtil.runOnMainThread {
                    val appCtx = appContext
                    val fp = SolvolorFmApi.getFrequencyFromId(appCtx, null)
                    var freq = status.optInt("Frequency", -1)
                    if (freq <= 0) freq = if (fp != null) fp.frequency else 90000
                    setFreqText(freq)
                    fvFreq.frequency = freq
                    // Assigned without an equality check, so the value is saved, and playback
                    // restarts if FM is on.
                    frequency = freq
                    showPlayStatus()
                }
            } catch (th: Throwable) {
                log.e(th, "loadStatus failed.")
            }
        }
        th.start()
    }

    private fun openRelaySelector() {
        val freqmap = SolvolorFmApi.loadFrequencyMap(env.appContext)
        // A null map means no frequency data; the user is told to restart while online.
        if (freqmap == null) {
            env.show_toast(false, "周波数情報を利用できません。インターネット接続のある状態でアプリを再起動してください。")
            return
        }
        val progress = ProgressDialog(this.activity)
        progress.isIndeterminate = true
        progress.setMessage("位置情報の取得中です。(戻るボタンでスキップ)")
        progress.setCancelable(true)
        progress.setCanceledOnTouchOutside(false)
        // Shared with RelaySelectorTask. Cancelling the dialog calls cancel(false) on the task and
        // then passes this holder to notifyEx.
        val freqListHolder = AtomicReference<Any?>(null)
        val task = RelaySelectorTask(freqListHolder, this, progress)
        progress.setOnCancelListener { task.cancel(false); notifyEx(freqListHolder) }
        progress.show()
        task.execute()
    }

    private val appContext: Context
        get() = appContextHolder

    companion object {
        const val ARG_STATION_ID = "station_id"
        const val ARG_AOR_ID = "aor_id"

        @JvmStatic
        fun create(station_id: String?, aor_id: String?): V6FragmentTuner {
            val args = Bundle()
            if (!TextUtils.isEmpty(station_id)) args.putString(ARG_STATION_ID, station_id)
            args.putString(ARG_AOR_ID, if (TextUtils.isEmpty(aor_id)) "" else aor_id)
            val fragment = V6FragmentTuner()
            fragment.arguments = args
            return fragment
        }

        private lateinit var appContextHolder: Context

        /**
         * Both animation constants are 3.
         */
        const val PAGE_ANIMATION_POP = 3
        const val PAGE_ANIMATION_PUSH = 3
    }
}

/**
 * wait() needs the object's monitor, which the synchronized block takes. The call returns after ms
 * milliseconds or sooner when notified.
 */
fun Object.waitEx(ms: Long) {
	synchronized(this) {
		(this as Object).wait(ms)
	}
}

/**
 * Wakes one thread waiting on this object, while holding its monitor as notify() requires.
 */
fun Object.notifyEx() {
	synchronized(this) {
		(this as Object).notify()
	}
}
