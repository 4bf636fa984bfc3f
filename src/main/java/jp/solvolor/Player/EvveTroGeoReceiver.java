/*
 * Accepts every geo event by returning true, without reading the context or the result.
 */
package jp.solvolor.Player;

import android.content.Context;

import jp.co.evvetro.ppsdk.geo.PPGEOReceiver;
import jp.co.evvetro.ppsdk.geo.PPGEOResult;

public class EvveTroGeoReceiver extends PPGEOReceiver {

	@Override
	public boolean onGeoEvent(Context context, PPGEOResult result) {
		return true;
	}
}
