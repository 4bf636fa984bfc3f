/*
 * Lists the steps and failure outcomes of a session setup that goes through two auth stages, a
 * playlist, a stream list and a login session. Each constant is mapped to an Android resource by
 * its name.
 */
package app.obnotor;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

public enum SessionState {
    Init,
    AreaChanged,
    OK,
    Cancelled,
    KeyError,
    Auth1,
    Auth1AuthError,
    Auth1ResponseError,
    Auth1NetworkError,
    Auth1DataError,
    Auth2,
    Auth2AuthError,
    Auth2ResponseError,
    Auth2NetworkError,
    Auth2DataError,
    PlayListCreate,
    PlaylistAuthError,
    PlaylistResponseError,
    PlaylistNetworkError,
    PlaylistDataError,
    StreamListLoading,
    StreamListAuthError,
    StreamListResponseError,
    StreamListNetworkError,
    StreamListDataError,
    LoginSessionCreate,
    LoginSessionUpdate,
    LoginSessionMissingMainError,
    LoginSessionPermanentError,
    LoginSessionTemporaryError;

    /**
     * Passes the prefix "SessionState2_" and the constant's exact name to TextUtil.findResourceId,
     * so renaming a constant changes which resource it looks up.
     */
    public int getResourceId(Context context) {
        return TextUtil.findResourceId("SessionState2_", name(), context);
    }
}
