package jp.solvolor.Player.alarm;

import jp.solvolor.Player.R;

/**
 * Sound choices offered for alarms; a resid of 0 plays no sound.
 */
public class SoundName {
	public final String name;//設定用名前
	public final int resid;//リソースID。0は音なし
	public SoundName(String name, int resid) {
		this.name = name;
		this.resid = resid;
	}
	public static final SoundName[] LIST={
		new SoundName("チャイム", R.raw.alarm01),
		new SoundName("なし", 0),
	};

	/**
	 * Compares exact names and returns null when none match; name must not be null.
	 */
	public static SoundName find(String name){
		for (SoundName n : LIST) {
			if (name.equals(n.name)){
				return n;
			}
		}
		return null;
	}
}
