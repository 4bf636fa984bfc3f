/*
 * Holds five public static ids, each the field's hex suffix written in decimal, so 0x7F11000D is
 * 2131820557.
 */
package jp.solvolor.Player;

public abstract class DimenIds {
	public static int ID_7F11000D = 2131820557;
	public static int ID_7F110198 = 2131820952;
	public static int ID_7F110199 = 2131820953;
	public static int ID_7F110481 = 2131821697;
	public static int ID_7F110482 = 2131821698;
}
