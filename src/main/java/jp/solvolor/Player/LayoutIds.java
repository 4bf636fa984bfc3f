package jp.solvolor.Player;

/**
 * Each name is the hex form of its value, all under the 0x7F0C prefix. For example, ID_7F0C00AD is
 * 0x7F0C0000 plus 0xAD, which gives 2131492864 plus 173, or 2131493037.
 */
public abstract class LayoutIds {
	public static int ID_7F0C00AD = 2131493037;
	public static int ID_7F0C00AF = 2131493039;
	public static int ID_7F0C00B0 = 2131493040;
	public static int ID_7F0C00B1 = 2131493041;
	public static int ID_7F0C00B2 = 2131493042;
	public static int ID_7F0C00B3 = 2131493043;
	public static int ID_7F0C00B4 = 2131493044;
	public static int ID_7F0C00B5 = 2131493045;
	public static int ID_7F0C00B6 = 2131493046;
	public static int ID_7F0C00B7 = 2131493047;
	public static int ID_7F0C00B8 = 2131493048;
	public static int ID_7F0C00B9 = 2131493049;
	public static int ID_7F0C00BA = 2131493050;
	public static int ID_7F0C00BB = 2131493051;
	public static int ID_7F0C00BC = 2131493052;
	public static int ID_7F0C00BD = 2131493053;
	public static int ID_7F0C00BE = 2131493054;
	public static int ID_7F0C00BF = 2131493055;
	public static int ID_7F0C00C0 = 2131493056;
	public static int ID_7F0C00C1 = 2131493057;
	public static int ID_7F0C00C2 = 2131493058;
	public static int ID_7F0C00C3 = 2131493059;
	public static int ID_7F0C00C4 = 2131493060;
	public static int ID_7F0C00C5 = 2131493061;
	public static int ID_7F0C00C6 = 2131493062;
	public static int ID_7F0C00C7 = 2131493063;
	/**
	 * The ordering mixes ranges: low entries from 0x1F up to 0xA0 are interleaved with the 0xC8 to
	 * 0xE8 run. Sort by value yourself instead of trusting the file's order.
	 */
	public static int ID_7F0C001F = 2131492895;
	public static int ID_7F0C00C8 = 2131493064;
	public static int ID_7F0C003F = 2131492927;
	public static int ID_7F0C00C9 = 2131493065;
	public static int ID_7F0C0040 = 2131492928;
	public static int ID_7F0C00CA = 2131493066;
	public static int ID_7F0C0041 = 2131492929;
	public static int ID_7F0C00CB = 2131493067;
	public static int ID_7F0C0042 = 2131492930;
	/**
	 * The ids 0x7F0C00CC and 0x7F0C00CE to 0x7F0C00D1 are absent, so neighbouring values cannot be
	 * derived by adding one.
	 */
	public static int ID_7F0C00CD = 2131493069;
	public static int ID_7F0C0043 = 2131492931;
	public static int ID_7F0C00D2 = 2131493074;
	public static int ID_7F0C0044 = 2131492932;
	public static int ID_7F0C00D3 = 2131493075;
	public static int ID_7F0C0045 = 2131492933;
	public static int ID_7F0C00D4 = 2131493076;
	public static int ID_7F0C0046 = 2131492934;
	public static int ID_7F0C00D5 = 2131493077;
	public static int ID_7F0C0047 = 2131492935;
	public static int ID_7F0C00D6 = 2131493078;
	public static int ID_7F0C0049 = 2131492937;
	public static int ID_7F0C00D7 = 2131493079;
	public static int ID_7F0C004A = 2131492938;
	public static int ID_7F0C00D8 = 2131493080;
	public static int ID_7F0C0054 = 2131492948;
	public static int ID_7F0C00D9 = 2131493081;
	public static int ID_7F0C0055 = 2131492949;
	public static int ID_7F0C00DA = 2131493082;
	public static int ID_7F0C009A = 2131493018;
	public static int ID_7F0C00DB = 2131493083;
	public static int ID_7F0C009B = 2131493019;
	public static int ID_7F0C00DC = 2131493084;
	public static int ID_7F0C009C = 2131493020;
	public static int ID_7F0C00DD = 2131493085;
	public static int ID_7F0C009F = 2131493023;
	public static int ID_7F0C00DE = 2131493086;
	public static int ID_7F0C00A0 = 2131493024;
	public static int ID_7F0C00DF = 2131493087;
	public static int ID_7F0C00A6 = 2131493030;
	public static int ID_7F0C00E0 = 2131493088;
	public static int ID_7F0C00A7 = 2131493031;
	public static int ID_7F0C00E1 = 2131493089;
	public static int ID_7F0C00A8 = 2131493032;
	public static int ID_7F0C00E3 = 2131493091;
	public static int ID_7F0C00A9 = 2131493033;
	public static int ID_7F0C00E5 = 2131493093;
	public static int ID_7F0C00AA = 2131493034;
	public static int ID_7F0C00E6 = 2131493094;
	public static int ID_7F0C00AB = 2131493035;
	public static int ID_7F0C00E7 = 2131493095;
	public static int ID_7F0C00AC = 2131493036;
	/**
	 * The fields are mutable statics rather than constants, so writes made at run time are visible
	 * to every user of this class.
	 */
	public static int ID_7F0C00E8 = 2131493096;
}
