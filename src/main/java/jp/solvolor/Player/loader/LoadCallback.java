/*
 * Receives either a loaded result or an error code.
 */
package jp.solvolor.Player.loader;

public interface LoadCallback{
	void onDataLoaded(LoadResult result);
	int ERROR_CANCELLED_BY_THREAD =1;
	void onError(int code);
}
