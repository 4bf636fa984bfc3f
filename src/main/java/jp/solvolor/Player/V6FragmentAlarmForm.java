/*
 * A fragment showing an edit form for one alarm tied to a program item. create() packs the
 * program, plus an optional extra bundle, into the arguments. onViewCreated binds the widgets and
 * fills the spinners. onViewStateRestored decodes the program, then loads its alarm or builds one
 * with createFromProgram, and calls restore_view to copy the alarm into the widgets. save_view
 * copies the widgets back into both the alarm and the program, and save checks them, stores both
 * and pops the page. The program and alarm fields are shared state, and the chosen date lives only
 * in the date button's text.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.Player.alarm.AlarmData;
import jp.solvolor.Player.alarm.SoundName;
import jp.solvolor.Player.table.ProgramClip;

public class V6FragmentAlarmForm extends SolvolorFragmentBase implements View.OnClickListener {
	public static final String ARG_PROGRAM = "program";
	public static final String ARG_EXTRA = "extra";
	static final String STATE_PROGRAM = "program";
	static final String STATE_ALARM = "alarm";

	/**
	 * Keys read by createFromProgram. An int that is missing or -1 keeps the default value.
	 */
	static final String EXTRA_WDAY = "wday";
	static final String EXTRA_REPEAT = "repeat";
	static final String EXTRA_PRIOR = "prior";
	static final String EXTRA_SOUND = "sound";
	static final String EXTRA_VIB = "vib";

	/**
	 * These buttons get this fragment as click listener in onViewCreated, and are unset again in
	 * onDestroyView.
	 */
	static final int btn_id_list[] = {
		R.id.btnSave, R.id.btnCancel, R.id.btnDelete, R.id.btnDate
	};

	/**
	 * Checkbox index i stands for bit 1 << i of alarm.week. createFromProgram sets bit DAY_OF_WEEK
	 * - 1, so index 0 is Calendar's Sunday.
	 */
	static final int week_id[] = {
		R.id.cbWeek0, R.id.cbWeek1, R.id.cbWeek2, R.id.cbWeek3, R.id.cbWeek4, R.id.cbWeek5, R.id.cbWeek6,
	};
	/**
	 * Opaque light grey for rows that are inactive. fold_repeat uses -1, which is opaque white,
	 * for active rows.
	 */
	static final int row_color_disabled = 0xFFcccccc;
	final CheckBox cbWeek[] = new CheckBox[7];
	/**
	 * Group 1 is the sound caption before the first slash, and group 2 is any suffix such as
	 * "vibe".
	 */
	static final Pattern reSound = Pattern.compile("^([^/]+)/?(.*)");
	/**
	 * Takes the first three runs of digits, separated by non-digits, from the date button text as
	 * year, month and day.
	 */
	static final Pattern reYMD = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");
	SolvolorProgram.Item program;
	AlarmData alarm;
	TextView tvStationName;
	Button btnDate;
	CheckBox cbEnabled, cbVibeOn;
	EditText etTitle;
	Spinner spHour, spMinute, spPrior, spNotificationSound;
	View llRowVibe, llRowDate, btnDelete, llRowDow;
	CheckBox cbRepeatOn;
	MediaPlayer mp;
	/**
	 * Last known sound spinner position. The selection listener compares against it so that
	 * selections made by code or redelivered ones play no preview.
	 */
	int old_se_pos;

	public static V6FragmentAlarmForm create(SolvolorProgram.Item pi, Bundle extra) {
		Bundle b = new Bundle();
		b.putBundle(ARG_PROGRAM, pi.encodeBundle());
		if (extra != null) {
			b.putBundle(ARG_EXTRA, extra);
		}
		V6FragmentAlarmForm f = new V6FragmentAlarmForm();
		f.setArguments(b);
		return f;
	}

	static final int PAGE_ANIMATION_POP = 5;

	@Override
	public void onResume() {
		super.onResume();
		// Resync so that a selection callback delivered after resume does not start a preview.
		old_se_pos = spNotificationSound.getSelectedItemPosition();
	}

	public void onPause() {
		hideKeyboard(etTitle);
		super.onPause();
		// Stops any sound preview that is still playing.
		mp.reset();
	}

	@Override
	public boolean handleBackPressed() {
		// Pops the page itself and returns true.
		env.act().page_pop(PAGE_ANIMATION_POP);
		return true;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnSave) {
			save();
		} else if (id == R.id.btnCancel) {
			env.act().page_pop(PAGE_ANIMATION_POP);
		} else if (id == R.id.btnDate) {
			date_dialog();
		} else if (id == R.id.btnDelete) {
			env.show_dialog(new AlertDialog.Builder(env.act())
					.setCancelable(true)
					.setMessage(getString(R.string.alarm_delete_warning, program.title))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An id of -1 means no stored record, so only stored rows are deleted.
							if (alarm.id != -1L) {
								alarm.delete(env.act(), true);
							}
							if (program.db_id != -1L) {
								ProgramClip.delete(env.act(), program);
							}
							log.d("mylist delete. program=%s,alarm=%s,enabled=%s", program.db_id, alarm.id, alarm.enabled);
							hideKeyboard(etTitle);
							env.act().page_pop(PAGE_ANIMATION_POP);
						}
					})
					.create()
			);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Widget edits are pulled into alarm and program before they are encoded, so that unsaved
		// edits survive.
		if (has_view) {
			save_view();
		}
		if (program != null) {
			outState.putBundle(STATE_PROGRAM, program.encodeBundle());
		}
		if (alarm != null) {
			outState.putBundle(STATE_ALARM, alarm.encodeBundle());
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fields are restored only when still null. onViewStateRestored then skips rebuilding them
		// from the arguments.
		if (savedInstanceState != null) {
            if(program == null) {
                program = SolvolorProgram.decodeBundle(savedInstanceState.getBundle(STATE_PROGRAM));
            }
            if(alarm == null) {
                alarm = AlarmData.decodeBundle(savedInstanceState.getBundle(STATE_ALARM));
            }
		}
	}

	/**
	 * Returns "" when the manager is null, the station is unknown or its name is null, so callers
	 * can pass the result straight to setText.
	 */
	static String stationName(SolvolorManager solvolor, String st_id) {
		if (solvolor != null) {
			final SolvolorStation station = solvolor.findStationFromID(st_id);
			if (station != null && station.name != null) {
				return station.name;
			}
		}
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v6_frag_alarm_form, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		V6Styler.updateHeaderClose(env, view, true, "編集", PAGE_ANIMATION_POP);

		for (int ctrl_id : btn_id_list) {
			final View v = view.findViewById(ctrl_id);
			if (v != null) v.setOnClickListener(this);
		}

		etTitle = (EditText) view.findViewById(R.id.etTitle);
		tvStationName = (TextView) view.findViewById(R.id.tvStationName);
		spHour = (Spinner) view.findViewById(R.id.spHour);
		spMinute = (Spinner) view.findViewById(R.id.spMinute);
		cbRepeatOn = (CheckBox) view.findViewById(R.id.cbRepeatOn);
		btnDate = (Button) view.findViewById(R.id.btnDate);
		spPrior = (Spinner) view.findViewById(R.id.spPrior);
		spNotificationSound = (Spinner) view.findViewById(R.id.spNotificationSound);
		cbVibeOn = (CheckBox) view.findViewById(R.id.cbVibeOn);
		cbEnabled = (CheckBox) view.findViewById(R.id.cbEnabled);
		llRowDate = view.findViewById(R.id.llRowDate);
		llRowDow = view.findViewById(R.id.llRowDow);
		llRowVibe = view.findViewById(R.id.llRowVibe);
		btnDelete = view.findViewById(R.id.btnDelete);
		// Filled in week_id order, so each index matches its weekday bit.
		for (int i = 0; i < cbWeek.length; ++i) {
			cbWeek[i] = (CheckBox) view.findViewById(week_id[i]);
		}

		// 24 entries for hours 5 to 28, so the position is hour - 5.
		init_spinner(spHour, makeHourArray());
		init_spinner(spMinute, makeStringArray(0, 59, "分"));
		// Labels are parsed back to minutes by get_number, e.g. "10分前" gives 10.
		init_spinner(spPrior, new String[]{"5分前", "10分前", "15分前", "30分前"});
		init_spinner(spNotificationSound, makeSoundNameArray());
		// Created for each view and released in onDestroyView.
		mp = new MediaPlayer();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		Bundle arguments = getArguments();

		// First creation: decode the program from the arguments and load its alarm if it refers to
		// one.
		if (program == null) {
			program = SolvolorProgram.decodeBundle(arguments.getBundle(ARG_PROGRAM));
			if (program.alarm_id != -1L) {
				alarm = AlarmData.loadItem(env.act().getContentResolver(), program.alarm_id);
			}

			show_description();
		}

		// Reached when there is no alarm id, or when loadItem found nothing. In the second case
		// the stale reference is deleted and cleared before a default alarm is built.
		if (alarm == null) {
			if (program.alarm_id != -1L) {
				AlarmData.deleteById(env.act(), true, program.alarm_id);
				program.alarm_id = -1L;
				program.alarm_enabled = false;
			}

			alarm = createFromProgram(env, program, arguments.getBundle(ARG_EXTRA));
		}

		// Both program and alarm are non-null here, which restore_view requires.
		restore_view();
		try {
			Vibrator v = (Vibrator) env.act().getSystemService(Context.VIBRATOR_SERVICE);
			// hasVibrator is called through reflection. If the call throws, it is logged and the
			// vibration row stays enabled. A false result greys out and unchecks that row.
			Object result = v.getClass().getMethod("hasVibrator").invoke(v);
			if (result instanceof Boolean) {
				boolean b = (Boolean) result;
				log.d("hasVibrator returns %s", b);
				if (!b) {
					cbVibeOn.setEnabled(false);
					cbVibeOn.setChecked(false);
					llRowVibe.setBackgroundColor(row_color_disabled);
				}
			}
		} catch (Throwable e) {
			log.d("%s %s", e, getClass().getSimpleName(), e.getMessage());
		}
		// Attached after restore_view, so its initial setChecked does not go through this
		// listener. restore_view calls fold_repeat directly.
		cbRepeatOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fold_repeat(isChecked);
			}
		});

		// prepareAsync in the selection listener finishes here, and playback starts once the
		// player is prepared.
		mp.setOnPreparedListener(player -> player.start());
		spNotificationSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The same position means no real change, e.g. the first callback after a
				// selection made by code.
				if (old_se_pos == position) {
					return;
				}
				old_se_pos = position;
				int resid = SoundName.LIST[position].resid;
				// A resid of 0 means the entry has no sound resource. The position is still
				// recorded, but nothing plays.
				if (resid == 0) {
					return;
				}
				try {
					mp.reset();
					// Builds an android.resource URI from the package name and the raw resource
					// id.
					mp.setDataSource(
						env.act(),
						Uri.parse("android.resource://" + env.act().getPackageName() + "/" + resid)
					);
					mp.prepareAsync();
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onDestroyView() {
		final View cv = getView();
		if (cv != null) {
			// Copies edits into alarm and program before teardown, so a later view of the same
			// fragment shows them.
			save_view();
			V6Styler.disposeHeaderClose(getView());

			for (int ctrl_id : btn_id_list) {
				final View v = cv.findViewById(ctrl_id);
				if (v != null) v.setOnClickListener(null);
			}
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}

		super.onDestroyView();
	}

	void restore_view() {
		// Delete is offered only when the program has a database record.
		btnDelete.setVisibility(program.db_id != -1L ? View.VISIBLE : View.GONE);
		// Defaults first: repeat off and vibration on. These stand when alarm.sound is empty.
		cbRepeatOn.setChecked(false);
		cbVibeOn.setChecked(true);
        etTitle.setText(program.title);
        tvStationName.setText(stationName(env.getSolvolor(), program.station_id));
		set_date_text(alarm.year, alarm.month, alarm.day);

		spMinute.setSelection(alarm.minute);
		// Hour 5..28 maps to position 0..23, e.g. 25 (1 a.m. after midnight) maps to position 20.
		spHour.setSelection(alarm.hour - 5);
		for (int i = 0; i < cbWeek.length; ++i) {
			// Bit test, e.g. week 0b0000110 checks cbWeek[1] and cbWeek[2] only.
			cbWeek[i].setChecked((1 << i & alarm.week) != 0);
		}
		select_number(spPrior, alarm.prior);
        cbRepeatOn.setChecked(alarm.repeat != 0);
		fold_repeat(cbRepeatOn.isChecked());

		if (!TextUtils.isEmpty(alarm.sound)) {
			// "caption/vibe" splits into two parts. The first selects the sound caption, and a
			// second part turns vibration on. "caption" alone turns it off.
			String x[] = alarm.sound.split("/");
			if (x.length >= 1) {
				select_caption(spNotificationSound, x[0]);
			}
			cbVibeOn.setChecked(x.length >= 2);
		}
		// Recorded after the selection made by code, so the listener will not preview it.
		old_se_pos = spNotificationSound.getSelectedItemPosition();
        cbEnabled.setChecked(alarm.enabled);
	}

	void save_view() {
		if (program != null && alarm != null) {
			String title = etTitle.getText().toString().trim();
			// A blank title is replaced by a string resource, and alarm and program get the same
			// title.
			if (TextUtils.isEmpty(title)) {
				title = getString(R.string.alarm_title_supply);
			}
			final SolvolorProgram.Item pi = program;
			final AlarmData al = alarm;
			al.title = title;
			pi.title = title;
			// Reverses the offset used in restore_view.
			al.hour = spHour.getSelectedItemPosition() + 5;
			al.minute = spMinute.getSelectedItemPosition();
			al.repeat = cbRepeatOn.isChecked() ? 1 : 0;
			// The date is read back from the button text, which is the only place it is kept.
			int[] ymd = parse_date_text();
			al.year = ymd[0];
			al.month = ymd[1];
			al.day = ymd[2];
			// Rebuilt from scratch: each checked box i sets bit i, e.g. boxes 1 and 3 give 0b1010
			// = 10.
			al.week = 0;
			for (int i = 0; i < 7; ++i) {
				if (cbWeek[i].isChecked()) {
					al.week |= 1 << i;
				}
			}
			al.prior = get_number(spPrior.getSelectedItem().toString());
			// Stored as the caption plus "/vibe" when vibration is checked. This is the format
			// that restore_view and createFromProgram parse.
			al.sound = spNotificationSound.getSelectedItem().toString();
			if (cbVibeOn.isChecked()) {
				al.sound += "/vibe";
			}
			al.autoplay = 0;
			// The enabled flag is copied to both alarm and program.
			pi.alarm_enabled = (al.enabled = cbEnabled.isChecked());

			try {
				// Four digits "HHMM", e.g. 25:05 gives "2505". The hour may exceed 23.
				pi.ftl = String.format("%02d%02d", al.hour, al.minute);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// A four-digit year, then two digits each for month, day, hour and minute, and a
				// fixed "00". The hour keeps the 5..28 range.
				pi.ft = String.format("%04d%02d%02d%02d%02d00", al.year, al.month, al.day, al.hour, al.minute);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void set_date_text(int year, int month, int day) {
		// The format resource must yield year, month and day as digit runs in that order, for
		// reYMD to read them back.
		btnDate.setText(getString(R.string.alarm_date_format, year, month, day));
	}

	// 渡すもの、ダイアログの初期値
	int[] parse_date_text() {
		try {
			Matcher m = reYMD.matcher(btnDate.getText().toString());
			if (m.find()) {
				return new int[]{
					Integer.parseInt(m.group(1), 10),
					Integer.parseInt(m.group(2), 10),
					Integer.parseInt(m.group(3), 10)
				};
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	void date_dialog() {
		int[] ymd = parse_date_text();
		// When the button text cannot be parsed, no dialog is shown.
		if (ymd != null) {
			env.show_dialog(
					new DatePickerDialog(env.act()
							, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// DatePicker months are 0-based. The +1 here and the -1 below convert
							// to and from the stored 1-based month.
							set_date_text(year, monthOfYear + 1, dayOfMonth);
						}
					}
							, ymd[0]
							, ymd[1] - 1
							, ymd[2]
					)
			);
		}
	}

	/**
	 * Repeat on disables and greys the date row and enables the weekday boxes. Repeat off does the
	 * reverse.
	 */
	void fold_repeat(boolean on) {
		btnDate.setEnabled(!on);
		llRowDate.setBackgroundColor(on ? row_color_disabled : -1);
		llRowDow.setBackgroundColor(on ? -1 : row_color_disabled);
		for (CheckBox cb : cbWeek) {
			cb.setEnabled(on);
		}
	}

	// Create a String[] array for an interval of values
	static String[] makeStringArray(int min, int max, String suffix) {
		// The range is inclusive: (0, 59, "分") gives 60 labels, so the position equals the minute.
		String result[] = new String[max - min + 1];
		for (int i = min; i <= max; ++i) {
			result[i - min] = String.format("%d%s", i, suffix);
		}
		return result;
	}

	/**
	 * Labels for hours 5 to 28 from AlarmData.format_hour. Position i is hour i + 5.
	 */
	static String[] makeHourArray() {
		String result[] = new String[24];
		for (int i = 5; i < 29; ++i) {
			result[i - 5] = AlarmData.format_hour(i);
		}
		return result;
	}

	/**
	 * Keeps SoundName.LIST order, so a spinner position indexes LIST directly in the selection
	 * listener.
	 */
	static String[] makeSoundNameArray() {
		String[] result = new String[SoundName.LIST.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = SoundName.LIST[i].name;
		}
		return result;
	}

	void init_spinner(Spinner spinner, String values[]) {
		ArrayAdapter<String> adp = new ArrayAdapter<>(env.act(), android.R.layout.simple_spinner_item, values);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adp);
	}

	/**
	 * Strips every non-digit, e.g. "30分前" gives 30. A value with no digits throws
	 * NumberFormatException.
	 */
	static int get_number(String val) {
		return Integer.parseInt(val.replaceAll("[^0-9]", ""));
	}

	/**
	 * Selects the first entry whose number equals val. With no match the selection is left
	 * unchanged.
	 */
	static void select_number(Spinner sp, int val) {
		ArrayAdapter<String> adp = (ArrayAdapter<String>) sp.getAdapter();
		for (int i = 0, ie = adp.getCount(); i < ie; ++i) {
			if (val == get_number(adp.getItem(i))) {
				sp.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Selects the first entry whose text equals val exactly. With no match the selection is left
	 * unchanged.
	 */
	static void select_caption(Spinner sp, String val) {
		ArrayAdapter<String> adp = (ArrayAdapter<String>) sp.getAdapter();
		for (int i = 0, ie = adp.getCount(); i < ie; ++i) {
			if (val.equals(adp.getItem(i))) {
				sp.setSelection(i);
				break;
			}
		}
	}

	Dialog makeErrorDialog(String msg) {
		return new AlertDialog.Builder(env.act())
				.setTitle(R.string.error).setMessage(msg)
				.setNeutralButton(R.string.close, null)
				.create();
	}

	// リピート(毎週)だったら曜日が一つも選んでいない時は死ぬ。
	// 非リピートだったら、アラーム時刻が過去だったら死ぬ
	void save() {
		save_view();
		// The current time is the baseline for the past-time check below.
		alarm.last = System.currentTimeMillis();

		// repeat == 1 requires at least one weekday. Any other value checks only that an enabled
		// alarm is not in the past.
		if (alarm.repeat == 1) {
			if (alarm.week == 0) {
				env.show_dialog(makeErrorDialog(getString(R.string.alarm_weekday_not_select)));
				return;
			}
		} else {
			long at = alarm.getAlarmTime();
			if ((at < alarm.last) && alarm.enabled) {
				env.show_dialog(makeErrorDialog(getString(R.string.alarm_date_too_old)));
				return;
			}
		}
		// A random value in [0, Integer.MAX_VALUE).
		alarm.noise = env.getRandom().nextInt(Integer.MAX_VALUE);
		// The alarm is saved first, so its id is in the program before the clip is saved.
		program.alarm_id = alarm.save(env.appContext);
		ProgramClip.save(env.act(), program);
		log.d("mylist saved. program=%s,alarm=%s,enabled=%s", program.db_id, alarm.id, alarm.enabled);
		hideKeyboard(etTitle);
		env.act().page_pop(PAGE_ANIMATION_POP);
	}


	/**
	 * Builds default alarm values from the program start time in the Tokyo zone, with repeat on,
	 * 10 minutes prior and the chime with vibration. Values in extra override these defaults.
	 */
	public static AlarmData createFromProgram(SolvolorFragmentEnv env, final SolvolorProgram.Item program, final Bundle extra) {
		final AlarmData a = new AlarmData();
		Calendar cal = Calendar.getInstance(SolvolorTime.tz_tokyo);
		cal.setTimeInMillis(program.time_start);

		// 5時より前は前日の24時以降として扱う
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// E.g. a 01:30 start becomes hour 25 on the previous day. The weekday bit below then also
		// comes from that previous day.
		if (hour < 5) {
			hour += 24;
			cal.add(Calendar.DATE, -1);
		}
		a.year = cal.get(Calendar.YEAR);
		a.month = cal.get(Calendar.MONTH) + 1;
		a.day = cal.get(Calendar.DATE);
		a.hour = hour;
		a.minute = cal.get(Calendar.MINUTE);
		a.station_id = program.station_id;
		a.station_name = stationName(env.getSolvolor(), program.station_id);
		a.title = program.title;
		// DAY_OF_WEEK runs 1..7 with Sunday as 1, giving bits 0..6.
		a.week = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
		a.repeat = 1;
		a.autoplay = 0;
		a.enabled = program.alarm_enabled;
		a.prior = 10;
		a.sound = "チャイム/vibe";
		a.noise = env.getRandom().nextInt(Integer.MAX_VALUE);
		if (extra != null) {
			int tmp;
			if (-1 != (tmp = extra.getInt(EXTRA_WDAY, -1))) {
				a.week = tmp;
			}
			if (-1 != (tmp = extra.getInt(EXTRA_REPEAT, -1))) {
				a.repeat = tmp;
			}
			if (-1 != (tmp = extra.getInt(EXTRA_PRIOR, -1))) {
				a.prior = tmp;
			}

			String s = extra.getString(EXTRA_SOUND);
			if (s != null) {
				a.sound = s;
			}
			// Keeps the caption before the first slash of the current sound, or the default
			// caption when that does not match. A nonzero flag then adds "/vibe" and zero drops
			// it.
			if (-1 != (tmp = extra.getInt(EXTRA_VIB, -1))) {
				Matcher m = reSound.matcher(a.sound);
				if (!m.find()) {
					s = "チャイム";
				} else {
					s = m.group(1);
				}
				a.sound = (tmp == 0) ? s : (s + "/vibe");
			}
		}
		return a;
	}

	/**
	 * Empty. It is called once, when the program is first decoded from the arguments.
	 */
	private void show_description() {
	}
}
