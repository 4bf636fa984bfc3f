/*
 * Requests and gives up full audio focus (AUDIOFOCUS_GAIN) through a single AudioFocusRequest
 * built in init, with this object registered as its focus-change listener. requestFocus and
 * abandonFocus check an atomic flag, so repeating either call does nothing. Focus changes and a
 * granted request are passed on to the Listener given to the constructor.
 */
package app.beacon

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

import java.util.concurrent.atomic.AtomicBoolean

import jp.solvolor.LibUtil.Logger

class AudioFocusFactory(context: Context, callback: Listener) : AudioManager.OnAudioFocusChangeListener
{
    private val audioManager : AudioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Set only after a granted request and cleared before abandoning. Focus changes reported by
    // the system do not reset it.
    private val bAudioFocus = AtomicBoolean(false)
    private val audioFocusRequest : AudioFocusRequest
    private val callback : Listener

    fun release()
    {
        abandonFocus()
    }


    interface Listener {
        fun onAudioFocusChange(focusChange : Int)
        fun onFocusGained()
    }


    // Called by the system because init registers this object on audioFocusRequest. A focus loss
    // reported here leaves bAudioFocus true, so requestFocus skips the request until abandonFocus
    // runs.
    override fun onAudioFocusChange(focusChange: Int) {
        log.d("onAudioFocusChange %d", focusChange)
        callback.onAudioFocusChange(focusChange)
    }


    fun requestFocus()
    {
        if (!bAudioFocus.get())
        {
            val rv = audioManager.requestAudioFocus(audioFocusRequest)
            log.d("requestAudioFocus: rv=%d", rv)
            // Any other result leaves the flag false, so a later call asks again and onFocusGained
            // is not fired.
            if (rv == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                bAudioFocus.set(true)
                callback.onFocusGained()
            }

        }
    }


    fun abandonFocus()
    {
        if (bAudioFocus.get())
        {
            bAudioFocus.set(false)
            val rv = audioManager.abandonAudioFocusRequest(audioFocusRequest)
            log.d("onControllerEnd: abandonAudioFocus %d", rv)
        }
    }

    companion object
    {
        val log = Logger("RkAudioFocus")
    }

    init
    {
        this.callback = callback
        // The same request object must be passed to abandonAudioFocusRequest, so it is built once
        // and kept.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setFocusGain(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).build()
    }
}
