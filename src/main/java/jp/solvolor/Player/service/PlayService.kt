/*
 * Runs playback as a service, connecting a media session, a notification with transport buttons,
 * audio focus and system broadcasts to the playback engine inherited from FmService. Control
 * arrives by three paths: notification and media-button intents through onStartCommand, media
 * session callbacks, and broadcasts. All of them funnel into play, pause, skipToNext or
 * skipToPrevious, which either build a PlaySpec for startPlay or call stopPlay. The base class
 * calls back into createNotification, onPlaybackStart and onControllerStop, which keep audio
 * focus, session activity and the published playback state in step. onCreate must run first,
 * because env, meta, playStateBuilder and audioFocusFactory are lateinit fields assigned there.
 */
package jp.solvolor.Player.service

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import app.obnotor.FmApi
import app.obnotor.PlaySpec
import app.obnotor.PlayStopReason
import app.obnotor.ResourceIds
import app.obnotor.Station

import app.beacon.AudioFocusFactory
import app.beacon.FmService

import jp.solvolor.LibUtil.AppContainer

import app.feed.BackgroundController

import app.meta.SolvolorMeta

import jp.solvolor.Player.ActCustomSchema
import jp.solvolor.Player.App1
import jp.solvolor.Player.ResIds
import jp.solvolor.Player.StringIds

import kotlin.jvm.internal.Ref
import kotlin.random.Random

class PlayService() : FmService() {

    /**
     * Built in onCreate; addNotificationAction reads it to resolve action labels, so notifications
     * can only be built after onCreate.
     */
    private lateinit var env: AppContainer

    /**
     * Installed as the service's resources in onCreate and used for every notification string and
     * the notification's content intent.
     */
    private lateinit var meta: SolvolorMeta

    /**
     * Shared by updatePlaybackPosition and updatePlaybackState; each call overwrites both the
     * state and the action set before building.
     */
    private lateinit var playStateBuilder: PlaybackStateCompat.Builder

    private lateinit var audioFocusFactory: AudioFocusFactory

    /**
     * Null before onCreate and again after releaseMediaSession; every use checks for null first,
     * so state updates become no-ops once it is released.
     */
    private var mediaSession: MediaSessionCompat? = null

    /**
     * Last "state" extra seen in a headset-plug broadcast, with -1 meaning none seen yet; only a
     * change from 1 to 0 counts as an unplug.
     */
    private var headsetState = -1

    /**
     * A single receiver instance serves every registered filter, so one unregisterReceiver call
     * removes them all; intents that arrive as null are dropped.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { onReceiveBroadcast(context, it) }
        }
    }

    /**
     * Binding is not supported; clients drive the service only through start intents and the media
     * session.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * env and meta are created and assigned to resources before super.onCreate, so they are in
     * place before the base class initialises.
     */
    override fun onCreate() {
        env = AppContainer(this)
        meta = SolvolorMeta(env)
        resources = meta

        super.onCreate()
        audioFocusFactory = AudioFocusFactory(this, audioFocusListener)

        val appContext = applicationContext

        // On API 33 and later, registration uses the overload with an explicit export flag and
        // marks each filter exported; older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_POWER_CONNECTED),
                Context.RECEIVER_EXPORTED
            )
            appContext.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_POWER_DISCONNECTED),
                Context.RECEIVER_EXPORTED
            )
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the
            // current battery intent at once, which sets powerConnected immediately.
            appContext.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                Context.RECEIVER_EXPORTED
            )
            appContext.registerReceiver(
                receiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                Context.RECEIVER_EXPORTED
            )
        } else {
            appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))
            appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_POWER_DISCONNECTED))
            appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            appContext.registerReceiver(
                receiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            )
        }

        // The builder must exist before the updatePlaybackPosition call below, and that call only
        // acts because mediaSession has just been assigned.
        playStateBuilder = PlaybackStateCompat.Builder()

        mediaSession = MediaSessionCompat(
            context.applicationContext,
            "solvolor"
        ).also {
            it.setCallback(mediaSessionCallback)
        }

        // Publishes STATE_NONE with an unknown position so controllers see a defined state before
        // any playback starts.
        updatePlaybackPosition(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN)
    }

    /**
     * Media-button intents are handled first. MediaButtonReceiver.handleIntent passes the key
     * event to the session callback and returns it, so a non-null result means the intent was
     * consumed and super is skipped.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val m = mediaSession

        if (m != null) {
            val ke = MediaButtonReceiver.handleIntent(m, intent)
            if (ke != null) {
                log.d("onStartCommand: MediaButtonReceiver KeyEvent %s", ke.toString())
                return START_STICKY
            }
        }

        val action = intent?.action
        // Notification actions return early; the two boot actions and play_restart fall through to
        // super.onStartCommand.
        when (action) {
            "jp.solvolor.Player.ACTION_BACKGROUND_BOOT_START" -> {
                log.d("get WakeLock by NOTIFICATION_BOOT_START")
                // A boot start always acquires the locks. A boot end releases them only when
                // nothing is playing, so playback already running keeps its locks.
                acquireLocksTask.run()
            }

            "jp.solvolor.Player.ACTION_BACKGROUND_BOOT_END" -> {
                if (!isPlaying) {
                    log.d("release WakeLock by ACTION_BACKGROUND_BOOT_END")
                    releaseLocksTask.run()
                }
            }

            "jp.solvolor.Player.PI_MEDIA_PREV" -> {
                log.d("notification action: %s", action)
                skipToPrevious()
                return START_STICKY
            }

            "jp.solvolor.Player.PI_MEDIA_PLAY" -> {
                log.d("notification action: %s", action)
                // The isPlaying guard stops a repeated tap from restarting a stream that is
                // already running.
                if (!isPlaying) {
                    play()
                }
                return START_STICKY
            }

            "jp.solvolor.Player.PI_MEDIA_PAUSE" -> {
                log.d("notification action: %s", action)
                pause()
                return START_STICKY
            }

            "jp.solvolor.Player.PI_MEDIA_NEXT" -> {
                log.d("notification action: %s", action)
                skipToNext()
                return START_STICKY
            }

            "jp.solvolor.Player.PI_MEDIA_EXIT" -> {
                // Exit stops playback with AppExit, releases the session and stops the service;
                // START_NOT_STICKY keeps the system from recreating it.
                stopPlay(PlayStopReason.AppExit, 0, null)
                mediaSession?.release()
                stopThisService()
                return START_NOT_STICKY
            }

            "play_restart" -> {
                val isRunning = isPlaying
                if (!isRunning) {
                    play()
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Focus changes are posted to env.handler so the engine is touched only on that handler's
     * thread. Full loss stops playback, a duckable loss drops the volume to 0.3, a transient loss
     * mutes to 0, and a regain restores 1.
     */
    private val audioFocusListener: AudioFocusFactory.Listener = object : AudioFocusFactory.Listener {
        override fun onAudioFocusChange(focusChange: Int) {
            env.handler.post {
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> streamEngine.stop(PlayStopReason.AudioFocusLost)

                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> streamEngine.setAudioFocus(0.3f, true)

                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> streamEngine.setAudioFocus(0f, false)

                    AudioManager.AUDIOFOCUS_GAIN -> streamEngine.setAudioFocus(1f, true)
                }
            }
        }

        // Called directly rather than posted; it restores full volume with the second argument
        // false.
        override fun onFocusGained() {
            streamEngine.setAudioFocus(1f, false)
        }
    }

    /**
     * The base teardown runs first, then the receiver, focus and session are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposeResources()
    }

    /**
     * notificationType selects the text. Type 2 is the playing state, shows a Pause button and
     * needs a non-null spec (spec!! throws otherwise). Type 3 uses error texts and a ticker. Type
     * 4 swaps the content text for a full-width space. Every other type leaves the title unset.
     */
    override fun createNotification(
        notificationType: Int,
        spec: PlaySpec?,
        error: PlayStopReason
    ): Notification {
        val contextSubTitle = meta.getAppName()

        var contentText = String.format(
            "%s version:%s",
            meta.getAppName(),
            meta.getAppName()
        )
        val statusText: String?
        var tickerText: String? = null

        // With no spec the station name is empty, so formatted texts carry an empty name.
        val stationName = if (spec != null) spec.station.stationName else ""

        if (notificationType == 2) {
            log.d(
                "makeNotification isFm=%s station=%s",
                spec!!.fmFrequency > 0,
                spec.station.stationId
            )
            // A positive fmFrequency marks FM reception, for example 80000 gives both texts the
            // fixed prefix, while 0 gives the plain texts.
            if (spec.fmFrequency > 0) {
                statusText =
                    "(FM受信)" + meta.formatPath(ResourceIds.errorTextResId, stationName)
                contentText =
                    "(FM受信)" + meta.formatPath(ResourceIds.loadingTextResId, stationName)
            } else {
                statusText = meta.formatPath(ResourceIds.errorTextResId, stationName)
                contentText = meta.formatPath(ResourceIds.loadingTextResId, stationName)
            }
        } else if (notificationType == 3) {
            statusText = meta.formatPath(ResourceIds.authErrorResId, stationName)
            contentText = meta.formatPath(ResourceIds.networkErrorResId, stationName)
            if (error != PlayStopReason.NoError) {
                tickerText = meta.formatPath(error.getMessageResId(context))
            }
        } else {
            if (notificationType == 4) {
                contentText = "\u3000"
            }
            statusText = null
        }

        // A ticker only exists for type 3 with a reason other than NoError; it is passed on
        // through enqueueCommand rather than set on the notification.
        if (tickerText != null && tickerText.isNotEmpty()) {
            enqueueCommand(true, tickerText)
        }

        // Tapping the notification opens the activity from meta.buildShareIntent; FLAG_IMMUTABLE
        // stops other apps from filling in the intent.
        val builder = NotificationHelper.generalChannel.createBuilder(context)
            .setWhen(System.currentTimeMillis())
            .setOngoing(false)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    meta.buildShareIntent(),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setShowWhen(true)
            .setSmallIcon(ResIds.icNotification)

        // Null or empty texts are skipped, so a type 1 notification has no title and only sub and
        // content texts.
        if (!TextUtils.isEmpty(statusText)) {
            builder.setContentTitle(statusText)
        }
        if (!TextUtils.isEmpty(contextSubTitle)) {
            builder.setSubText(contextSubTitle)
        }
        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText)
        }
        // Actions are added only when a session and a spec both exist. Indices follow the order
        // added: with Prev, Pause and Next the compact list is [0,1,2]; while seeking or with no
        // station set only Play/Pause is added, giving [0].
        if (mediaSession != null && spec != null) {
            val compactActionIndexList: MutableList<Int> = ArrayList()
            val actionCount = Ref.IntRef()

            if (!spec.isSeeking && spec.isStationSet) {
                // Each action has its own request code (1 to 4), so its PendingIntent is kept
                // apart from the others.
                addNotificationAction(
                    this,
                    builder,
                    compactActionIndexList,
                    actionCount,
                    "jp.solvolor.Player.PI_MEDIA_PREV",
                    1,
                    ResIds.icPrev,
                    StringIds.labelPrev,
                    true
                )
            }

            if (notificationType == 2) {
                addNotificationAction(
                    this,
                    builder,
                    compactActionIndexList,
                    actionCount,
                    "jp.solvolor.Player.PI_MEDIA_PAUSE",
                    4,
                    ResIds.icPause,
                    StringIds.labelPause,
                    true
                )
            } else {
                addNotificationAction(
                    this,
                    builder,
                    compactActionIndexList,
                    actionCount,
                    "jp.solvolor.Player.PI_MEDIA_PLAY",
                    3,
                    ResIds.icPlay,
                    StringIds.labelPlay,
                    true
                )
            }

            if (!spec.isSeeking && spec.isStationSet) {
                addNotificationAction(
                    this,
                    builder,
                    compactActionIndexList,
                    actionCount,
                    "jp.solvolor.Player.PI_MEDIA_NEXT",
                    2,
                    ResIds.icNext,
                    StringIds.labelNext,
                    true
                )
            }

            // MediaStyle shows the compact indices in the collapsed view and adds a cancel button.
            val mediaStyle = MediaStyle(builder)
            val compactIndexArray = compactActionIndexList.toIntArray()
            log.d("setShowActionsInCompactView compactActionIndexArray=$compactIndexArray")
            mediaStyle.setShowActionsInCompactView(*compactIndexArray)
            mediaStyle.setShowCancelButton(true)
            builder.setStyle(mediaStyle)
        }

        return builder.build()
    }

    /**
     * Stopping gives up audio focus, deactivates the session and publishes STATE_STOPPED with the
     * Play action for this spec.
     */
    override fun onControllerStop(spec: PlaySpec, stopReason: PlayStopReason) {
        audioFocusFactory.abandonFocus()
        mediaSession?.isActive = false
        log.d("updatePlaybackState playing=" + false)
        updatePlaybackState(spec, false, stopReason)
    }

    /**
     * FM playback does not request audio focus; only streamed playback does. The session is
     * activated before the playing state is published.
     */
    override fun onPlaybackStart(spec: PlaySpec, isFm: Boolean) {
        if (!isFm) audioFocusFactory.requestFocus()
        mediaSession?.isActive = true
        log.d("updatePlaybackState playing=" + true)
        updatePlaybackState(spec, true, PlayStopReason.NoError)
    }

    /**
     * After this call mediaSession is null, so later state updates do nothing.
     */
    override fun onStopPlayback() {
        disposeResources()
    }

    /**
     * disposeResources can run twice, from onStopPlayback and then onDestroy. Unregistering a
     * receiver that is already unregistered throws IllegalArgumentException, which the catch
     * absorbs.
     */
    private fun disposeResources() {
        log.d("disposeResources")

        try {
            applicationContext.unregisterReceiver(receiver)
        } catch (e: Throwable) {
            // ignore
        }

        audioFocusFactory.release()
        releaseMediaSession()
    }

    /**
     * The callback is cleared before release so no callback arrives mid-release. Each step is
     * caught on its own so a failure in one does not skip the other, and the field is nulled last.
     */
    private fun releaseMediaSession() {
        try {
            mediaSession?.setCallback(null)
        } catch (e: Throwable) {
            log.e(e)
        }

        try {
            mediaSession?.release()
        } catch (e: Throwable) {
            log.e(e)
        }

        mediaSession = null
    }

    /**
     * Only play, pause and the two skips act; every other callback only logs.
     */
    private val mediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            log.d("mediaSessionCallback.onPlay")
            this@PlayService.play()
        }

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle) {
            log.d("mediaSessionCallback.onPlayFromMediaId")
        }

        override fun onPlayFromSearch(query: String, extras: Bundle) {
            log.d("mediaSessionCallback.onPlayFromSearch")
        }

        override fun onPlayFromUri(uri: Uri, extras: Bundle) {
            log.d("mediaSessionCallback.onPlayFromUri")
        }

        override fun onSkipToQueueItem(id: Long) {
            log.d("mediaSessionCallback.onSkipToQueueItem")
        }

        override fun onPause() {
            log.d("mediaSessionCallback.onPause")
            this@PlayService.pause()
        }

        override fun onStop() {
            log.d("mediaSessionCallback.onStop")
        }

        override fun onSkipToNext() {
            log.d("mediaSessionCallback.onSkipToNext")
            this@PlayService.skipToNext()
        }

        override fun onSkipToPrevious() {
            log.d("mediaSessionCallback.onSkipToPrevious")
            this@PlayService.skipToPrevious()
        }

        override fun onFastForward() {
            log.d("mediaSessionCallback.onFastForward")
        }

        override fun onRewind() {
            log.d("mediaSessionCallback.onRewind")
        }

        override fun onPrepare() {
            log.d("mediaSessionCallback.onPrepare")
        }

        override fun onPrepareFromMediaId(mediaId: String, extras: Bundle) {
            log.d("mediaSessionCallback.onPrepareFromMediaId")
        }

        override fun onPrepareFromSearch(query: String, extras: Bundle) {
            log.d("mediaSessionCallback.onPrepareFromSearch")
        }

        override fun onPrepareFromUri(uri: Uri, extras: Bundle) {
            log.d("mediaSessionCallback.onPrepareFromUri")
        }

        override fun onSeekTo(pos: Long) {
            log.d("mediaSessionCallback.onSeekTo")
        }

        override fun onSetRating(rating: RatingCompat) {
            log.d("mediaSessionCallback.onSetRating")
        }

        override fun onCustomAction(action: String, extras: Bundle) {
            log.d("mediaSessionCallback.onCustomAction %s", action)
        }

        override fun onAddQueueItem(description: MediaDescriptionCompat) {
            log.d("mediaSessionCallback.onAddQueueItem")
        }

        override fun onAddQueueItem(description: MediaDescriptionCompat, index: Int) {
            log.d("mediaSessionCallback.onAddQueueItem")
        }

        override fun onRemoveQueueItem(description: MediaDescriptionCompat) {
            log.d("mediaSessionCallback.onRemoveQueueItem")
        }

        override fun onSetShuffleMode(shuffleMode: Int) {
            log.d("mediaSessionCallback.onCustomAction %s", shuffleMode)
        }

        override fun onSetRepeatMode(repeatMode: Int) {
            log.d("mediaSessionCallback.onSetRepeatMode")
        }

        override fun onSetCaptioningEnabled(enabled: Boolean) {
            log.d("mediaSessionCallback.onCustomAction %s", enabled)
        }

        override fun onSetRating(rating: RatingCompat, extras: Bundle) {
            log.d("mediaSessionCallback.onCustomAction %s", rating)
        }

        override fun onCommand(command: String, extras: Bundle, cb: ResultReceiver) {
            log.d("mediaSessionCallback.onCommand %s", command)
        }

        // The default implementation turns media-button key events into calls such as onPlay,
        // onPause and onSkipToNext above.
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
            log.d("mediaSessionCallback.onMediaButtonEvent %s", mediaButtonEvent)
            return super.onMediaButtonEvent(mediaButtonEvent)
        }
    }

    /**
     * Skipping is ignored when nothing has played yet or when the current spec is seeking within a
     * program.
     */
    private fun skipToNext() {
        val spec = lastSpec
        if (spec != null && !spec.isSeeking) {
            skipStation(1)
        }
    }

    private fun pause() {
        stopPlay(PlayStopReason.UserControl, 0, null)
    }

    /**
     * A delta of 0 restarts the current spec, or picks a random station when none exists.
     */
    private fun play() {
        skipStation(0)
    }

    private fun skipToPrevious() {
        val spec = lastSpec
        if (spec != null && !spec.isSeeking) {
            skipStation(-1)
        }
    }

    /**
     * Builds a fresh PlaySpec from the backend's area data, login session and prefs, then starts
     * it. A null area or station returns with only a log entry.
     */
    private fun playStation(
        uiBackend: BackgroundController,
        areaOrRegionId: String?,
        station: Station?,
        programStart: Long,
        programEnd: Long,
        seekTime: Long,
        flags: Int,
        dummyStopReason: PlayStopReason
    ) {
        if (areaOrRegionId == null) {
            log.d("play_start: missing area_or_region_id ")
            return
        }
        if (station == null) {
            log.d("play_start: missing station ")
            return
        }

        val auth = uiBackend.obnoTor.areaInfo
        uiBackend.loginSession.loadFromPrefs()

        val loginSession = uiBackend.loginSession.accountData
        val localArea = auth.getArea()
        val areaStations = auth.getStation(localArea.id)
        val matched = areaStations.findById(station.stationId)
        // areaFreeOnly is true when the station is missing from the local area's station list.
        val areaFreeOnly = (matched == null)
        val remainingTime = uiBackend.api.getStationIndex(
            auth.getConfig().getFirst("remaining_time_of_timefree")
        )
        val availableTime = uiBackend.api.getAreaIndex(
            auth.getConfig().getFirst("available_time_of_timefree")
        )
        val prefs = uiBackend.prefs

        val spec = PlaySpec()
        spec.authResult = auth
        // If "last_playlist_seconds" is absent, the spec keeps its own default buffer duration.
        spec.bufferDuration = prefs.getInt(
            "last_playlist_seconds",
            spec.bufferDuration
        )
        spec.lastUiLoginSession = loginSession.solvolorSession
        spec.memberUkey = loginSession.memberUkey
        spec.station = station
        spec.stationArea = areaOrRegionId
        spec.areaFreeOnly = areaFreeOnly
        spec.seekTime = seekTime
        spec.fromShare = false
        spec.programStart = programStart
        spec.programEnd = programEnd
        spec.stopReason = dummyStopReason
        spec.flags = flags
        spec.remainingTime = remainingTime.toLong()
        spec.availableTime = availableTime.toLong()

        spec.audienceOneParam = uiBackend.audience.encodePostData(
            uiBackend.api.getDeviceModel(),
            uiBackend.obnoTor.areaInfo.getArea().id,
            uiBackend.loginSession,
            uiBackend.obnoTor.areaInfo.getInstallId(),
            spec.station.stationId
        )

        // 0 means no off timer and gives Long.MAX_VALUE. Otherwise, for example, 1800 seconds
        // gives now plus 1,800,000 ms.
        val offtimerSeconds = prefs.getInt("last_offtimer_seconds", 0)
        spec.offTimerEpoch = if (offtimerSeconds == 0) {
            Long.MAX_VALUE
        } else {
            System.currentTimeMillis() + offtimerSeconds * 1000L
        }

        spec.authResult = uiBackend.obnoTor.areaInfo
        startPlay(spec)
        ActCustomSchema.setNewScreen(spec)
    }

    /**
     * Aborts with a log entry when the session, the local area or its station list is missing or
     * empty; otherwise picks an index uniformly in [0, size).
     */
    private fun playRandomStation() {
        val ui_backend = App1.session
        if (ui_backend == null) {
            log.d("randomPlay: ui_backend is null")
            return
        }
        val auth = ui_backend.obnoTor.areaInfo
        val localArea = auth.getArea()
        if (localArea == null) {
            log.d("randomPlay: getLocalArea() is null")
            return
        }
        val stationList = auth.getStation(localArea.id)
        if (stationList == null || stationList.isEmpty()) {
            log.d("randomPlay: getStationList() is null or empty")
            return
        }
        val randomPlayStationList = stationList
        val index = Random.nextInt(randomPlayStationList.size)
        val station = randomPlayStationList[index] as Station
        playStation(
            ui_backend,
            localArea.id,
            station,
            0L,
            0L,
            0L,
            0,
            PlayStopReason.NoError
        )
    }

    /**
     * stationDelta is -1, 0 or +1. When seeking, the station is kept and only the seek time is
     * refreshed. Otherwise a nonzero delta moves through the current area's station list, wrapping
     * at both ends.
     */
    private fun skipStation(stationDelta: Int) {
        val currentSpec = lastSpec

        if (currentSpec == null) {
            playRandomStation()
            return
        }

        // The new spec is a copy, so lastSpec stays unchanged until startPlay takes the new one.
        val newSpec = PlaySpec(currentSpec)
        val backend = App1.session

        if (newSpec.isSeeking) {
            val status = uiCallbacks.status
            // The stream time is used only once it has been updated. Within 10 s of the end it
            // wraps to the start: with programEnd 3,600,000 and streamTime 3,595,000, 3,595,000 ≥
            // 3,590,000, so playback seeks to programStart.
            if (status.streamTimeUpdate > 0) {
                newSpec.seekTime = status.streamTime
                if (newSpec.seekTime >= newSpec.programEnd - 10000L) {
                    newSpec.seekTime = newSpec.programStart
                }
            }
        } else if (stationDelta != 0 && backend != null) {
            val currentArea = newSpec.stationArea

            var stationList: Station.StationList? = backend.obnoTor.areaInfo.getStation(currentArea)

            //エリア内に見つからない場合はリージョン単位で検索
            if (stationList == null) {
                // stationArea may hold a region id rather than an area id, so the region list is
                // searched when no area matches.
                val regionList = backend.obnoTor.areaInfo.getRegionList()
                val region = regionList.findById(currentArea)
                if (region != null) {
                    stationList = region.stations
                }
            }

            if (stationList == null || stationList.isEmpty()) {
                log.d("can't find station list for %s", currentArea)
                playRandomStation()
                return
            }

            var nextIndex = stationList.indexOfId(newSpec.station.stationId)
            if (nextIndex == -1) {
                log.d("station %s is not found in list.", newSpec.station.stationId)
                playRandomStation()
                return
            } else {
                // Adding size keeps the dividend non-negative, because Kotlin's % keeps the sign.
                // For size 5, index 0 with delta -1 gives (0-1+5)%5 = 4, and index 4 with delta +1
                // gives 10%5 = 0.
                nextIndex = (nextIndex + stationDelta + stationList.size) % stationList.size
            }

            newSpec.station = stationList[nextIndex] as Station

            // When the current spec is FM, the new station's frequency is looked up. Without a
            // mapping fmFrequency becomes 0, so the new spec no longer counts as FM where
            // fmFrequency > 0 is tested.
            if (lastSpec!!.fmFrequency > 0) {
                val info = FmApi.getFrequencyFromId(this, newSpec.station.stationId)
                if (info != null) {
                    newSpec.fmFrequency = info.frequency
                    newSpec.fmPlace = info.place
                } else {
                    newSpec.fmFrequency = 0
                    newSpec.fmPlace = ""
                }
            }
        }

        // The audience parameter is rebuilt for the new station; with no backend, the copied value
        // from the old spec remains.
        if (backend != null) {
            val endpoints = backend.api
            if (endpoints != null) {
                newSpec.audienceOneParam = backend.audience.encodePostData(
                    endpoints.getDeviceModel(),
                    backend.obnoTor.areaInfo.getArea().id,
                    backend.loginSession,
                    backend.obnoTor.areaInfo.getInstallId(),
                    newSpec.station.stationId
                )
            }
        }

        if (backend != null) {
            // The off timer is recomputed from prefs, so each station change restarts its
            // countdown, using the same rule as in playStation.
            val offtimerSeconds = backend.prefs.getInt("last_offtimer_seconds", 0)
            newSpec.offTimerEpoch = if (offtimerSeconds == 0) {
                Long.MAX_VALUE
            } else {
                System.currentTimeMillis() + offtimerSeconds * 1000L
            }
        }

        if (backend != null) {
            newSpec.authResult = backend.obnoTor.areaInfo
        }

        startPlay(newSpec)
        ActCustomSchema.setNewScreen(newSpec)
    }

    /**
     * Always publishes the full action set whatever the state; playback speed is fixed at 1.0.
     */
    private fun updatePlaybackPosition(state: Int, position: Long) {
        if (mediaSession != null) {
            playStateBuilder.setState(state, position, 1.0f)
            playStateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE
            )
            val newState = playStateBuilder.build()
            mediaSession!!.setPlaybackState(newState)
        }
    }

    /**
     * Position is -1, the unknown-position value. While seeking, the skip actions are left out.
     * Playing offers Pause and stopped offers Play, both alongside PLAY_PAUSE.
     */
    private fun updatePlaybackState(
        spec: PlaySpec,
        play: Boolean,
        playStopReason: PlayStopReason?
    ) {
        if (mediaSession != null) {
            playStateBuilder.setState(
                if (play) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_STOPPED,
                -1,
                1.0f
            )
            playStateBuilder.setActions(
                if (spec.isSeeking) {
                    if (play) PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE
                    else PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY
                } else {
                    if (play) PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    else PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                }
            )
            val newState = playStateBuilder.build()
            mediaSession!!.setPlaybackState(newState)
        }
    }

    /**
     * Power broadcasts update powerConnected directly; audio disconnects are posted to the handler
     * so stopPlay runs on the handler's thread.
     */
    fun onReceiveBroadcast(context: Context?, intent: Intent) {
        log.d("broadcast received: %s", intent.action)

        if (intent.action == Intent.ACTION_POWER_CONNECTED) {
            powerConnected.set(true)
        } else if (intent.action == Intent.ACTION_POWER_DISCONNECTED) {
            powerConnected.set(false)
        } else if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
            // EXTRA_PLUGGED is 0 on battery and nonzero for any charger type, so any nonzero value
            // counts as connected.
            if (intent.extras!!.containsKey(BatteryManager.EXTRA_PLUGGED)) {
                val plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                powerConnected.set(plug != 0)
            }
        } else if (intent.action == AudioManager.ACTION_HEADSET_PLUG) {
            val state = intent.getIntExtra("state", -1)
            if (state != -1) {
                // Only a change from plugged (1) to unplugged (0) stops playback, so the first
                // broadcast after start, seen while headsetState is -1, never does.
                if (headsetState == 1 && state == 0) {
                    handler.post {
                        onHeadsetUnplug()
                    }
                }
                headsetState = state
            }
        } else if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            handler.post {
                onAudioUnplug()
            }
        }
    }

    /**
     * The distinct stop reasons let the stop path tell a headset unplug apart from an
     * audio-becoming-noisy event.
     */
    private fun onHeadsetUnplug() {
        stopPlay(PlayStopReason.Headset_Unplug, 0, null)
    }

    private fun onAudioUnplug() {
        stopPlay(PlayStopReason.Audio_Unplug, 0, null)
    }

    companion object Companion {
        /**
         * Each action's PendingIntent targets this service with the action string, so a tap
         * returns through onStartCommand. count is shared across calls; the index is recorded
         * before the increment, so the compact list holds the action's position in the builder.
         */
        private fun addNotificationAction(
            service: PlayService,
            builder: NotificationCompat.Builder,
            compactActionIndexList: MutableList<Int>,
            count: Ref.IntRef,
            action: String?,
            requestCode: Int,
            iconResId: Int,
            titleResId: Int,
            isCompact: Boolean
        ) {
            val intent = Intent(service, PlayService::class.java)
            intent.action = action
            val pendingIntent = PendingIntent.getService(
                service,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
            val appEnv = service.env
            builder.addAction(iconResId, appEnv.getString(titleResId), pendingIntent)
            if (isCompact) {
                compactActionIndexList.add(count.element)
            }
            count.element++
        }
    }
}
