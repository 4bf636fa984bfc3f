/*
 * Lists why playback stopped, and gives each reason a string resource id and a way back from its
 * name. Each constant's name is both the key passed by getStringId and the text that parse
 * accepts, so renaming a constant changes both.
 */
package jp.solvolor.LibBase;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

/**
 * 再生停止の理由を示す列挙型。
 */
@SuppressWarnings("unused")
public enum PlayStopReason {
	/** エラーは無い。 */
	NoError,
	/** オフタイマーが経過した。 */
	Offtimer_Elapsed,
	/** 停止ボタンが押された。 */
	UserControl,
	/** 不明 */
	Unknown,
	/** リトライする。 */
	WillRestart,
	/** オーディオ出力がエラー終了した。 */
	Error_Audio_Output,
	/** デコーダがエラー終了した。 */
	Error_Decoder,
	/** セッションエラーの再生再試行回数を超えた。 */
	SessionErrorRetryExpire,
	/** サービスを終了する。 */
	Service_Exit,
	/** スプラッシュの進捗を示す。 */
	SplashProgress,
	/** ヘッドセットのアンプラグ */
	Headset_Unplug,
	/** オーディオ全般のアンプラグ */
	Audio_Unplug,
	/** 電話が着信した。 */
	PhoneStart,
	/** AudioFocus Loss */
	AudioFocusLost,
	/** アプリ終了 */
	AppExit,
	/** エリア移動 */
	AreaChanged,
	/** 再生対象のリストのエラー */
	StreamListError,
	/** バックグラウンド再生が無効 */
	DisabledBackgroundPlay,
	/** appIDが不正 */
	IncorrectAppID,
	/** ログイン状態が変化した。 */
	LoginStateChanged,
	/** ログイン情報が変化したけど、何もしない。 */
	LoginStateChangedSilent,
	/** プレイリストが終わった。 */
	PlayListFinished,
	/** 一回限りの再生停止。 */
	Stopper,
	/** タイムシフトの位置が有効範囲外。 */
	TimeShiftLimiter,
	/** タイムシフトの位置が有効範囲外。 */
	TimeShiftTooOld,
	/** タイムシフトの位置が有効範囲外。 */
	TimeShiftTooYoung,
	/** タイムシフトの位置が大きすぎる。 */
	TimeShiftTooLarge,
	/** タイムシフトが使えない。 */
	TimeShiftNotAllowed,
	/** バッファが足りない。 */
	TimeShiftTooBufferNotEnough,
	/** タイムシフトのパラメータが不正。 */
	TimeShiftBadParameter,
	/** タイムシフトに対応していない放送局。 */
	TimeShiftUnsupportedStation;

	//------------------------------------------------------------------------

	private static final String resid_prefix = "PlayStop2_";

	public int getStringId(Context context) {
		// Hands TextUtil the fixed prefix and this constant's name; the id returned depends on how
		// that helper resolves the pair.
		return TextUtil.getEnumStringId(resid_prefix, name(), context);
	}

	//------------------------------------------------------------------------

	public static PlayStopReason parse(String name) {
		// Unlike valueOf, which throws on an unknown name, this linear scan returns null for an
		// unknown, differently cased or null name.
		for (PlayStopReason c : values()) {
			if (c.name().equals(name)) {
				return c;
			}
		}
		return null;
	}
}
