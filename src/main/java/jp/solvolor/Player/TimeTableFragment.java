/*
 * A V6FragmentTimeTableBase subclass built by newInstance, which stores its three values as
 * arguments; it logs a timetable event on each resume.
 */
package jp.solvolor.Player;

public class TimeTableFragment extends V6FragmentTimeTableBase {
	public static TimeTableFragment newInstance(
			final String ARG_FROMDATE,
			final String ARG_STATION_ALT_NAME,
			final long ARG_TOTIME) {
		final TimeTableFragment f = new TimeTableFragment();
		f.setArguments( V6FragmentTimeTableBase.createArguments(
				ARG_FROMDATE,
				ARG_STATION_ALT_NAME,
				ARG_TOTIME
		) );
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The event is logged only after the base class has finished its own onResume.
		logEvent("timetable");
	}
}
