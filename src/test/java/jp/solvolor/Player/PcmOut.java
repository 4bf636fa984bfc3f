package jp.solvolor.Player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helper: the audio device behind AudioTrack. It takes every 16-bit sample written and counts
 * it, where Robolectric's AudioTrack takes none, and plays at once: a notification marker fires
 * as soon as the frames written reach it, as the device reports it.
 */
@Implements(AudioTrack.class)
public class PcmOut extends ShadowAudioTrack {
	static final AtomicLong samples = new AtomicLong();
	/** AudioTrack's native event for a reached marker. */
	static final int NATIVE_EVENT_MARKER = 3;

	@RealObject AudioTrack track;
	long frames;
	int marker;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		samples.addAndGet(sizeInShorts);
		frames += sizeInShorts / Math.max(1, track.getChannelCount());
		if (marker > 0 && frames >= marker) {
			marker = 0;
			ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<>(track)),
					ClassParameter.from(int.class, NATIVE_EVENT_MARKER), ClassParameter.from(int.class, 0),
					ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		}
		return sizeInShorts;
	}

	@Implementation
	protected int native_set_marker_pos(int marker) {
		this.marker = marker;
		return 0;
	}
}
