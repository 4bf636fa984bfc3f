package app.util;

/**
 * Result of SolvolorManager.checkLoginState: called with the message to show when a background
 * login error or a change of the user's role was found. longMessage asks for a long display (the
 * OLD code showed it as a long toast).
 */
public interface LoginCallback {
	void onResult(boolean longMessage, String message);
}
