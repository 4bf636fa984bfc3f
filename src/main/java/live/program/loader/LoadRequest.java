/*
 * One queued read. The loader drops it from pending once it is cancelled or expired, skips its
 * listener if cancelled, and reports onError(1) if expired.
 */
package live.program.loader;

/**
 * 読み出し要求です。
 */
public class LoadRequest
{
	final LoaderBase loader;
	/** 要求パラメータ */
	final Object params;

	/** 読み出し完了時コールバック */
	final LoadListener listener;

	// 要求の状態
	boolean cancelled = false;
	boolean expired = false;

	LoadRequest(LoaderBase loader, Object params, LoadListener listener)
	{
		this.loader = loader;
		this.params = params;
		this.listener = listener;
	}

	/** 読み出し要求をキャンセルします。 */
	public void cancel()
	{
		loader.cancel(this);
	}
}
