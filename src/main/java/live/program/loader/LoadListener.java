package live.program.loader;

/**
 * データの取得完了コールバックです。
 */
public interface LoadListener
{
	/**
	 * 更新されたデータを返します。
	 * データの取得の完了が通信の成功を意味するとは限りません。
	 * キャッシュされたエラーデータを返す場合があります。
	 * @param result 取得結果
	 */
	void onLoaded(LoadResult result);
	/**
	 * reason 1 is sent when the request expired after its worker was cancelled.
	 */
	void onError(int reason);
}
