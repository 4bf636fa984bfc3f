/*
 * Maps event ID numbers back to the names of the public static final int constants on
 * SolvolorEventListener, including those inherited from SolvolorEvent, by reflection, so an ID can
 * be shown by name. The table is built on the first getEventName call and reused after that.
 * Subclasses receive the events themselves through onEvent.
 */
package jp.solvolor.LibClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import jp.solvolor.LibUtil.LogCategory;

public abstract class SolvolorEventListener implements SolvolorEvent {
	static ConcurrentHashMap<Integer, String> id_str;
	public abstract void onEvent(int monitor);

	/**
	 * Returns null for an ID that no constant carries, e.g. getEventName(999). If two constants
	 * share one value, the first call throws AssertionError.
	 */
	public static String getEventName(int id) {
		if(id_str == null)
			id_str = test_name();
		return id_str.get(id);
	}

	private static ConcurrentHashMap<Integer, String> test_name() {
		boolean found_duplicate = false;
		LogCategory log = new LogCategory("SolvolorEventListener");

		ConcurrentHashMap<Integer, String> list_id_str = new ConcurrentHashMap<>();
		try {
			// getFields also returns the public constants inherited from SolvolorEvent, which is
			// where the event IDs live.
			Field[] fields = SolvolorEventListener.class.getFields();
			for (Field f : fields) {
				int mod = f.getModifiers();
				if (!Modifier.isFinal(mod) || !Modifier.isStatic(mod) || !Modifier.isPublic(mod))
					continue;
				if (!f.getType().equals(Integer.TYPE))
					continue;
				String name = f.getName();
				int id =f.getInt(null);

				if (list_id_str.containsKey(id)){
					log.e("%d %s !!duplicate!!", id, name);
					found_duplicate = true;
					continue;
				}
				list_id_str.put(id, name);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if( found_duplicate )
			throw new AssertionError("test_name: identidier has implement error.");
		return list_id_str;
	}
}
