package jp.solvolor.LibBase;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

/**
 * Progress and error states of the session and authentication steps; the names are also used as
 * keys for string resources.
 */
public enum SessionState
{
	Init,				//初期状態
	AreaChanged,		//エリアが変化した

    OK,                 //正常終了

	Cancelled,			//キャンセルされた

	KeyError,			//キー関連の異常



	Auth1,				//認証1中
	Auth1AuthError,		//権限の異常
	Auth1ResponseError,	//HTTPエラー関連の異常
	Auth1NetworkError,	//ダウンロード関連の異常
	Auth1DataError,		//ヘッダ内容異常


	Auth2,				//認証2中
	Auth2AuthError,		//認証2の権限の異常
	Auth2ResponseError,	//HTTPエラー関連の異常
	Auth2NetworkError,	//ダウンロード関連の異常
	Auth2DataError,		//ヘッダ内容異常
	
	
	PlayListCreate,		//playlist情報取得中
	PlaylistAuthError,	//権限の異常
	PlaylistResponseError,
	PlaylistNetworkError,	//ダウンロード関連の異常
	PlaylistDataError,		//不正データ


	StreamListLoading,		//ストリーム一覧取得中
	StreamListAuthError,	//権限の異常
	StreamListResponseError,
	StreamListNetworkError,	//ダウンロード関連の異常
	StreamListDataError,		//不正データ


	LoginSessionCreate,		//ログインセッション作成中
	LoginSessionUpdate,		//ログインセッション更新中
	LoginSessionMissingMainError,	//ログインセッション更新時のエラー
	LoginSessionPermanentError,		//ログインセッションエラーで継続不可能
	LoginSessionTemporaryError,		//一時的なログインセッションエラー
    ;


    private static final String resid_prefix = "SessionState2_";


    public int getStringId(Context context)
    {
        // The resource name is the prefix followed by the constant name, so renaming a constant
        // also needs the matching string resource renamed.
        return TextUtil.getEnumStringId(resid_prefix,name(),context);
    }


    /**
     * Matching is exact and case-sensitive; unknown or null input gives null.
     */
    static public SessionState parse(String str)
    {
        for(SessionState state : values()) {
            if (state.name().equals(str)) return state;
        }
        return null;
    }
}
