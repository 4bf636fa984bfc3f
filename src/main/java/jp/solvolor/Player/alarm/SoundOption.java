package jp.solvolor.Player.alarm;

import jp.solvolor.Player.R;

/**
 * Sound choices offered for alarms; a resId of 0 plays no sound.
 */
public class SoundOption {
	public final String name;//設定用名前
	public final int resId;//リソースID。0は音なし
	public SoundOption(String name, int resId) {
		this.name = name;
		this.resId = resId;
	}
	public static final SoundOption[] SOUNDS={
		new SoundOption("チャイム", R.raw.alarm01),
		new SoundOption("なし", 0),
	};

	/**
	 * Compares exact names and returns null when none match; name must not be null.
	 */
	public static SoundOption fromKey(String name){
		for (SoundOption n : SOUNDS) {
			if (name.equals(n.name)){
				return n;
			}
		}
		return null;
	}
}
