/*
 * Edits one alarm that belongs to a guide program. The arguments carry the program and optional
 * overrides under "extra". onViewStateRestored loads the stored alarm through the program's
 * alarmId, or builds defaults with createAlarm, and populateViews then copies the alarm into the
 * spinners, checkboxes and date button. readForm does the reverse, writing the widget state back
 * into both alarm and program; it runs before saving, on instance-state save and when the view is
 * destroyed, so edits survive recreation. saveAlarm checks the repeat and one-shot rules, stores
 * the alarm and the program, and closes the form. Hours use a 5 to 28 scale throughout.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import s1.AlarmCanceller;
import app.obnotor.GuideParser;
import app.obnotor.GuideParser.ProgramItem;
import app.obnotor.ProgramTime;
import app.obnotor.Station;
import app.feed.SolvolorManager;
import jp.solvolor.Player.alarm.SoundOption;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.Player.alarm.AlarmData;

/**
 * Implements View.OnClickListener so that one onClick method handles the save, cancel, delete and
 * date buttons listed in ALARM_BUTTON_IDS.
 */
public class AlarmEditFragment extends BaseFragment
    implements View.OnClickListener {

  // === 일정 수정 ===

  public static AlarmEditFragment newInstance(ProgramItem program,
      Bundle extra) {

    final Bundle args = new Bundle();
    // The program travels as a bundle under "program" and is read back with GuideParser.fromBundle
    // in onViewStateRestored. "extra" is added only when non-null, and createAlarm skips all
    // overrides when getBundle returns null.
    args.putBundle("program", program.toBundle());

    if (extra != null) {
      args.putBundle("extra", extra);
    }

    final AlarmEditFragment f = new AlarmEditFragment();
    f.setArguments(args);
    return f;
  }

  /** 루틴을 작성하기 위한 초기 설정값을 결정한다. */
  public static AlarmData createAlarm(FragmentDelegate delegate, ProgramItem program,
      Bundle extra) {

    // Builds a fresh alarm from the program's start time in the Tokyo zone, then lets each key in
    // extra replace one default. A missing key, where getInt gives -1 or getString gives null,
    // leaves the default in place.
    final AlarmData d = new AlarmData();

    // 현재 일정으로부터 기본값을 설정한다.
    {
      final Calendar c = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
      c.setTimeInMillis(program.startMillis);

      int hour = c.get(Calendar.HOUR_OF_DAY);

      // Times before 05:00 count toward the previous day on a 5 to 28 hour scale, which the hour
      // spinner covers. For example, 03:30 on the 11th becomes hour 27 on the 10th.
      if (hour < 5) {
        // 익일 02:12 일정일 경우, 25:12로 나타냄.
        hour += 24;
        // Moving the date back also moves DAY_OF_WEEK, so targetWday below is taken from the
        // previous day.
        c.add(Calendar.DATE, -1);
      }

      d.targetYear = c.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, while the alarm stores months 1 to 12.
      d.targetMonth = 1 + c.get(Calendar.MONTH);
      d.targetDay = c.get(Calendar.DAY_OF_MONTH);
      d.targetHour = hour;
      d.targetMinute = c.get(Calendar.MINUTE);

      // 방송국ID, 방송국명
      d.stationId = program.stationId;

      d.stationName = lookupStationName(delegate.getController(),
          program.stationId);

      d.title = program.title;
      // Stores one bit per weekday, with Sunday as bit 0. DAY_OF_WEEK runs from 1 (Sunday) to 7
      // (Saturday), so Wednesday (4) gives 1 << 3 = 8. This matches the order of weekdayChecks
      // built from WEEKDAY_IDS.
      d.targetWday = 1 << (c.get(Calendar.DAY_OF_WEEK) - 1);

      // Repeat 루틴 가능 설정
      d.repeat = 1;

      // 자동재생 0(비활성).
      d.autoplay = 0;

      // 활성
      d.enabled = program.alarmEnabled;

      // 사전알림 시간
      d.prior = 10;

      // 알람음
      d.notification = "\u30c1\u30e3\u30a4\u30e0/vibe";

      // 알림 식별 noise값 갱신
      d.noise = delegate.getRandom().nextInt(Integer.MAX_VALUE);
    }

    // extra 내의 내용에 따라 일부 값을 변경.
    if (extra != null) {

      {
        // For each integer override, -1 means "not given", so an explicit -1 in extra cannot be
        // passed through.
        final int wday = extra.getInt("wday", -1);
        if (wday != -1) {
          d.targetWday = wday;
        }
      }

      {
        final int repeat = extra.getInt("repeat", -1);
        if (repeat != -1) {
          d.repeat = repeat;
        }
      }

      {
        final int prior = extra.getInt("prior", -1);
        if (prior != -1) {
          d.prior = prior;
        }

      }

      {
        final String sound = extra.getString("sound");
        if (sound != null) {
          d.notification = sound;
        }
      }

      {
        // vib rewrites only the vibration suffix of the notification set so far, which is either
        // the default or the sound override above. The sound override must therefore be applied
        // first.
        final int vib = extra.getInt("vib", -1);
        if (vib != -1) {
          // SOUND_PATTERN takes the text before the first slash as the sound name. When nothing
          // matches, as with an empty notification or one that starts with a slash, the fixed
          // default name is used instead.
          final Matcher m = SOUND_PATTERN
              .matcher(d.notification);
          final String sound;

          if (!m.find()) {
            sound = "\u30c1\u30e3\u30a4\u30e0";
          } else {
            sound = m.group(1);
          }

          // vib 0 drops the suffix and any other value adds "/vibe". For example, "X/vibe" with
          // vib 0 becomes "X", and "X" with vib 1 becomes "X/vibe".
          if (vib == 0) {
            d.notification = sound;
          } else {
            d.notification = sound + "/vibe";
          }
        }
      }

    }

    return d;
  }

  static int parseDigits(final String s) {
    // Removes every non-digit and parses what remains, so digits from separate runs are joined
    // together. A label with no digits leaves an empty string, and parseInt then throws
    // NumberFormatException.
    return Integer.parseInt(s.replaceAll("[^0-9]", ""));
  }

  static String[] hourLabels() {
    // Position i shows hour i + 5, so the 24 entries cover hours 5 to 28. populateViews and
    // readForm rely on this fixed offset of 5 when converting between a spinner position and
    // targetHour.
    final String[] a = new String[24];
    for (int i = 0; i < 24; i++) {
      a[i] = AlarmData.formatHour(i + 5);
    }

    return a;
  }

  static String[] soundNames() {
    // Entries follow the order of SoundOption.SOUNDS, so a spinner position can index SOUNDS
    // directly in the sound listener.
    final String[] a = new String[SoundOption.SOUNDS.length];
    for (int i = 0; i < a.length; i++) {
      a[i] = SoundOption.SOUNDS[i].name;
    }

    return a;
  }

  static String[] numberLabels(final int min, final int max,
      final String postfix) {
    // The range is inclusive, so numberLabels(0, 59, ...) gives 60 entries. Each position then
    // equals its minute, and populateViews and readForm use the position directly.
    final String[] a = new String[1 + max - min];
    for (int i = min; i <= max; i++) {
      a[i - min] = String.format("%d%s", i, postfix);
    }

    return a;
  }

  static void selectSpinnerText(final Spinner spinner,
      final String findText) {
    // Assumes the adapter holds Strings, as set by setSpinnerItems.
    @SuppressWarnings("unchecked")
    final ArrayAdapter<String> a = (ArrayAdapter<String>) spinner
        .getAdapter();

    // Matches adapter items by exact text, and the first match wins. If nothing matches, the
    // current selection is left unchanged.
    for (int i = 0, n = a.getCount(); i < n; i++) {
      final String text = a.getItem(i);
      if (findText.equals(text)) {
        spinner.setSelection(i);
        break;
      }
    }
  }

  static void selectSpinnerValue(final Spinner spinner,
      final int value) {

    @SuppressWarnings("unchecked")
    final ArrayAdapter<String> a = (ArrayAdapter<String>) spinner
        .getAdapter();

    // Compares by the numeric value of each label, so prior 10 selects the label whose digits are
    // 10. A value matching no label leaves the selection unchanged.
    for (int i = 0, n = a.getCount(); i < n; i++) {
      final int parsedValue = parseDigits(a.getItem(i));
      if (parsedValue == value) {
        spinner.setSelection(i);
        break;
      }
    }
  }

  static String lookupStationName(final SolvolorManager controller,
      final String stationId) {

    final Station station;

    // Returns an empty name when there is no controller, the station id is not found, or the
    // station has no name. The assignment inside the condition keeps this to a single lookup.
    if (controller != null
        && (station = controller.findStation(stationId)) != null
        && station.stationName != null) {

      return station.stationName;
    }
    return "";
  }

  /**
   * These buttons are wired to onClick in onViewCreated and unwired in onDestroyView. Ids that are
   * not present in the inflated layout are skipped both times.
   */
  static final int[] ALARM_BUTTON_IDS = {

      ViewIds.saveButton,

      ViewIds.cancelButton,

      ViewIds.deleteButton,

      ViewIds.dateButton };

  /**
   * Index i counts from Sunday and corresponds to bit 1 << i in targetWday.
   */
  static final int[] WEEKDAY_IDS = {

      ViewIds.weekdaySun,

      ViewIds.weekdayMon,

      ViewIds.weekdayTue,

      ViewIds.weekdayWed,

      ViewIds.weekdayThu,

      ViewIds.weekdayFri,

      ViewIds.weekdaySat };

  /**
   * Group 1 is the sound name before the first slash, and group 2 is whatever follows it. For
   * example, "name/vibe" gives "name" and "vibe".
   */
  static final Pattern SOUND_PATTERN = Pattern
      .compile("^([^/]+)/?(.*)");

  /**
   * Takes the first three digit runs, separated by non-digits, from the date button text and reads
   * them as year, month and day.
   */
  static final Pattern DATE_PATTERN = Pattern
      .compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");

  /**
   * Set from saved state in onCreate or from the arguments in onViewStateRestored. The null checks
   * there keep an instance that is already loaded when the view is recreated.
   */
  ProgramItem program;

  /**
   * The working copy of the alarm. readForm writes the widget values back into it before any save.
   */
  AlarmData alarm;

  TextView titleView;

  EditText nameEdit;

  Spinner hourSpinner;

  Spinner minuteSpinner;

  CheckBox repeatCheck;

  View repeatOffPanel;

  View repeatOnPanel;

  Button dateButton;

  final CheckBox[] weekdayChecks = new CheckBox[7];

  Spinner priorSpinner;

  Spinner soundSpinner;

  View vibrateRow;

  CheckBox vibrateCheck;

  CheckBox enabledCheck;

  View deleteRow;

  /**
   * Created in onViewCreated, and released and set to null in onDestroyView.
   */
  MediaPlayer previewPlayer;

  /**
   * The last sound position seen. The item-selected listener uses it to ignore callbacks caused by
   * setting the selection in code rather than by the user.
   */
  int soundIndex;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // 저장된 상태가 복원된다면,
    if (savedInstanceState != null) {

      // 편집중인 일정을 읽고,
      if (this.program == null) {

        // Fills only fields that are still null, so an instance that kept its fields is not
        // overwritten by the older bundle.
        this.program = GuideParser.fromBundle(savedInstanceState.getBundle("program"));
      }

      // 변경되었을 수도 있는 루틴 정보를 읽어들임.
      if (this.alarm == null) {

        this.alarm = AlarmData
            .fromBundle(savedInstanceState.getBundle("alarm"));
      }
    }
  }

  @Override
  public void onViewStateRestored(final Bundle savedInstanceState) {

    super.onViewStateRestored(savedInstanceState);

    // Without an activity there is no content resolver or context for adapters, so all setup is
    // skipped.
    if (this.delegate.getActivity() == null) {
      return;
    }

    final Bundle args = getArguments();

    // 일정정보를 인수로부터 읽는다.
    if (this.program == null) {

      // The arguments are read only on the first pass. After a restore, program is already set and
      // the saved alarm is used instead.
      this.program = GuideParser.fromBundle(args.getBundle("program"));

      if (this.program.alarmId != -1) {

        // If the lookup finds nothing, alarm stays null, which triggers the cleanup and defaults
        // below.
        this.alarm = AlarmData.findById(
            this.delegate.getActivity().getContentResolver(),
            this.program.alarmId);
      }

      resetState();
    }

    // 루틴이 존재하지 않거나 실패했다면 해당 일정으로부터 새 루틴 작성.
    if (this.alarm == null) {

      // 구 루틴이 존재했다면 삭제한다.
      if (this.program.alarmId != -1) {

        // The program points to an alarm that could not be loaded. Its stored record is deleted
        // and the program is unlinked before fresh defaults are built.
        AlarmData.deleteAlarm(this.delegate.getActivity(),
            true, this.program.alarmId);

        this.program.alarmId = -1;
        this.program.alarmEnabled = false;
      }

      this.alarm = createAlarm(this.delegate, this.program,
          args.getBundle("extra"));
    }

    // Runs before the listeners below are attached, so setting checkboxes and spinners here fires
    // neither setRepeatEnabled nor a sound preview. This is why populateViews calls
    // setRepeatEnabled itself.
    populateViews();

    // 진동기능 없는 단말에서는 노출을 변경한다.
    try {

      // hasVibrator is called through reflection. Any failure along the way is caught below and
      // leaves the vibrate row as populateViews set it.
      final Vibrator vibrator = (Vibrator) this.delegate.getActivity()
          .getSystemService(Context.VIBRATOR_SERVICE);

      // hasVibrator()를 리플렉션으로 호출한다.
      final Object result = vibrator.getClass()
          .getMethod("hasVibrator").invoke(vibrator);

      if (result instanceof Boolean) {

        this.log.debug("hasVibrator returns %s", result);

        // Only an explicit false disables the row. The box is also unchecked, so readForm will not
        // add "/vibe".
        if (!(Boolean) result) {

          this.vibrateCheck.setEnabled(false);
          this.vibrateCheck.setChecked(false);
          this.vibrateRow.setBackgroundColor(Color.LTGRAY);
        }
      }

    } catch (Throwable e) {

      this.log.debug("%s %s", e, getClass().getSimpleName(),
          e.getMessage());
    }

    // 루틴을 사용하지 않을 경우의 레이아웃 반응 등록.
    this.repeatCheck.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(final CompoundButton v,
              final boolean isChecked) {

            // Switches between the single-date control and the weekday checkboxes.
            setRepeatEnabled(isChecked);
          }
        });

    // 준비가 끝나면 샘플을 재생한다.
    this.previewPlayer
        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

          @Override
          public void onPrepared(final MediaPlayer mp) {
            // Playback starts only after prepareAsync finishes, so loading the resource does not
            // block the UI thread.
            mp.start();
          }
        });

    // 알림음 선택시 음원을 재생.
    this.soundSpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

          @Override
          public void onItemSelected(final AdapterView<?> parent,
              final View view, final int position, final long id) {

            // 자동 초기반응시 무시.
            if (soundIndex == position) {
              // An equal index means the selection was restored, not chosen by the user.
              // soundIndex is kept in sync by populateViews and onResume.
              return;
            }

            soundIndex = position;

            // resId 0 marks an option with no preview sound. Nothing plays, but soundIndex has
            // already moved to the new position.
            final int resId = SoundOption.SOUNDS[position].resId;
            if (resId == 0) {
              return;
            }

            try {

              // reset returns the player to idle so setDataSource can be called again, even while
              // an earlier preview is playing or preparing.
              AlarmEditFragment.this.previewPlayer.reset();

              // 사용 가능하다면 샘플을 재생한다.
              AlarmEditFragment.this.previewPlayer
                  .setDataSource(
                      AlarmEditFragment.this.delegate.getActivity(),
                      Uri.parse("android.resource://" + AlarmEditFragment.this.delegate.getActivity().getPackageName() + "/" + resId));

              AlarmEditFragment.this.previewPlayer
                  .prepareAsync();

            } catch (final Throwable e) {

              e.printStackTrace();
            }
          }

          @Override
          public void onNothingSelected(final AdapterView<?> parent) {
          }
        });
  }

  private void resetState() {
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // Reads the widgets only while the views exist. Otherwise the values that onDestroyView copied
    // into program and alarm are saved as they are.
    if (this.viewCreated) {
      readForm();
    }

    if (this.program != null) {
      outState.putBundle("program", this.program.toBundle());
    }

    if (this.alarm != null) {
      outState.putBundle("alarm", this.alarm.toBundle());
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {

    final View f = inflater.inflate(LayoutIds.alarmEdit, container, false);

    return f;
  }

  @Override
  public void onViewCreated(final View f, final Bundle savedInstanceState) {

    super.onViewCreated(f, savedInstanceState);

    HeaderViews.bindHeader(this.delegate, f, true,
        "\u7de8\u96c6", 5);

    for (final int id : ALARM_BUTTON_IDS) {
      final View child = f.findViewById(id);
      if (child != null) {
        child.setOnClickListener(this);
      }
    }

    this.nameEdit = (EditText) f.findViewById(ViewIds.nameEdit);

    this.titleView = (TextView) f.findViewById(ViewIds.stationNameText);

    this.hourSpinner = (Spinner) f.findViewById(ViewIds.hourSpinner);

    this.minuteSpinner = (Spinner) f.findViewById(ViewIds.minuteSpinner);

    this.repeatCheck = (CheckBox) f.findViewById(ViewIds.repeatCheck);

    this.dateButton = (Button) f.findViewById(ViewIds.dateButton);

    this.priorSpinner = (Spinner) f.findViewById(ViewIds.priorSpinner);

    this.soundSpinner = (Spinner) f.findViewById(ViewIds.soundSpinner);

    this.vibrateCheck = (CheckBox) f.findViewById(ViewIds.vibrateCheck);

    this.enabledCheck = (CheckBox) f.findViewById(ViewIds.enabledCheck);

    this.repeatOffPanel = f.findViewById(ViewIds.repeatOffPanel);

    this.repeatOnPanel = f.findViewById(ViewIds.repeatOnPanel);

    this.vibrateRow = f.findViewById(ViewIds.vibrateRow);

    // deleteRow is the delete button itself. populateViews hides it for programs without a
    // database id.
    this.deleteRow = f.findViewById(ViewIds.deleteButton);

    for (int i = 0; i < this.weekdayChecks.length; i++) {
      this.weekdayChecks[i] = (CheckBox) f.findViewById(WEEKDAY_IDS[i]);
    }

    // The adapters must be set before populateViews selects positions, because those positions
    // index into these lists.
    setSpinnerItems(this.hourSpinner, hourLabels());

    setSpinnerItems(this.minuteSpinner, numberLabels(0, 59, "\u5206"));

    // Only these four lead times can be chosen. selectSpinnerValue matches alarm.prior against the
    // digits 5, 10, 15 and 30, so any other stored value leaves the default first selection.
    setSpinnerItems(this.priorSpinner,
        new String[] { "5\u5206\u524d", "10\u5206\u524d", "15\u5206\u524d", "30\u5206\u524d" });

    setSpinnerItems(this.soundSpinner, soundNames());

    // 음원재생에 사용.
    this.previewPlayer = new MediaPlayer();
  }

  @Override
  public void onResume() {
    // Once resumed, the spinner holds its final restored selection. soundIndex is synced to it so
    // that the selection callback fired for it is ignored.
    super.onResume();

    // 알람의 초기 음원상태를 보존.
    this.soundIndex = this.soundSpinner.getSelectedItemPosition();
  }

  @Override
  public void onDestroyView() {
    // The widgets are read back before the view goes away, so the edit lives on in program and
    // alarm.
    final View f = getView();
    if (f != null) {

      // 편집중 데이터를 객체에 보전한다.
      readForm();

      HeaderViews.clearClickListeners(getView());

      for (final int id : ALARM_BUTTON_IDS) {
        final View child = f.findViewById(id);
        if (child != null) {
          child.setOnClickListener(null);
        }
      }
    }

    // Releasing frees the player's native resources. Setting the field to null keeps the released
    // player from being used again.
    if (this.previewPlayer != null) {
      this.previewPlayer.release();
      this.previewPlayer = null;
    }

    super.onDestroyView();
  }

  @Override
  public void onPause() {
    // 키보드를 숨긴다.
    hideKeyboard(this.nameEdit);

    super.onPause();

    // Stops any preview that is playing when the fragment leaves the foreground, and leaves the
    // player idle for the next selection.
    this.previewPlayer.reset();
  }

  void setRepeatEnabled(final boolean enabled) {
    // Repeat mode uses the weekdays and disables the single-date button. The inactive side's panel
    // is grayed out.
    this.dateButton.setEnabled(!enabled);
    this.repeatOffPanel
        .setBackgroundColor(enabled ? Color.LTGRAY
            : Color.WHITE);
    this.repeatOnPanel
        .setBackgroundColor(!enabled ? Color.LTGRAY
            : Color.WHITE);

    for (final CheckBox cb : this.weekdayChecks) {
      cb.setEnabled(enabled);
    }
  }

  /** 스피너 목록을 대체한다. */
  void setSpinnerItems(final Spinner s, final String[] a) {

    // ArrayAdapter needs a Context, so no adapter is set without an activity.
    if (this.delegate.getActivity() == null) {
      return;
    }

    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
        this.delegate.getActivity(),
        android.R.layout.simple_spinner_item, a);
    arrayAdapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);
    s.setAdapter(arrayAdapter);
  }

  Dialog buildMessageDialog(final String message) {
    return new AlertDialog.Builder(this.delegate.getActivity())
        .setTitle(StringIds.dialogTitle).setMessage(message)
        .setNeutralButton(StringIds.dialogOk, null).create();
  }

  /**
   * Reads the date back from the button text rather than from a field. The date picker and
   * readForm therefore depend on the text showDate writes holding year, month and day in that
   * order. Returns null when nothing matches or parsing throws.
   */
  int[] parseDateFields() {
    try {

      final Matcher m = DATE_PATTERN
          .matcher(this.dateButton.getText().toString());

      if (m.find()) {
        return new int[] {

            Integer.parseInt(m.group(1), 10),

            Integer.parseInt(m.group(2), 10),

            Integer.parseInt(m.group(3), 10) };
      }

    } catch (Throwable e) {
      e.printStackTrace();
    }

    return null;
  }

  void populateViews() {

    // The order of steps matters here: repeatCheck and vibrateCheck first get provisional values,
    // which the alarm's own values then replace further down.
    if (this.delegate.getActivity() == null) {
      return;
    }

    // 삭제버튼은 편집작업에서만 유효하다.
    this.deleteRow
        .setVisibility(this.program.dbId == -1 ? View.GONE : View.VISIBLE);

    // 반복할 루틴을 작성하지 않는다.
    this.repeatCheck.setChecked(false);

    // 매번 진동을 추가한다.
    this.vibrateCheck.setChecked(true);

    // 일정명을 설정한다.
    this.nameEdit.setText(this.program.title);

    // 방송국명을 설정한다.
    this.titleView.setText(lookupStationName(this.delegate.getController(),
        this.program.stationId));

    // 날짜를 설정한다.
    showDate(this.alarm.targetYear, this.alarm.targetMonth,
        this.alarm.targetDay);

    // 방송 개시 분을 선택한다.
    this.minuteSpinner.setSelection(this.alarm.targetMinute);

    // 방송 개시 시간을 선택한다.(5~28)
    this.hourSpinner.setSelection(this.alarm.targetHour - 5);

    // 반복할 요일을 설정한다.

    for (int i = 0; i < this.weekdayChecks.length; i++) {
      // Bit i of targetWday checks weekday i. For example, targetWday 34 (bits 1 and 5) checks
      // Monday and Friday.
      this.weekdayChecks[i].setChecked(
          ((1 << i) & this.alarm.targetWday) != 0);
    }

    // 선제경고 시간을 선택
    selectSpinnerValue(this.priorSpinner, this.alarm.prior);

    this.repeatCheck.setChecked(this.alarm.repeat != 0);

    // Called explicitly because the repeat listener is not attached yet during the first populate.
    setRepeatEnabled(this.repeatCheck.isChecked());

    // With no notification text, the earlier defaults stay: vibrate is checked and the sound
    // selection is unchanged.
    if (!TextUtils.isEmpty(this.alarm.notification)) {

      // The notification has the form "name" or "name/vibe", and any second segment turns vibrate
      // on. For example, "name/vibe" selects name and checks vibrate, while a bare "name" unchecks
      // it.
      final String[] alarm = this.alarm.notification.split("/");

      // 멜로디 선택
      if (alarm.length >= 1) {
        selectSpinnerText(this.soundSpinner, alarm[0]);
      }

      // 진동 선택
      this.vibrateCheck.setChecked(alarm.length >= 2);

    }

    // 클릭된 음원값을 불러들임.
    this.soundIndex = this.soundSpinner.getSelectedItemPosition();

    // Runs after soundIndex is synced, and sets the enabled box from the alarm.
    this.enabledCheck.setChecked(this.alarm.enabled);

  }

  void saveAlarm() {

    // readForm runs first so that validation checks what is on screen. lastNotification then
    // serves as "now" for the past-time check below.
    readForm();

    // 갱신시간 현재 시간으로 갱신
    this.alarm.lastNotification = System.currentTimeMillis();

    if (this.delegate.getActivity() == null) {
      return;
    }

    // 반복 설정이라면
    if (this.alarm.repeat == 1) {

      // 요일 설정이 하나도 없는 경우
      if (this.alarm.targetWday == 0) {

        // A repeating alarm needs at least one weekday bit. Without one, a message is shown and
        // the form stays open.
        this.delegate.showDialog(buildMessageDialog(
            getString(StringIds.noWeekdayMessage)));

        // 작성 중단
        return;
      }
    } else {

      // 1회 알림이 등록된 시간이 이미 경과했음.
      if (this.alarm.getTriggerTime() < this.alarm.lastNotification
          && this.alarm.enabled) {

        // Only enabled one-shot alarms whose trigger time has already passed are rejected. A
        // disabled one-shot alarm in the past can still be saved.
        this.delegate.showDialog(buildMessageDialog(
            getString(StringIds.timePassedMessage)));

        // 작성 중단
        return;
      }
    }

    // 알림 식별 noise값 갱신
    this.alarm.noise = this.delegate.getRandom().nextInt(Integer.MAX_VALUE);

    // save returns the stored row id, which links the program to this alarm. onViewStateRestored
    // finds the alarm by that id on the next edit.
    this.program.alarmId = this.alarm.save(this.delegate.appContext);

    // 일정을 저장한다.
    AlarmCanceller.save(this.delegate.getActivity(),
        this.program);

    this.log.debug("mylist saved. program=%s,alarm=%s,enabled=%s",
        this.program.dbId, this.alarm.rowId, this.alarm.enabled);

    // 키보드를 숨긴다.
    hideKeyboard(this.nameEdit);

    // 반드시 입력폼을 닫도록 한다.
    this.delegate.getActivity().popBackStack(5);
  }

  /**
   * Copies the widgets into program and alarm, and returns early if either is still null.
   */
  void readForm() {
    if ((this.program == null) || (this.alarm == null)) {
      return;
    }

    String title = this.nameEdit.getText().toString().trim();

    // 내용이 없을 경우 대체한다.
    if (TextUtils.isEmpty(title)) {
      // A name that is blank or only whitespace falls back to the default title, and the same
      // title goes to both program and alarm.
      title = getString(StringIds.defaultTitle);
    }

    this.program.title = title;
    this.alarm.title = title;

    // 방송 개시 시간을 바꾼다.
    this.alarm.targetHour = 5 + this.hourSpinner.getSelectedItemPosition();
    // The inverse of populateViews: hour position p means hour p + 5, and the minute position is
    // the minute itself. For example, positions 21 and 30 give 26:30.
    this.alarm.targetMinute = this.minuteSpinner.getSelectedItemPosition();

    // 1회성이 아닌 것인가.
    this.alarm.repeat = this.repeatCheck.isChecked() ? 1 : 0;

    // 지정일
    {
      // The date comes from the button text, last written by showDate or the date picker.
      final int[] fields = parseDateFields();

      this.alarm.targetYear = fields[0];
      this.alarm.targetMonth = fields[1];
      this.alarm.targetDay = fields[2];
    }

    // 반복할 요일을 설정한다.
    this.alarm.targetWday = 0;
    // Rebuilds the bitmask from zero. Because each bit is distinct, += acts like OR; for example,
    // Sunday and Saturday give 1 + 64 = 65.
    for (int i = 0; i < this.weekdayChecks.length; i++) {
      if (this.weekdayChecks[i].isChecked()) {
        this.alarm.targetWday += 1 << i;
      }
    }

    // 선제경고 시간을 선택
    this.alarm.prior = parseDigits(
        this.priorSpinner.getSelectedItem().toString());

    // 알림음을 설정한다.
    this.alarm.notification = this.soundSpinner.getSelectedItem().toString();

    // 진동을 설정한다.
    if (this.vibrateCheck.isChecked()) {
      // Produces the "name/vibe" form that populateViews and createAlarm parse.
      this.alarm.notification = this.alarm.notification + "/vibe";
    }

    // 자동재생 0(비활성).
    this.alarm.autoplay = 0;

    // 활성 여부를 설정한다.
    this.alarm.enabled = this.enabledCheck.isChecked();

    // program에 대한 전환
    {
      // Keeps the program's enabled flag and time in step with the alarm, so the program saved
      // afterwards carries the same values.
      this.program.alarmEnabled = this.alarm.enabled;

      try {
        // For example, hour 26 and minute 5 give "2605". Hours stay on the 5 to 28 scale and are
        // not carried into the next calendar day.
        this.program.startTimeS = String.format("%02d%02d",
            this.alarm.targetHour, this.alarm.targetMinute);
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        // A fourteen-digit year, month, day, hour, minute stamp with zero seconds. It uses the
        // adjusted day and an hour that may exceed 23.
        this.program.startTime = String.format("%04d%02d%02d%02d%02d00",
            this.alarm.targetYear, this.alarm.targetMonth,
            this.alarm.targetDay,
            this.alarm.targetHour, this.alarm.targetMinute);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  void showDate(final int year, final int month, final int day) {
    // Here month is 1-based, as stored in the alarm.
    this.dateButton.setText(getString(StringIds.dateFormat, year, month, day));
  }

  void showDatePicker() {

    // DatePickerDialog uses zero-based months, so one is subtracted on the way in and added back
    // in onDateSet. Nothing opens if the button text cannot be parsed.
    final int[] fields = parseDateFields();

    if (this.delegate.getActivity() == null || fields == null) {
      return;
    }

    final DatePickerDialog dialog = new DatePickerDialog(
        this.delegate.getActivity(),
        new DatePickerDialog.OnDateSetListener() {

          @Override
          public void onDateSet(final DatePicker view,
              final int year, final int month,
              final int day) {

            showDate(year, month + 1, day);
          }
        }, fields[0], fields[1] - 1, fields[2]);

    this.delegate.showDialog(dialog);
  }

  @Override
  public void onClick(final View src) {

    if (this.delegate.getActivity() == null) {
      return;
    }

    final int id = src.getId();

    // Dispatches by view id. All four ids come from ALARM_BUTTON_IDS.
    if (id == ViewIds.saveButton) {

      saveAlarm();

    } else if (id == ViewIds.cancelButton) {

      // 폼 종료.
      this.delegate.getActivity().popBackStack(5);

    } else if (id == ViewIds.dateButton) {

      showDatePicker();

    } else if (id == ViewIds.deleteButton) {

      this.delegate.showDialog(
          new AlertDialog.Builder(this.delegate.getActivity())
              .setCancelable(true)
              .setMessage(getString(StringIds.deleteConfirmMessage,
                  this.program.title))
              .setNegativeButton(StringIds.dialogNo, null)
              .setPositiveButton(StringIds.dialogYes,
                  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                        final DialogInterface dialog,
                        final int which) {

                      // The activity may be gone by the time the confirmation button is pressed.
                      if (AlarmEditFragment.this.delegate
                          .getActivity() == null) {
                        return;
                      }

                      // 알람을 삭제한다.
                      if (AlarmEditFragment.this.alarm.rowId != -1) {

                        // Only rows that were actually stored, with an id other than -1, are
                        // deleted. For a never-saved alarm or program, the form simply closes.
                        AlarmEditFragment.this.alarm
                            .delete2(
                                AlarmEditFragment.this.delegate
                                    .getActivity(),
                                true);
                      }

                      if (AlarmEditFragment.this.program.dbId != -1) {

                        AlarmCanceller.delete(
                            AlarmEditFragment.this.delegate
                                .getActivity(),
                            AlarmEditFragment.this.program);
                      }

                      AlarmEditFragment.this.log.debug(
                          "mylist delete. program=%s,alarm=%s,enabled=%s",
                          AlarmEditFragment.this.program.dbId,
                          AlarmEditFragment.this.alarm.rowId,
                          AlarmEditFragment.this.alarm.enabled);

                      // 키보드를 숨긴다.
                      hideKeyboard(AlarmEditFragment.this.nameEdit);

                      // 폼 종료.
                      AlarmEditFragment.this.delegate
                          .getActivity()
                          .popBackStack(5);
                    }
                  })
              .create());
    }
  }

  @Override
  public boolean isAbnormalStateIgnored() {
    // Closes the form instead of handling the abnormal state and reports true. With no activity,
    // it returns false and does nothing.
    if (this.delegate.getActivity() == null) {
      return false;
    }

    // 반드시 입력폼을 닫도록 한다.
    this.delegate.getActivity().popBackStack(5);

    return true;
  }

}
