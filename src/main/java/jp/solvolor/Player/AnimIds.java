package jp.solvolor.Player;

/**
 * Fragment transition animations (res/anim), in enter/exit/popEnter/popExit sets; see
 * ActCustomSchema.transitionAnimations.
 */
public abstract class AnimIds {
	public static int transit1Enter = R.anim.transit1_enter;
	public static int transit1Exit = R.anim.transit1_exit;
	public static int transit1PopEnter = R.anim.transit1_pop_enter;
	public static int transit1PopExit = R.anim.transit1_pop_exit;
	public static int transit2Enter = R.anim.transit2_enter;
	public static int transit2Exit = R.anim.transit2_exit;
	public static int transit3Enter = R.anim.transit3_enter;
	public static int transit3Exit = R.anim.transit3_exit;
	public static int transit3PopEnter = R.anim.transit3_pop_enter;
	public static int transit3PopExit = R.anim.transit3_pop_exit;
	public static int transit4PopEnter = R.anim.transit4_pop_enter;
	public static int transit7Enter = R.anim.transit7_enter;
	public static int transit7Exit = R.anim.transit7_exit;
	public static int transit8Enter = R.anim.transit8_enter;
	public static int transit8PopExit = R.anim.transit8_pop_exit;
}
