package jp.solvolor.LibService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import jp.solvolor.LibUtil.CancelChecker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AACDecoder on the stand-in native library (stubs/native, built by stubs/native/build.sh), fed as
 * StreamEngine's DecodeThread feeds it: a whole segment per step, its data length as offset, and a
 * PCM block of 72000 * 16 shorts. The fixture is one second (47 ADTS frames, AAC-LC 48 kHz mono
 * silence) made by adts_silence() of stubs/server/server.py, which serves such segments.
 */
// Under Robolectric like the other tests: a native library binds to one class loader, so every
// test that reaches the decoder must run in the same sandbox.
@RunWith(RobolectricTestRunner.class)
public class AACDecoderTest {

	static final int FRAME_SHORTS = 1024 * 2; // one AAC frame as interleaved 16-bit stereo
	static final short UNTOUCHED = 0x1234;

	@Test
	public void decodesSegmentsToStereoPcmAndReportsErrorsAndCancels() throws Exception {
		byte[] segment;
		try (InputStream in = getClass().getResourceAsStream("silence_1s.aac")) {
			segment = in.readAllBytes();
		}
		assertEquals(47 * 11, segment.length);
		byte[] block = Arrays.copyOf(segment, 0x8000); // a MusicBlock's buffer
		short[] pcm = new short[72000 * 16];
		CancelChecker running = () -> false;

		AACDecoder decoder = new AACDecoder(true);
		decoder.start();

		// the first block after start loses one frame to the decoder's delay
		Arrays.fill(pcm, UNTOUCHED);
		int n = decoder.decodeStep(running, block, segment.length, pcm);
		assertEquals(46 * FRAME_SHORTS, n);
		for (int i = 0; i < n; i++) assertEquals("sample " + i, 0, pcm[i]);
		assertEquals(UNTOUCHED, pcm[n]);

		// the next segment continues the stream: every frame gives 1024 stereo samples
		assertEquals(47 * FRAME_SHORTS, decoder.decodeStep(running, block, segment.length, pcm));
		// a frame cut off at the end of the data is left out
		assertEquals(46 * FRAME_SHORTS, decoder.decodeStep(running, block, segment.length - 5, pcm));
		// the output holds whole frames only
		assertEquals(2 * FRAME_SHORTS, decoder.decodeStep(running, block, segment.length, new short[5000]));

		// a cancelled session stops the step before any frame
		Arrays.fill(pcm, UNTOUCHED);
		assertEquals(0, decoder.decodeStep(() -> true, block, segment.length, pcm));
		assertEquals(UNTOUCHED, pcm[0]);

		// garbage is a decode error (<= 0); after reset the decoder starts over on good data
		byte[] garbage = "this is no AAC stream at all, just text".getBytes("US-ASCII");
		assertTrue(decoder.decodeStep(running, garbage, garbage.length, pcm) <= 0);
		decoder.reset();
		assertTrue(decoder.decodeStep(running, garbage, garbage.length, pcm) <= 0);
		decoder.reset();
		assertEquals(46 * FRAME_SHORTS, decoder.decodeStep(running, block, segment.length, pcm));

		decoder.end();
		assertTrue(decoder.decodeStep(running, block, segment.length, pcm) <= 0);
	}
}
