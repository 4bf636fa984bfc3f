package jp.solvolor.Player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helper: the audio device behind AudioTrack. It takes every 16-bit sample written and counts
 * it, where Robolectric's AudioTrack takes none.
 */
@Implements(AudioTrack.class)
public class PcmOut extends ShadowAudioTrack {
	static final AtomicLong samples = new AtomicLong();

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		samples.addAndGet(sizeInShorts);
		return sizeInShorts;
	}
}
