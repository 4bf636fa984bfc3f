/*
 * Loads one station's program list for one date through the queued loader. Each request carries
 * the station id and a date spec derived from the time; get builds the list URL, reuses a
 * successful cache entry younger than CACHE_EXPIRE, and otherwise downloads, parses and picks out
 * that station, caching the result either way.
 */
package jp.solvolor.Player.loader;

import java.io.File;

import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HelperEnv;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.common.SolvolorMeta1;

public class ProgramListLoader extends LoaderBase{
	private static final boolean DEBUG = true;
	private static final long CACHE_EXPIRE = 300 * 1000;

	private static class Params{
		String date_spec;
		String station_id;
	}

	final SolvolorManager solvolor;

	public ProgramListLoader(HelperEnv env, SolvolorManager solvolor){
		super(env);
		this.solvolor = solvolor;
	}

	/**
	 * The returned request can be cancelled; the callback's LoadResult data is read with
	 * castResult.
	 */
	public LoadRequest addRequest(String station_id, long time, LoadCallback result){
		Params params = new Params();
		params.station_id=station_id;
		params.date_spec = SolvolorTime.formatDateSpec(time);
		return addRequest(params, result);
	}

	@Override
	protected LoadResult get(HTTPClient client, LoadRequest request){
		Params params = (Params)request.params;

		String program_url = solvolor.getMeta().getURL(
				123,
				params.station_id,
				params.date_spec
		);
		long now = System.currentTimeMillis();

		// Cached failures are refetched; a success loaded at t is reused at t+299 s and refetched
		// from t+300 s.
		LoadResult result = cache_map.get(program_url);
		if(result != null){
			if(result.data == null){
				if(DEBUG) log.d("ignore error cache. error=%s", result.error);
			}else{
				if(now - result.last_load < CACHE_EXPIRE){
					if(DEBUG) log.d("reuse cached program data. url=%s", program_url);
					return result;
				}else
					if(DEBUG) log.d("cache is expired. loading new data...");
			}
		}

		result=new LoadResult(params);
		try{
			if(DEBUG) log.d("get program data. url=%s", program_url);
			client.no_cache = false;
			File f = client.getFile(
					SolvolorMeta1.getCacheDir(env.context(), "program-list"),
					new String[]{program_url},
					null
			);
			// Each failure path sets error and leaves data null, which the cache check and
			// castResult treat as failure.
			boolean error=false;
			if(f == null){
				result.error = client.last_error;
				error=true;
			}
			if(!error){
				SolvolorProgram.StationList list = SolvolorProgram.parseRoot(TextUtil.xml_document(f), log);
				if(list == null){
					result.error = "station list parse error";
					error=true;
				}
				if(!error){
					SolvolorProgram.Station program_list = list.get(params.station_id);
					if(program_list == null){
						result.error = "missing station in xml";
					}else{
						result.data=program_list;
					}
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
			result.error = formatError(ex);
		}finally{
			// Stored even on failure, replacing any older entry for this URL.
			cache_map.put(program_url, result);
		}
		return result;
	}

	/**
	 * Null for a missing result, a failure, or data of another type.
	 */
	public static SolvolorProgram.Station castResult(LoadResult result){
		return null!=result && result.data instanceof SolvolorProgram.Station ? (SolvolorProgram.Station)result.data : null;
	}

	/**
	 * Loader1 starts evicting once the cache holds 600 entries.
	 */
	@Override
	protected int getCacheMax(){
		return 600;
	}
}
