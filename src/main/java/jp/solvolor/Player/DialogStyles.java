package jp.solvolor.Player;

/**
 * Dialog themes and link text appearances (res/values/styles.xml).
 */
public abstract class DialogStyles {
	public static int ad_popup = R.style.AdPopup;
	public static int bottom_sheet = R.style.BottomSheet;
	public static int customDialog = R.style.CustomDialog;
	public static int jacket = R.style.Jacket;
	public static int plainDialog = R.style.PlainDialog;
	public static int preRollDialog = R.style.PreRollDialog;
	public static int suggest_link = R.style.SuggestLink;
	public static int suggest_link_blue = R.style.SuggestLinkBlue;
}
