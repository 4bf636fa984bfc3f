/*
 * Pairs an alarm with one computed trigger time in epoch milliseconds, sorting pairs by earliest
 * trigger first.
 */
package jp.solvolor.Player.alarm;

public class AlarmNext implements Comparable<AlarmNext> {
	final   AlarmData data;
	final   long next;

	public AlarmNext(AlarmData data, long next) {
		this.data = data;
		this.next = next;
	}

	@Override
	public int compareTo(AlarmNext r) {
		return Long.compare(next, r.next);
	}
}
