package jp.solvolor.LibUtil;

/**
 * Asked by long-running work (downloads, decoding) whether it should stop early.
 */
public interface CancelChecker {

	boolean isCancelled();
}
