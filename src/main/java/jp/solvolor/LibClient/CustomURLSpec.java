/*
 * Parses an app-scheme Uri into its scheme, non-empty path segments and area query value, treating
 * the first segment as the station and the second as the action. encodePlayURI builds the matching
 * string.
 */
package jp.solvolor.LibClient;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CustomURLSpec
{
	public final Uri uri;
	public String schema;
	public final ArrayList<String> path_list = new ArrayList<>();
	public String area;
	public String action;
	public String station;

	public CustomURLSpec(Uri uri)
	{
		this.uri = uri;
		// A null uri leaves schema and area null and the list empty, so station and action end up
		// null.
		if(uri != null) {
			this.schema = uri.getScheme();
			List<String> path_list = uri.getPathSegments();
			if (path_list != null) {
				for (String s : path_list) {
					// Empty segments are dropped, so the indexes count only real segments.
					if (s != null && s.length() > 0) this.path_list.add(s);
				}
			}
			area = uri.getQueryParameter("area");
		}
		// Example: path "/S1/play?area=A2" gives station "S1", action "play" and area "A2".
		station = this.path_list.size() >= 1 ? this.path_list.get(0) : null;
		action = this.path_list.size() >= 2 ? this.path_list.get(1) : null;
	}

	public static String encodePlayURI(String s_start,String area_id)
	{
		// これを使うときは場合によって、light_area_id とは限らない。注意。
		return "solvolor://solvolor.jp/"+s_start+"?area="+area_id;
	}

}
