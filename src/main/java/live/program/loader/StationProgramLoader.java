/*
 * Loads one station's program list for a given date through the LoaderBase queue and cache.
 * loadData builds the URL from the station and the formatted date and reuses a successful cached
 * result that is younger than five minutes. Otherwise it downloads and parses the guide XML and
 * keeps only the requested station's programs. Every fresh result, success or error, is cached
 * under its URL.
 */
package live.program.loader;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import app.feed.SolvolorManager;
import app.meta.SolvolorMeta;

import java.io.File;

import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.TextUtil;

public class StationProgramLoader extends LoaderBase
{

	/** 取得結果から放送局の番組データを取り出します。 */
	public static GuideParser.StationPrograms extractStationData(LoadResult data)
	{
		// Returns null for a missing result and for error results, whose data stays null.
		if (data == null || !(data.data instanceof GuideParser.StationPrograms))
			return null;
		return (GuideParser.StationPrograms) data.data;
	}

	final SolvolorManager api;

	public StationProgramLoader(AppContainer c, SolvolorManager a)
	{
		super(c);
		api = a;
	}

	public LoadRequest loadStation(String station, long scheduleMillis, LoadListener cb)
	{
		StationRequest req = new StationRequest();
		req.station = station;
		// Requests whose times format to the same string share one URL and one cache entry.
		req.startTime = ProgramTime.formatYmdMillis(scheduleMillis);
		return enqueue(req, cb);
	}

	// 番組表の読み込み-------------------------------------------------------------

	protected LoadResult loadData(HttpRequest loader, LoadRequest task)
	{
		StationRequest req = (StationRequest) task.params;
		final String url = api.getTimeFormatter().getUrl(
				123, req.station, req.startTime
		);
		final long now = System.currentTimeMillis();
		LoadResult data = (LoadResult) cache.get(url);
		if (data != null)
		{
			if (data.data == null)
			{
				//エラーのキャッシュは使わない
				logger.info("ignore error cache. error=%s", data.errorMessage);
			}
			else
			{
				// 5分以内ならキャッシュを使う
				if (now - data.createdAt < 300000)
				{
					logger.info("reuse cached program data. url=%s", url);
					return data;
				}
				logger.info("cache is expired. loading new data...");
			}
		}

		data = new LoadResult(req);
		try
		{
			logger.info("get program data. url=%s", url);

			loader.useCache = false;
			File f = loader.download(SolvolorMeta.cacheDirectory(
					host.getContext(), "program-list"), new String[]{url}, null
			);

			if (f == null)
			{
				data.errorMessage = loader.errorMessage;
				return data;
			}
			//XMLのパース------------------------------------
			GuideParser.StationMap list = GuideParser
					.parseRoot(TextUtil.parseXmlFile(f), logger);
			if (list == null)
			{
				data.errorMessage = "station list parse error";
				return data;
			}
			GuideParser.StationPrograms r = list.get(req.station);

			if (r != null)
			{
				data.data = r;
				return data;
			}
			data.errorMessage = "missing station in xml";
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			data.errorMessage = describeError(e);
		}
		finally
		{
			// Early returns inside the try also pass through here, so error results overwrite the
			// URL's entry too.
			cache.put(url, data);
		}
		return data;
	}

	/** 番組表の要求パラメータです。*/
	private static class StationRequest
	{
		String station;
		String startTime;
	}

	protected int maxCacheSize()
	{
		return 600;
	}
}
// END;
