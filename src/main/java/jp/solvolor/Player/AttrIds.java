/*
 * Groups integer identifiers as public static fields for other code to read; being abstract, the
 * class cannot be instantiated directly.
 */
package jp.solvolor.Player;

public abstract class AttrIds {
	/**
	 * These fields are not final, so they are not compile-time constants: they cannot be switch
	 * case labels, and any code can reassign them at runtime.
	 */
	public static int attr7f04000e = 2130771982;
	public static int attr7f04001d = 2130771997;
	public static int attr7f04001e = 2130771998;
	public static int attr7f04001f = 2130771999;
	public static int attr7f040025 = 2130772005;
	public static int attr7f040026 = 2130772006;
	public static int attr7f040027 = 2130772007;
	public static int attr7f040028 = 2130772008;
	public static int attr7f04002a = 2130772010;
	public static int attr7f04003f = 2130772031;
	public static int attr7f040044 = 2130772036;
	public static int attr7f040045 = 2130772037;
	public static int attr7f040046 = 2130772038;
	public static int attr7f040047 = 2130772039;
	public static int attr7f040048 = 2130772040;
}
