/*
 * Gathers string ids as public static int fields, with no methods. The first block holds fixed
 * numbers, each the field's hex suffix in decimal, so 0x7F10016B is 2131755371. The second block
 * takes its values from R.string when the class is first initialized, so those fields follow R.
 */
package jp.solvolor.Player;

public abstract class StringIds {
	/**
	 * The fixed ids form one ascending run that starts partway through. This block goes from
	 * 0x7F10016B up to 0x7F10021F, and the block beginning at 0x7F100001 climbs to 0x7F10016A, the
	 * value just before this one.
	 */
	public static int ID_7F10016B = 2131755371;
	public static int ID_7F10016C = 2131755372;
	/**
	 * This jumps from 0x16C to 0x1C2, a step of 86 in the stored number, from 2131755372 to
	 * 2131755458.
	 */
	public static int ID_7F1001C2 = 2131755458;
	public static int ID_7F1001D4 = 2131755476;
	public static int ID_7F1001D9 = 2131755481;
	public static int ID_7F1001DA = 2131755482;
	public static int ID_7F1001DB = 2131755483;
	public static int ID_7F1001DC = 2131755484;
	public static int ID_7F1001DD = 2131755485;
	public static int ID_7F1001DE = 2131755486;
	public static int ID_7F1001ED = 2131755501;
	public static int ID_7F1001EE = 2131755502;
	public static int ID_7F100204 = 2131755524;
	public static int ID_7F100205 = 2131755525;
	public static int ID_7F10020D = 2131755533;
	public static int ID_7F100212 = 2131755538;
	public static int ID_7F100213 = 2131755539;
	public static int ID_7F100214 = 2131755540;
	public static int ID_7F100215 = 2131755541;
	/**
	 * This is the highest fixed id: 0x21F is 543 above the base 2131755008, giving 2131755551.
	 */
	public static int ID_7F10021F = 2131755551;
	/**
	 * This is the lowest fixed id, one above the base 2131755008.
	 */
	public static int ID_7F100001 = 2131755009;
	public static int ID_7F100002 = 2131755010;
	public static int ID_7F1000BB = 2131755195;
	public static int ID_7F1000BC = 2131755196;
	public static int ID_7F1000BD = 2131755197;
	public static int ID_7F1000C4 = 2131755204;
	public static int ID_7F1000C5 = 2131755205;
	public static int ID_7F1000C6 = 2131755206;
	public static int ID_7F1000C7 = 2131755207;
	public static int ID_7F1000CB = 2131755211;
	public static int ID_7F1000CD = 2131755213;
	public static int ID_7F1000CE = 2131755214;
	public static int ID_7F1000D8 = 2131755224;
	public static int ID_7F1000D9 = 2131755225;
	public static int ID_7F1000DA = 2131755226;
	public static int ID_7F1000F6 = 2131755254;
	public static int ID_7F1000FB = 2131755259;
	public static int ID_7F100111 = 2131755281;
	public static int ID_7F100117 = 2131755287;
	public static int ID_7F100119 = 2131755289;
	public static int ID_7F100124 = 2131755300;
	public static int ID_7F100126 = 2131755302;
	public static int ID_7F10013C = 2131755324;
	public static int ID_7F10013F = 2131755327;
	public static int ID_7F100169 = 2131755369;
	/**
	 * It ends one below ID_7F10016B, which closes the run.
	 */
	public static int ID_7F10016A = 2131755370;

	// Named strings, one R.string each (same name).
	public static int alarmInfo = R.string.alarmInfo;
	/**
	 * The named fields are sorted by name without regard to case, as alarmInfo, alarmTag,
	 * alarmTitle and then appKey show, and so are labelPause, labelPlay and labelPrev.
	 */
	public static int alarmTag = R.string.alarmTag;
	public static int alarmTitle = R.string.alarmTitle;
	public static int appKey = R.string.appKey;
	public static int cancel = R.string.cancel;
	public static int dateFormat = R.string.dateFormat;
	public static int defaultTitle = R.string.defaultTitle;
	public static int delete = R.string.delete;
	public static int deleteConfirmMessage = R.string.deleteConfirmMessage;
	public static int dialogNo = R.string.dialogNo;
	public static int dialogOk = R.string.dialogOk;
	public static int dialogTitle = R.string.dialogTitle;
	public static int dialogYes = R.string.dialogYes;
	public static int facebookShareConfirm = R.string.facebookShareConfirm;
	public static int guidelinesTitle = R.string.guidelinesTitle;
	public static int labelNext = R.string.labelNext;
	public static int labelPause = R.string.labelPause;
	public static int labelPlay = R.string.labelPlay;
	public static int labelPrev = R.string.labelPrev;
	public static int login = R.string.login;
	public static int logout = R.string.logout;
	public static int noWeekdayMessage = R.string.noWeekdayMessage;
	public static int ok = R.string.ok;
	public static int p = R.string.p;
	public static int permissionRequestOk = R.string.permissionRequestOk;
	public static int privacyPolicyTitle = R.string.privacyPolicyTitle;
	public static int q = R.string.q;
	public static int shareOk = R.string.shareOk;
	public static int timePassedMessage = R.string.timePassedMessage;
	public static int tweetConfirm = R.string.tweetConfirm;
	public static int tweetOk = R.string.tweetOk;
	public static int twitterShareConfirm = R.string.twitterShareConfirm;
	public static int versionFormat = R.string.versionFormat;
}
