/*
 * Outcome of one load: either data or an error message, plus the timestamps the loader cache uses.
 */
package live.program.loader;

public class LoadResult
{
	public String errorMessage;
	public Object data;
	public final Object request;

	long createdAt;
	/** キャッシュの古いものを追い出すときに使います。*/
	long finishedAt;

	public LoadResult(Object request)
	{
		// The request must be the parameters object, never its LoadRequest wrapper.
		if (request instanceof LoadRequest)
		{
			throw new IllegalArgumentException("LoadRequest is not params!");
		}
		createdAt = System.currentTimeMillis();
		this.request = request;
	}
}
