package jp.solvolor.Player;

/**
 * Two ints handed back together, such as a list position and its pixel offset
 * (see PlayerHost.getStation).
 */
public class IntPair {
	public int first;
	public int second;
}
