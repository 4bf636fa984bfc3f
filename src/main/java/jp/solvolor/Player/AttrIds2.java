/*
 * Holds integer ids and int arrays as public static fields, with no methods, for other code to
 * read by name. Each INDEX field is a position within STYLEABLE_7F040360.
 */
package jp.solvolor.Player;

public abstract class AttrIds2 {
	/**
	 * It has no initializer, so Java gives it 0, which is the position of the array's first entry.
	 */
	public static int INDEX_7F040360;
	public static int INDEX_7F040361 = 1;
	public static int INDEX_7F040362 = 2;
	public static int INDEX_7F040363 = 3;
	public static int INDEX_7F040364 = 4;
	public static int INDEX_7F040365 = 5;
	public static int INDEX_7F040366 = 6;
	public static int INDEX_7F040367 = 7;
	public static int INDEX_7F040368 = 8;
	public static int INDEX_7F040369 = 9;
	public static int INDEX_7F04036A = 10;
	public static int INDEX_7F04036B = 11;
	public static int INDEX_7F04036C = 12;
	public static int INDEX_7F04036D = 13;
	public static int INDEX_7F04036E = 14;
	public static int INDEX_7F04036F = 15;
	public static int INDEX_7F040370 = 16;
	public static int INDEX_7F040371 = 17;
	public static int INDEX_7F040372 = 18;
	public static int[] STYLEABLE_7F040027 = {2130968615, 2130968633};
	public static int[] STYLEABLE_7F0402EC = {2130969324};
	/**
	 * It has nineteen ascending entries, one per INDEX field. For example, INDEX_7F040372 is 18,
	 * and entry 18 is 2130969458, which is 0x7F040372.
	 */
	public static int[] STYLEABLE_7F040360 = {2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446,
			2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455,
			2130969456, 2130969457, 2130969458};
	public static int[] STYLEABLE_7F0401FD = {2130969085, 2130969086, 2130969758, 2130969759};
	public static int[] STYLEABLE_7F040046 = {2130968646, 2130969164, 2130969437, 2130969468, 2130969487};
}
