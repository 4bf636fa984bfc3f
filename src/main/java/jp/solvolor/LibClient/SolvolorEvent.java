package jp.solvolor.LibClient;

/**
 * イベントIDの定義
 */
public interface SolvolorEvent {
	//--- Activity ---
	int ACTIVITY_RESUME = 1;
	int ACTIVITY_PAUSE = 2;

	//--- 認証状況を通知します ---
	int OBNOTOR_PROGRESS = 101;
	int OBNOTOR_COMPLETE = 102;
	int OBNOTOR_ERROR = 103;	// 認証の失敗。
	int OBNOTOR_AREACHANGED = 104;	// 認証済みの地域IDが変更された。
	//--- 再生中の番組情報などが変化した ---
	int PLAY_START = 201;	// 放送の受信し音声を再生し始めた。
	int PLAY_STOP = 202;	// 放送受信の終了。
	int PLAY_STATUS_MINOR = 203;	// 再生状態の細かな変化
	int PLAY_CM_START = 204;
	//--- ダウンロードステータスを通知します ---
	int DL_AppInfo = 301;
	int DL_Information2 = 303;
	//--- ログイン状態を通知します ---
	int LOGIN_SESSION_EXPIRE = 501;	// 会員IDの有効期限の失効。
	int LOGIN_ROLL_CHANGED = 502;	// 有料会員区分が変化した
	int LOGIN_UNPAID = 503; //	未払い状態になった。

	//--- ポリシーを更新した ---
	int POLICY_LOADED = 504;
}
