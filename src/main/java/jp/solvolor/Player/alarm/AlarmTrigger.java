/*
 * Pairs an alarm with one computed firing time so that collected triggers can be sorted, earliest
 * first.
 */
package jp.solvolor.Player.alarm;

public class AlarmTrigger implements Comparable {
	public AlarmTrigger(AlarmData a, long time) {
		alarm = a;
		triggerTime = time;
	}

	final AlarmData alarm;
	final long      triggerTime;

	public int compareTriggerTime(AlarmTrigger at2) {
		return Long.compare(triggerTime, at2.triggerTime);
	}

	@Override
	public int compareTo(Object o) {
		AlarmTrigger at2 = (AlarmTrigger) o;
		return compareTriggerTime(at2);
	}
}
