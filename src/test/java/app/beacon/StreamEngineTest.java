package app.beacon;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import app.obnotor.PlaySpec;
import jp.solvolor.LibUtil.TextUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The stream engine's playlist rules: what parsePlaylist keeps, dates, tags and queues. */
@RunWith(RobolectricTestRunner.class)
public class StreamEngineTest {
	static final String BASE = "https://solvolor.jp/v2/stream/seg/SOLA/";

	static long jst(int h, int m, int s) {
		return ZonedDateTime.of(2026, 12, 13, h, m, s, 0, ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli();
	}

	/** A segment named as the stand-in server names them: the path carries its start time. */
	static String seg(int h, int m, int s) {
		return String.format("%s20261213_%02d%02d%02d_%d.aac", BASE, h, m, s, jst(h, m, s) / 1000);
	}

	static StreamEngine engine(long seekTime) {
		StreamEngine engine = new StreamEngine(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), null, null);
		engine.playSpec = new PlaySpec();
		engine.playSpec.seekTime = seekTime;
		engine.playSpec.bufferDuration = 0;
		engine.playlistUrl = "https://solvolor.jp/v2/stream/SOLA/0a/chunklist.m3u8";
		return engine;
	}

	static void parse(StreamEngine engine, String... lines) {
		engine.parsePlaylist(String.join("\n", lines).getBytes(StandardCharsets.UTF_8), 0L);
	}

	static List<Long> queuedStarts(StreamEngine engine) {
		List<Long> starts = new ArrayList<>();
		for (Object block : engine.loaderQueue) starts.add(((StreamEngine.MusicBlock) block).item.startTimeMs);
		return starts;
	}

	static String[] timeFreeList() {
		List<String> lines = new ArrayList<>(List.of("#EXTM3U", "#EXT-X-TARGETDURATION:5"));
		for (int i = 0; i < 10; i++) {
			lines.add(i == 4 ? "#EXTINF:4.0," : "#EXTINF:5.0,");
			lines.add(seg(10, 0, i * 5));
		}
		lines.add("#EXT-X-ENDLIST");
		lines.add("#EXTINF:5.0,");
		lines.add(seg(10, 0, 50));
		return lines.toArray(new String[0]);
	}

	@Test
	public void aClosedListIsKeptWholeAndQueuedFromTheSegmentHoldingTheSeekTime() {
		StreamEngine engine = engine(jst(10, 0, 12));
		parse(engine, timeFreeList());
		// Nothing after ENDLIST is read; a duration is the gap to the next segment's start.
		assertEquals(10, engine.playlist.size());
		assertEquals(5000, ((StreamEngine.PlaylistItem) engine.playlist.get(4)).durationMs);
		assertEquals(jst(10, 0, 0), engine.playlistStartMs);
		assertEquals(jst(10, 0, 50), engine.playlistEndMs);
		// The 10 s buffer target takes two segments, from the one that holds 10:00:12.
		assertEquals(List.of(jst(10, 0, 10), jst(10, 0, 15)), queuedStarts(engine));

		// Near the end, the start moves back so that four segments stay within reach.
		engine = engine(jst(10, 0, 42));
		parse(engine, timeFreeList());
		assertEquals(jst(10, 0, 30), (long) queuedStarts(engine).get(0));

		// A list of fewer than four segments starts at its first.
		engine = engine(jst(10, 0, 7));
		parse(engine, "#EXTM3U", "#EXTINF:5.0,", seg(10, 0, 0), "#EXTINF:5.0,", seg(10, 0, 5),
				"#EXTINF:5.0,", seg(10, 0, 10), "#EXT-X-ENDLIST");
		assertEquals(jst(10, 0, 0), (long) queuedStarts(engine).get(0));
	}

	@Test
	public void liveSegmentsAreDatedByProgramDateTimeAndOnlyTheNewestAreQueuedOnce() {
		StreamEngine engine = engine(0L);
		String[] list = {"#EXTM3U",
				"#EXT-X-PROGRAM-DATE-TIME:2026-12-13T10:00:00.000", "#EXTINF:5.0,", "a.aac",
				"#EXT-X-PROGRAM-DATE-TIME:2026-12-13T10:00:05.000", "#EXTINF:5.0,", "b.aac",
				"#EXT-X-PROGRAM-DATE-TIME:2026-12-13T10:00:10.000", "#EXTINF:5.0,", "c.aac",
				"#EXT-X-PROGRAM-DATE-TIME:2026-12-13T10:00:15.000", "#EXTINF:5.0,", "d.aac"};
		parse(engine, list);
		// The 10 s target keeps the newest two; relative paths resolve beside the playlist.
		assertEquals(List.of(jst(10, 0, 10), jst(10, 0, 15)), queuedStarts(engine));
		StreamEngine.PlaylistItem first = ((StreamEngine.MusicBlock) engine.loaderQueue.peek()).item;
		assertEquals("https://solvolor.jp/v2/stream/SOLA/0a/c.aac", first.url);
		assertEquals(String.valueOf(jst(10, 0, 10)), first.segmentId);
		assertNull(engine.playlist);

		// The next fetch of the same list queues nothing twice.
		parse(engine, list);
		assertEquals(2, engine.loaderQueue.size());
	}

	@Test
	public void anAdsTagsGoWithTheFirstSegmentAfterItsDiscontinuity() {
		StreamEngine engine = engine(0L);
		String track = "http://log2.adlog.example/cm.gif?ad=ad1&ev=";
		parse(engine, "#EXTM3U", "#EXTINF:5.0,", seg(10, 0, 0),
				"#EXT-X-AD-ID:ad1", "#EXT-X-DURATION:10.0", "#EXT-X-IMPRESSION:" + track + "impression",
				"#EXT-X-COMPANION-IMG-PATH:http://solvolor.jp/res/companion/ad1.png",
				"#EXT-X-COMPANION-LINK:http://player.example/rg/premium/",
				"#EXT-X-COMPANION-IMG-TRACKING:" + track + "companion",
				"#EXT-X-TRACKING-EVENT-START:" + track + "start", "#EXT-X-TRACKING-EVENT-END:" + track + "end",
				"#EXT-X-DISCONTINUITY", "#EXTINF:5.0,", seg(10, 0, 5), "#EXTINF:5.0,", seg(10, 0, 10),
				"#EXT-X-DISCONTINUITY", "#EXTINF:5.0,", seg(10, 0, 15));
		assertEquals(1, engine.segmentMetaById.size());
		TrackingInfo info = (TrackingInfo) engine.segmentMetaById.get(TextUtil.hash(seg(10, 0, 5) + "ad1"));
		assertEquals("ad1", info.getAdId());
		assertEquals(10000, info.getDuration());
		assertEquals("http://solvolor.jp/res/companion/ad1.png", info.getCompanionData().imageUrl);
		assertEquals("http://player.example/rg/premium/", info.getCompanionData().imageLinkUrl);
		assertEquals(List.of(track + "companion"), info.getCompanionData().imageTrackingUrls);
		assertEquals(List.of(track + "start"), info.getStartUrls());
		assertEquals(List.of(track + "end"), info.getCompleteUrls());
		assertEquals(List.of(track + "impression"), info.getImpressionUrls());
		// Ad segments are known by URL and ad id, the others by URL.
		List<String> ids = new ArrayList<>();
		for (Object block : engine.loaderQueue) ids.add(((StreamEngine.MusicBlock) block).item.segmentId);
		assertEquals(List.of(TextUtil.hash(seg(10, 0, 10) + "ad1"), seg(10, 0, 15)), ids);
	}
}
