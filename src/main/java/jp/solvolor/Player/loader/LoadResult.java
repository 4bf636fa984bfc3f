/*
 * Outcome of one load: its params, error or data, and timestamps for cache age and
 * least-recently-used eviction.
 */
package jp.solvolor.Player.loader;

public class LoadResult{
	public LoadResult(Object params){
		if(params instanceof LoadRequest)
			throw new IllegalArgumentException("LoadRequest is not params!");
		last_load= System.currentTimeMillis();
		this.params = params;
	}
	public LoadResult(Object params, String error){
		this(params);
		this.error=error;
	}
	public final Object params;
	public String error;
	public Object data;

	long last_load, last_used;
}
