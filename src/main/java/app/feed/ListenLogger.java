package app.feed;

/**
 * Play events for the listening log: the same events as MediaTracker, sent under their own tag.
 * One instance for the app; init and release follow the main activity.
 */
public class ListenLogger extends MediaTracker {
	private static final ListenLogger instance = new ListenLogger();

	public static ListenLogger getInstance() {
		return instance;
	}

	ListenLogger() {
		super("ListenLogger");
	}
}
