/*
 * Builds its arguments from area, station and target time through the base class's
 * createArguments, and logs a "timeshift" event on every resume.
 */
package jp.solvolor.Player;

import android.os.Bundle;

public class TimeshiftFragment extends V6FragmentTimeTableBase
{


	public static TimeshiftFragment newInstance(String area_id, String station_id, long target_time)
	{
		TimeshiftFragment f = new TimeshiftFragment();
		Bundle args = createArguments(area_id, station_id, target_time);
		f.setArguments(args);
		return f;
	}


	@Override
	public void onResume()
	{


		super.onResume();
    logEvent("timeshift");
	}
}
