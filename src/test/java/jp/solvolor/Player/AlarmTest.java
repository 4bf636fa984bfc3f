package jp.solvolor.Player;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import app.obnotor.ProgramTime;
import jp.solvolor.Player.alarm.AlarmData;
import jp.solvolor.Player.alarm.AlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms from the start: the editor opened by a reservation link and from my list, what it saves
 * and refuses, the next exact alarm the worker sets for it, and the notification when its time
 * comes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends StartedAtLiveTop {
	@Before
	public void leaveTheStartGuide() throws Exception {
		Device.leaveStartGuide(act);
	}

	static Calendar tokyoDay(int daysFromToday, int hour, int minute) {
		Calendar c = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
		c.add(Calendar.DATE, daysFromToday);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** The time of the exact alarm the app holds for AlarmReceiver, once the worker has set it as wanted. */
	long nextAlarmTime(long from, long to) throws Exception {
		long[] time = {0};
		Device.runUntil(() -> {
			time[0] = 0;
			AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
				Intent i = shadowOf(a.operation).getSavedIntent();
				if (i.getComponent() != null && AlarmReceiver.class.getName().equals(i.getComponent().getClassName())) {
					time[0] = a.getTriggerAtMs();
				}
			}
			return from <= time[0] && time[0] < to;
		}, 10000);
		return time[0];
	}

	String refusal(View editor) throws Exception {
		editor.findViewById(ViewIds.saveButton).performClick();
		Device.run(300);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	void pickDate(View editor, Calendar day) throws Exception {
		editor.findViewById(ViewIds.dateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(300);
	}

	static void check(View editor, int id, boolean on) {
		((CheckBox) editor.findViewById(id)).setChecked(on);
	}

	static Spinner spinner(View editor, int id) {
		return editor.findViewById(id);
	}

	@Test
	public void theEditorSavesItsFormRefusesWhatCannotRingAndSetsTheNextExactAlarm() throws Exception {
		Device.open(controller, "https://reg.player.example/SOLA?time=21:30&day=" + ProgramTime.formatYmdMillis(System.currentTimeMillis()) + "&title=Alarm%20Test");
		assertTrue(act.getCurrentFragment() instanceof AlarmEditFragment);
		View editor = act.getCurrentFragment().getView();
		// A reservation starts as a weekly alarm on its day, 10 minutes before, chime and vibration.
		assertTrue(((CheckBox) editor.findViewById(ViewIds.repeatCheck)).isChecked());
		assertEquals(16, spinner(editor, ViewIds.hourSpinner).getSelectedItemPosition());
		assertEquals("10分前", spinner(editor, ViewIds.priorSpinner).getSelectedItem());

		// A weekly alarm with no weekday, and a one-off alarm already past, are refused.
		for (int id : AlarmEditFragment.WEEKDAY_IDS) check(editor, id, false);
		assertEquals(act.getString(StringIds.noWeekdayMessage), refusal(editor));
		check(editor, ViewIds.repeatCheck, false);
		check(editor, ViewIds.enabledCheck, true);
		pickDate(editor, tokyoDay(-1, 12, 0));
		assertEquals(act.getString(StringIds.timePassedMessage), refusal(editor));
		assertTrue(AlarmData.loadAll(act.getContentResolver()).isEmpty());

		// A one-off alarm three days ahead at 20:45, 15 minutes before, no sound and no vibration.
		Calendar day = tokyoDay(3, 20, 45);
		pickDate(editor, day);
		spinner(editor, ViewIds.hourSpinner).setSelection(20 - 5);
		spinner(editor, ViewIds.minuteSpinner).setSelection(45);
		spinner(editor, ViewIds.priorSpinner).setSelection(2);
		spinner(editor, ViewIds.soundSpinner).setSelection(1);
		check(editor, ViewIds.vibrateCheck, false);
		editor.findViewById(ViewIds.saveButton).performClick();
		Device.runUntil(() -> !(act.getCurrentFragment() instanceof AlarmEditFragment), 5000);
		List<AlarmData> alarms = AlarmData.loadAll(act.getContentResolver());
		assertEquals(1, alarms.size());
		AlarmData saved = alarms.get(0);
		assertEquals(day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH),
				saved.targetYear * 10000 + saved.targetMonth * 100 + saved.targetDay);
		assertEquals(20, saved.targetHour);
		assertEquals(45, saved.targetMinute);
		assertEquals(0, saved.repeat);
		assertEquals(15, saved.prior);
		assertEquals("なし", saved.notification);
		assertEquals(0, saved.autoplay);
		assertEquals("Alarm Test", saved.title);
		assertTrue(saved.enabled);
		long ring = day.getTimeInMillis() - 15 * 60000L;
		assertEquals(ring, nextAlarmTime(ring, ring + 1));

		// Opened again from my list, the form shows what was saved; made weekly on Monday and
		// Friday, the next alarm is the first of those days still to come at 20:30.
		MylistTest.rows(MylistTest.openMylist(act), ViewIds.open).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof AlarmEditFragment, 5000);
		editor = act.getCurrentFragment().getView();
		assertEquals(20 - 5, spinner(editor, ViewIds.hourSpinner).getSelectedItemPosition());
		assertEquals("15分前", spinner(editor, ViewIds.priorSpinner).getSelectedItem());
		assertFalse(((CheckBox) editor.findViewById(ViewIds.repeatCheck)).isChecked());
		assertFalse(((CheckBox) editor.findViewById(ViewIds.vibrateCheck)).isChecked());
		check(editor, ViewIds.repeatCheck, true);
		for (int i = 0; i < 7; i++) check(editor, AlarmEditFragment.WEEKDAY_IDS[i], i == Calendar.MONDAY - 1 || i == Calendar.FRIDAY - 1);
		editor.findViewById(ViewIds.saveButton).performClick();
		MylistTest.shown(act);
		saved = AlarmData.findById(act.getContentResolver(), saved.rowId);
		assertEquals(1, saved.repeat);
		assertEquals(0x22, saved.targetWday);
		Calendar next = tokyoDay(0, 20, 30);
		while (next.getTimeInMillis() <= System.currentTimeMillis()
				|| (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY)) {
			next.add(Calendar.DATE, 1);
		}
		// Each alarm rings up to 40 s late by its own noise, so that not all devices call at once.
		nextAlarmTime(next.getTimeInMillis(), next.getTimeInMillis() + 40000);
	}

	@Test
	public void theWorkerDropsAOneOffAlarmADayPastUnrungAndSetsNoAlarmFurtherThanTenDaysAhead() throws Exception {
		AlarmData past = oneOff(tokyoDay(-2, 12, 0));
		past.save(act);
		oneOff(tokyoDay(20, 12, 0)).save(act);
		long now = System.currentTimeMillis();
		long tenDays = 10L * 24 * 3600 * 1000;
		nextAlarmTime(now + tenDays - 60000, now + tenDays + 60000);
		assertNull(AlarmData.findById(act.getContentResolver(), past.rowId));
		assertEquals(1, AlarmData.loadAll(act.getContentResolver()).size());
		assertTrue(shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	static AlarmData oneOff(Calendar at) {
		AlarmData a = new AlarmData();
		a.targetYear = at.get(Calendar.YEAR);
		a.targetMonth = at.get(Calendar.MONTH) + 1;
		a.targetDay = at.get(Calendar.DAY_OF_MONTH);
		a.targetHour = at.get(Calendar.HOUR_OF_DAY);
		a.targetMinute = at.get(Calendar.MINUTE);
		a.stationId = "SOLA";
		a.stationName = "ソラ放送";
		a.title = "朝の番組";
		a.notification = "チャイム/vibe";
		a.enabled = true;
		return a;
	}

	@Test
	public void whenTheAlarmTimeComesTheReceiverPostsTheNotificationWhoseLinkPlaysTheStation() throws Exception {
		// An alarm saved earlier, whose time came a minute ago while the device slept.
		Calendar at = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
		at.add(Calendar.MINUTE, -1);
		AlarmData alarm = oneOff(at);
		ContentValues row = new ContentValues();
		for (String key : alarm.toBundle().keySet()) {
			Object v = alarm.toBundle().get(key);
			if (!"_id".equals(key)) row.put(key, v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v));
		}
		act.getContentResolver().insert(AlarmData.table.contentUri, row);

		act.sendBroadcast(new Intent(act, AlarmReceiver.class));
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		String tag = act.getString(StringIds.alarmTag, "ソラ放送", "朝の番組");
		Device.runUntil(() -> shadowOf(nm).getNotification(tag, 1) != null, 10000);
		Notification n = shadowOf(nm).getNotification(tag, 1);
		assertEquals("myList", n.getChannelId());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.alarm01));
		assertTrue(n.vibrate.length > 0);
		// A one-off alarm is done once it has rung.
		Device.runUntil(() -> AlarmData.loadAll(act.getContentResolver()).isEmpty(), 5000);

		Intent link = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("solvolor://solvolor.jp/SOLA", link.getDataString());
		// The link opens the station live.
		controller.pause().newIntent(link).resume();
		Device.run(2000);
		assertTrue(act.getCurrentFragment() instanceof ProgramPlayerFragment);
		assertEquals("SOLA", act.getCurrentFragment().getArguments().getString("station_id"));
	}
}
