/*
 * Names five player events, each carrying the lowercase string that getType returns.
 */
package jp.solvolor.LibService;

public enum AAPlayerEvent {
	VIDEO_LOAD("video_load"),
	VIDEO_UNLOAD("video_unload"),
	PLAY("play"),
	PAUSE("pause"),
	COMPLETE("complete");

	private final String _type;
	AAPlayerEvent(String type){
		_type = type;
	}

	public String getType(){
		return _type;
	}
}
