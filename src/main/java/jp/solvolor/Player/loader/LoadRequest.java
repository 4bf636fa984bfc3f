/*
 * One queued load: loader, opaque params and callback, plus two flags that suppress or change
 * delivery.
 */
package jp.solvolor.Player.loader;

public class LoadRequest{
	boolean is_cancelled_by_user = false;
	boolean is_cancelled_by_thread=false;

	final LoaderBase loader;
	final Object params;
	final LoadCallback callback;

	LoadRequest(LoaderBase loader, Object params, LoadCallback callback){
		this.loader=loader;
		this.params=params;
		this.callback=callback;
	}
	public void cancel(){
		loader.cancelRequest(this);
	}
}
