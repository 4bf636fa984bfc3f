package jp.solvolor.Player;

/**
 * Drawables of the share and purchase sheets and the FM tuner (res/drawable); the *_blue ones
 * are the blue-theme variants.
 */
public abstract class DrawableIds {
	public static int arrow = R.drawable.arrow;
	public static int arrow_blue = R.drawable.arrow_blue;
	public static int btn_close_bg = R.drawable.btn_close_bg;
	public static int btn_close_bg_blue = R.drawable.btn_close_bg_blue;
	public static int ic_amazon = R.drawable.ic_amazon;
	public static int ic_forward_1min = R.drawable.ic_forward_1min;
	public static int ic_forward_1min_blue = R.drawable.ic_forward_1min_blue;
	public static int ic_forward_5sec = R.drawable.ic_forward_5sec;
	public static int ic_forward_5sec_blue = R.drawable.ic_forward_5sec_blue;
	public static int ic_pause = R.drawable.ic_pause;
	public static int ic_pause_blue = R.drawable.ic_pause_blue;
	public static int ic_play = R.drawable.ic_play;
	public static int ic_play_blue = R.drawable.ic_play_blue;
	public static int ic_recochoku = R.drawable.ic_recochoku;
	public static int ic_rewind_1min = R.drawable.ic_rewind_1min;
	public static int ic_rewind_1min_blue = R.drawable.ic_rewind_1min_blue;
	public static int ic_rewind_5sec = R.drawable.ic_rewind_5sec;
	public static int ic_rewind_5sec_blue = R.drawable.ic_rewind_5sec_blue;
	public static int ic_share_copy_url = R.drawable.ic_share_copy_url;
	public static int ic_share_facebook = R.drawable.ic_share_facebook;
	public static int ic_share_line = R.drawable.ic_share_line;
	public static int ic_share_x = R.drawable.ic_share_x;
	public static int icPlay = R.drawable.ic_play;
	public static int icStop = R.drawable.ic_stop;
}
