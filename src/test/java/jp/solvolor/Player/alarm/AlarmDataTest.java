package jp.solvolor.Player.alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import app.obnotor.ProgramTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rule that gives an alarm its next times: weekly alarms step over the week's end and skip
 * what already rang, a broadcast-day hour past 24 rings the next morning, and a one-off alarm
 * keeps its one time even when it is past.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDataTest {
	static long tokyo(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	static AlarmData alarm(int repeat, int wday, int hour, int minute, int prior) {
		AlarmData a = new AlarmData();
		a.repeat = repeat;
		a.targetWday = wday;
		a.targetHour = hour;
		a.targetMinute = minute;
		a.prior = prior;
		a.targetYear = 2026;
		a.targetMonth = 12;
		a.targetDay = 10;
		return a;
	}

	static ArrayList<AlarmTrigger> triggers(AlarmData a, long now) {
		ArrayList<AlarmTrigger> list = new ArrayList<>();
		a.collectTriggers(now, list);
		return list;
	}

	// Saturday 19 December 2026, 20:00 in Tokyo.
	static final long SATURDAY_EVENING = tokyo(2026, 12, 19, 20, 0);

	@Test
	public void aWeeklyAlarmRingsOnItsDaysAfterTheWeeksEndAndNotTwice() {
		// Monday at 7:00, 5 minutes before.
		ArrayList<AlarmTrigger> monday = triggers(alarm(1, 1 << 1, 7, 0, 5), SATURDAY_EVENING);
		assertEquals(3, monday.size());
		assertEquals(tokyo(2026, 12, 21, 6, 55), monday.get(0).triggerTime);
		assertEquals(tokyo(2026, 12, 28, 6, 55), monday.get(1).triggerTime);
		assertEquals(tokyo(2027, 1, 4, 6, 55), monday.get(2).triggerTime);

		// Once Monday's has rung, the next is a week later.
		AlarmData rang = alarm(1, 1 << 1, 7, 0, 5);
		rang.lastNotification = tokyo(2026, 12, 21, 6, 55);
		assertEquals(tokyo(2026, 12, 28, 6, 55), triggers(rang, SATURDAY_EVENING).get(0).triggerTime);

		// Sunday's 25:30 is half past one on Monday morning.
		assertEquals(tokyo(2026, 12, 21, 1, 30), triggers(alarm(1, 1, 25, 30, 0), SATURDAY_EVENING).get(0).triggerTime);

		// A weekly alarm with no day never rings.
		assertTrue(triggers(alarm(1, 0, 7, 0, 5), SATURDAY_EVENING).isEmpty());
	}

	@Test
	public void aOneOffAlarmKeepsItsOneTimeEvenWhenPast() {
		ArrayList<AlarmTrigger> past = triggers(alarm(0, 0, 26, 0, 10), SATURDAY_EVENING);
		assertEquals(1, past.size());
		// The 10th's 26:00 is 2:00 on the 11th; ten minutes before is 1:50.
		assertEquals(tokyo(2026, 12, 11, 1, 50), past.get(0).triggerTime);
	}
}
