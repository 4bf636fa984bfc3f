package app.beacon;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import app.obnotor.ApiEndpoints;
import app.obnotor.LoginSessionInfo;
import app.obnotor.ObnoTorInfo;
import app.obnotor.PlaySpec;
import app.obnotor.PlayStopReason;
import app.obnotor.SessionState;
import app.obnotor.Station;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

import org.w3c.dom.Element;

/**
 * Loads the stream list of a station and creates its HLS playlist (session refresh for area-free,
 * Auth1/Auth2 when the token has expired). Joined from LibService.PlaylistCreator.
 */
public class PlaylistCreator {
	static final boolean TEST_RETRY = false;
	static final boolean TEST_RETRY_TOAST = false;
	static final boolean TEST_AREACHANGE = false;

	static final Logger log = new Logger("PlaylistCreator");

	final String app_id;

	final String app_version;

	final String device_name;

	final ApiEndpoints app_meta;

	public PlaylistCreator(final ApiEndpoints app_meta) {
		this.app_meta = app_meta;
		app_id = app_meta.getAppId();
		app_version = app_meta.getAppName();
		device_name = app_meta.getDeviceModel();
	}

	String getHeaderString(final HttpRequest client, final String name, final String defval) {
		final String val = client.getHeader(name, null);
		if(val != null)
			return val;
		return defval;
	}

	int getHeaderInt(final HttpRequest client, final String name, final int defval) {
		try {
			// Parse failure of any kind, including a missing header (null passed to parseInt),
			// yields defval rather than an exception.
			return Integer.parseInt(getHeaderString(client, name, null), 10);
		} catch(final Throwable t) {
			return defval;
		}
	}

	public boolean loadStreamList(final PlaylistState env) {
		final HttpRequest client = env.request;
		env.onStateChanged(SessionState.StreamListLoading);
		final String url = String.format("%s/v3/station/stream/aHybrid01/%s.xml",
				app_meta.getUrl(51), env.playSpec.station.stationId);

		final File file = client.download(env.cacheDir, new String[] { url }, null);
		Element xml = null;
		try {
			if(file != null)
				xml = TextUtil.parseXmlFile(file);
		} catch(final Throwable t) {
			log.error(t, "loadStreamList: parse error");
		}

		client.extraHeaders = null;
		// A 4xx is an auth error; codes below 100, 200 and 304 count as success, and any other
		// code is a response error.
		if(client.statusCode >= 400 && client.statusCode < 500) {
			env.onHttpError(client, SessionState.StreamListAuthError);
		} else if(client.statusCode < 100 || client.statusCode == 200 || client.statusCode == 304) {
			if(xml == null) {
				env.onHttpError(client, SessionState.StreamListNetworkError);
			} else {
				StreamSource.StreamSourceList src_all = StreamSource.parseStreamSources(xml, log);
				final StreamSource.StreamSourceList src_sel = new StreamSource.StreamSourceList();
				if(src_all != null) {
					for(final Object o : src_all) {
						final StreamSource s = (StreamSource) o;
						// Only sources whose area-free flag matches the spec and whose time-free
						// flag matches time-shift mode are kept.
						if((env.playSpec.areaFreeOnly && !s.areaFree) ||
								(!env.playSpec.areaFreeOnly && s.areaFree)) {
							continue;
						}
						if((env.playSpec.isSeeking() && !s.timeFree) ||
								(!env.playSpec.isSeeking() && s.timeFree)) {
							continue;
						}
						src_sel.add(s);
					}
				}
				// An empty selection, including a parse that returned null, is reported as a data
				// error.
				if(!src_sel.isEmpty()) {
					env.streamList = src_sel;
					return true;
				} else {
					env.onHttpError(client, SessionState.StreamListDataError);
				}
			}
		} else {
			env.onHttpError(client, SessionState.StreamListResponseError);
		}
		return false;
	}

	/**
	 * Returns val clamped to the range min..max; min is assumed not to exceed max.
	 */
	static int clipInt(final int min, final int max, final int val) {
		return Math.max(min, Math.min(max, val));
	}

	public boolean createPlaylist(final PlaylistState env) {
		log.debug("createPlaylist called");
		final ObnoTorInfo auth_result = env.playSpec.authResult;
		final HttpRequest client = env.request;

		// prefs
		final long auth_interval = auth_result.getAuthInterval();

		// local states
		// auth1 result
		long auth_wait_until = 0;
		int key_offset = -1;
		int key_length = -1;
		// auth2 result
		long auth_success = auth_result.getTimeLastSuccess();
		String auth_token = auth_result.getAuthToken();

		// At most five passes; each pass may do session refresh, playlist creation and
		// Auth1/Auth2, and a pass that only authenticates needs another pass to use the token.
		for(int try_count = 0; try_count < 5; ++try_count) {
			if(env.cancelFlag.get()) {
				log.debug("Cancelled.");
				env.onStateChanged(SessionState.Cancelled);
				return false;
			}
			log.debug("createPlaylist try %d", try_count);

			final long now = System.currentTimeMillis();
			// AREAFREE ONLY: login session auth
			if(auth_result.isAreafreeLogin()) {
				if(env.playSpec.lastUiLoginSession == null) {
					env.onStateChanged(SessionState.LoginSessionMissingMainError);
					env.stopReason = PlayStopReason.LoginStateChanged;
					return false;
				}
				if(env.loginSessionSub == null ||
						now - env.loginSessionSubUpdate >= 1000 * 60 * 60 * 23) {
					final StringBuilder sb = new StringBuilder();
					if(env.loginSessionSub == null) {
						env.onStateChanged(SessionState.LoginSessionCreate);
						sb.append("solvolor_session=").append(Uri.encode(env.playSpec.lastUiLoginSession));
						sb.append("&sub=1&new=1");
					} else {
						env.onStateChanged(SessionState.LoginSessionUpdate);
						sb.append("solvolor_session=").append(Uri.encode(env.loginSessionSub));
						sb.append("&sub=1");
					}
					client.postData = TextUtil.encodeUTF8(sb.toString());
					client.postForm = true;
					client.extraHeaders = null;
					final byte[] data = client.fetch(app_meta.getUrl(50) + "/v4/api/member/session_refresh");
					// post_content and allow_error are reset right after the request so that later
					// requests on the shared client are plain GETs that treat errors normally.
					client.postData = null;
					client.postForm = false;
					final LoginSessionInfo r = LoginSessionInfo.parseResponse(client, data);
					if(r.solvolorSession == null) {
						// A 4xx from session_refresh ends playback; any other failure waits three
						// seconds and retries on the next pass.
						if(r.status >= 400 && r.status < 500) {
							env.onStateChanged(SessionState.LoginSessionPermanentError);
							env.stopReason = PlayStopReason.LoginStateChanged; // login error
							return false;
						} else {
							env.onStateChanged(SessionState.LoginSessionTemporaryError);
							env.cancelChecker.waitMs(3000);
							continue;
						}
					} else {
						// A session that is not area-free cannot be used for this mode, so it is
						// handled as a login error.
						if(!r.hasPremiumPrivilege()) {
							env.onStateChanged(SessionState.LoginSessionPermanentError);
							env.stopReason = PlayStopReason.LoginStateChanged; // login error
							return false;
						}
						env.loginSessionSub = r.solvolorSession;
						env.loginSessionSubUpdate = System.currentTimeMillis();
					}
				}
			}
			// The cached token from a previous auth is reused only while younger than
			// auth_interval; otherwise the loop falls through to Auth1/Auth2.
			if(auth_token != null && auth_token.length() > 0 && now - auth_success < auth_interval) {
				env.onStateChanged(SessionState.PlayListCreate);
				if(env.playSpec.isSeeking()) {
					final int len = env.streamList.size();
					for(int offset = 0; offset < len; ++offset) {
						// Sources are tried round-robin starting at next_stream_index, so a retry
						// begins after the source that was used last; e.g. len 3, index 2 tries 2,
						// 0, 1.
						final StreamSource s = (StreamSource) env.streamList.get((env.nextStreamIndex + offset) % len);

						client.extraHeaders = new String[] {
								"X-Solvolor-AuthToken", auth_token, "X-Solvolor-AreaId", env.playSpec.station.areaId
						};
						log.debug("playlist_create_url=%s", s.playlistCreateUrl);
						// The returned URL is stored back into the source, so later calls see the
						// added parameters and addPlaylistParams skips any that are already
						// present.
						s.playlistCreateUrl = addPlaylistParams(s, env);

						final byte[] playlistcreate_data = client.fetch(s.playlistCreateUrl);

						client.extraHeaders = null;
						if(client.statusCode >= 400 && client.statusCode < 500) {
							env.onHttpError(client, SessionState.PlaylistAuthError);
							final String reject_code = client.getHeader("x-solvolor-reject-code", null);
							if("112".equals(reject_code)) { // unknow APP ID
								env.onHttpError(client, SessionState.PlaylistAuthError);
								env.stopReason = PlayStopReason.IncorrectAppID; // 再取得はしない
								return false;
							} else if("113".equals(reject_code)) { // area changed
								env.onHttpError(client, SessionState.AreaChanged);
								env.stopReason = PlayStopReason.AreaChanged;
								return false;
							} else if("121".equals(reject_code)) {
								env.onHttpError(client, SessionState.PlaylistResponseError);
								env.stopReason = PlayStopReason.TimeShiftTooOld;
								return false;
							} else if("122".equals(reject_code)) {
								env.onHttpError(client, SessionState.PlaylistResponseError);
								env.stopReason = PlayStopReason.TimeShiftTooYoung;
								return false;
							} else if("123".equals(reject_code)) {
								env.onHttpError(client, SessionState.PlaylistResponseError);
								env.stopReason = PlayStopReason.TimeShiftTooLarge;
								return false;
							} else if("124".equals(reject_code)) {
								env.onHttpError(client, SessionState.PlaylistResponseError);
								env.stopReason = PlayStopReason.TimeShiftNotAllowed;
								return false;
							} else if("125".equals(reject_code)) { // buffersizeのエラー？
								env.onHttpError(client, SessionState.PlaylistResponseError);
								env.stopReason = PlayStopReason.TimeShiftTooBufferNotEnough;
								return false;
							} else if("126".equals(reject_code)) { // unsupported station for time shift
								env.onHttpError(client, SessionState.PlaylistResponseError);
								env.stopReason = PlayStopReason.TimeShiftUnsupportedStation;
								return false;
							} else if(client.statusCode == 400) {
								// パラメータが足りなかった。AuthTokenも含む。
								env.onHttpError(client, SessionState.PlaylistAuthError);
								env.stopReason = PlayStopReason.TimeShiftBadParameter;
								return false;
							}
						} else if(client.statusCode < 100 || client.statusCode == 200) {
							if(playlistcreate_data == null) {
								env.onHttpError(client, SessionState.PlaylistNetworkError);
							} else {
								final String txt = TextUtil.decodeUTF8(playlistcreate_data);
								// A playlist-create response is read line by line; the first line
								// left non-empty after stripping a '#' comment is taken as the
								// playlist location.
								for(String l : txt.split("[\\r\\n]+", -1)) {
									l = reComment.matcher(l).replaceFirst("").trim();
									if(l.length() != 0) {
										env.playlistUrl = StreamSource.resolveUrl(
												s.playlistUrlPath, s.playlistCreateUrl, l);
										// Time-shift playback does not pin a source and restarts
										// the rotation from the first one.
										env.streamSource = null;
										env.nextStreamIndex = 0;
										return true;
									}
								}
								env.onHttpError(client, SessionState.PlaylistDataError);
							}
						} else {
							env.onHttpError(client, SessionState.PlaylistResponseError);
						}
					}
				} else {
					final int len = env.streamList.size();
					for(int offset = 0; offset < len; ++offset) {
						final StreamSource s = (StreamSource) env.streamList.get((env.nextStreamIndex + offset) % len);
						client.extraHeaders = new String[] {
								"X-Solvolor-AuthToken", auth_token, "X-Solvolor-AreaId", env.playSpec.station.areaId
						};

						log.debug("playlist_create_url=%s", s.playlistCreateUrl);
						s.playlistCreateUrl = addPlaylistParams(s, env);
						final byte[] data = client.fetch(s.playlistCreateUrl);
						if(client.statusCode >= 400 && client.statusCode < 500) {
							env.onHttpError(client, SessionState.PlaylistAuthError);
							final String reject_code = client.getHeader("x-solvolor-reject-code", null);
							if("112".equals(reject_code)) { // unknow APP ID
								env.onHttpError(client, SessionState.PlaylistAuthError);
								// 再取得はしない
								env.stopReason = PlayStopReason.IncorrectAppID;
								return false;
							} else if("113".equals(reject_code)) { // area changed
								env.onHttpError(client, SessionState.AreaChanged);
								env.stopReason = PlayStopReason.AreaChanged;
								return false;
							}
						} else if(client.statusCode < 100 || client.statusCode == 200) {
							if(data == null) {
								env.onHttpError(client, SessionState.PlaylistNetworkError);
							} else {
								final String txt = TextUtil.decodeUTF8(data);
								for(String l : txt.split("[\\r\\n]", -1)) {
									l = reComment.matcher(l).replaceFirst("").trim();
									if(l.length() != 0) {
										env.playlistUrl = StreamSource.resolveUrl(
												s.playlistUrlPath, s.playlistCreateUrl, l);
										env.streamSource = s;
										// offset is relative to the starting index, so this stores
										// offset + 1 rather than the absolute list position of s.
										env.nextStreamIndex = offset + 1;
										return true;
									}
								}
								env.onHttpError(client, SessionState.PlaylistDataError);
							}
						} else {
							env.onHttpError(client, SessionState.PlaylistResponseError);
						}
					}
				}
				// Every stream failed with the current token, so it is dropped and the next pass
				// re-authenticates from Auth1.
				auth_success = 0;
				auth_token = null;
			}

			if(auth_token == null) {
				env.onStateChanged(SessionState.Auth1);
				client.extraHeaders = new String[] {
						"X-Solvolor-App", app_id,
						"X-Solvolor-App-Version", app_version,
						"X-Solvolor-User", auth_result.getInstallId(),
						"X-Solvolor-Device", device_name
				};
				final byte[] data = client.fetch(app_meta.getUrl(102));
				client.extraHeaders = null;
				if(client.statusCode >= 400 && client.statusCode < 500) {
					env.onHttpError(client, SessionState.Auth1AuthError);
					return false;
				} else if(client.statusCode < 100 || client.statusCode == 200) {
					if(data == null) {
						env.onHttpError(client, SessionState.Auth1NetworkError);
						return false;
					}
				} else {
					env.onHttpError(client, SessionState.Auth1ResponseError);
					return false;
				}
				final int auth_wait = getHeaderInt(client, "x-solvolor-authwait", 0);
				key_length = getHeaderInt(client, "x-solvolor-keylength", 0);
				key_offset = getHeaderInt(client, "x-solvolor-keyoffset", 0);
				auth_token = getHeaderString(client, "x-solvolor-authtoken", auth_token);
				if(auth_token == null || auth_token.length() == 0 || key_length == 0) {
					// A zero key length is treated as fatal here, but a missing keyoffset header
					// defaults to 0, which is a valid offset.
					env.onStateChanged(SessionState.Auth1DataError);
					return false;
				}
				if(auth_wait > 0) {
					// One extra second is added on top of the server's authwait seconds, e.g.
					// authwait 3 gives a deadline 4000 ms from now.
					auth_wait_until = System.currentTimeMillis() + 1000 + auth_wait * 1000;
				} else {
					auth_wait_until = 0;
				}
			}

			if(auth_wait_until > 0) {
				final long wait = auth_wait_until - System.currentTimeMillis();
				if(wait > 0)
					env.cancelChecker.waitMs(wait);
			}

			env.onStateChanged(SessionState.Auth2);

			final ArrayList<String> auth2_headers = new ArrayList<String>();
			Collections.addAll(auth2_headers,
					"X-Solvolor-App", app_id,
					"X-Solvolor-App-Version", app_version,
					"X-Solvolor-User", auth_result.getInstallId(),
					"X-Solvolor-Device", device_name,
					"X-Solvolor-AuthToken", auth_token);
			// The partial key header is sent only after an Auth1 in this call has set key_offset
			// and key_length; a token reused from auth_result skips it.
			if(key_offset >= 0 && key_length > 0) {
				final byte[] apiPartialKey = app_meta.loadResource(key_offset, key_length);
				if(apiPartialKey == null) {
					env.onStateChanged(SessionState.KeyError);
					return false;
				}
				auth2_headers.add("X-Solvolor-PartialKey");
				auth2_headers.add(Base64.encodeToString(apiPartialKey, Base64.NO_WRAP));
			}

			final ArrayList<String> appHeader = (ArrayList<String>) auth_result.getAppHeader();
			if(appHeader != null) {
				auth2_headers.addAll(appHeader);
			}

			String url_auth2 = app_meta.getUrl(103);
			if(env.loginSessionSub != null) {
				url_auth2 += "?solvolor_session=" + env.loginSessionSub;
			}
			client.extraHeaders = auth2_headers.toArray(emptyStringArray);
			final byte[] data = client.fetch(url_auth2);
			client.extraHeaders = null;
			// { log only
			log.error("auth2 rcode=%d,data=%sbytes", client.statusCode, data == null ? -1 : data.length);
			// } log only
			if(client.statusCode == 401 || client.statusCode == 403) {
				env.onHttpError(client, SessionState.Auth2AuthError);
				auth_token = null;
				auth_success = 0;
				// AUTH1からやり直し
				env.cancelChecker.waitMs(2000);
			} else if(client.statusCode < 100 || client.statusCode == 200) {
				if(data == null) {
					env.onHttpError(client, SessionState.Auth2NetworkError);
					// try later
					env.cancelChecker.waitMs(2000);
				} else {
					try {
						final String txt = TextUtil.decodeUTF8(data);
						final String localArea = auth_result.getArea().id;
						// The response must list the local area id followed by a comma; anything
						// else is treated as an area change.
						final boolean auth2_ok = txt.contains(localArea + ",");// 後にカンマ
						if(!auth2_ok) {
							// areachanged
							log.error("AUTH2: AREA CHANGED!!");
							env.onStateChanged(SessionState.AreaChanged);
							env.stopReason = PlayStopReason.AreaChanged; // area changed
							return false;
						}
					} catch(final Throwable t) {
						// A decode failure only sets the state; the token is still stored below.
						env.onStateChanged(SessionState.Auth2DataError);
					}

					auth_token = getHeaderString(client, "x-solvolor-authtoken", auth_token);
					if(auth_token == null) {
						log.error("AUTH2: auth_token set to null!!");
					}
					auth_success = System.currentTimeMillis();

					auth_result.setAuthTokenAndTime(auth_token, auth_success);
				}
			} else {
				env.onHttpError(client, SessionState.Auth2ResponseError);
				auth_token = null;
				auth_success = 0;
				// AUTH1からやり直し
				env.cancelChecker.waitMs(2000);
			}
		}
		return false;
	}

	private String addPlaylistParams(final StreamSource s, final PlaylistState env) {
		String url = s.playlistCreateUrl;
		final Uri uri = Uri.parse(url);
		// Appends '?' or '&' so parameters can be concatenated; the trailing '&' is removed at the
		// end.
		if(uri.getQuery() == null) {
			if(!url.endsWith("?"))
				url += "?";
		} else {
			if(!url.endsWith("&"))
				url += "&";
		}
		if(uri.getQueryParameter("station_id") == null) {
			url += "station_id=" + env.playSpec.station.stationId + "&";
		}
		if(uri.getQueryParameter("type") == null) {
			// "b" when the station is listed for the local area, otherwise "c".
			url += "type=" + (checkIncludedArea(env.playSpec, env.playSpec.station.stationId) ? "b" : "c") + "&";
		}
		if(uri.getQueryParameter("lsid") == null) {
			url += "lsid=" + app_meta.getOsVersion() + "&";
		}
		if(uri.getQueryParameter("l") == null) {
			// 5-300
			url += "l=" + clipInt(5, 300, env.playSpec.bufferDuration + 10) + "&";
		}
		if(env.playSpec.isSeeking()) {
			// A retry seek time later than the program start moves both start_at and ft forward.
			final long start_time = Math.max(env.startTime, env.playSpec.programStart);
			if(uri.getQueryParameter("start_at") == null) {
				url += "start_at=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(start_time)) + "&";
			}
			if(uri.getQueryParameter("end_at") == null) {
				url += "end_at=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(env.playSpec.programEnd)) + "&";
			}
			if(uri.getQueryParameter("seek") == null) {
				final long seek_time = Math.max(env.startTime, env.playSpec.seekTime);
				// seek is sent only when it differs from the chosen start time.
				if(start_time != seek_time) {
					url += "seek=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(seek_time)) + "&";
				}
			}
			if(uri.getQueryParameter("ft") == null) {
				url += "ft=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(start_time)) + "&";
			}
			if(uri.getQueryParameter("to") == null) {
				url += "to=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(env.playSpec.programEnd)) + "&";
			}
			if(uri.getQueryParameter("endless") == null) {
				url += "endless=1&";
			}
		}
		return url.endsWith("&") ? url.substring(0, url.length() - 1) : url;
	}

	private boolean checkIncludedArea(final PlaySpec spec, final String station_id) {
		// False when no station list exists for the local area, as well as when the station is not
		// in it.
		final Station.StationList stations_area = spec.authResult.getStation(spec.authResult.getArea().id);
		if(stations_area != null) {
			if(stations_area.findById(station_id) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static abstract class PlaylistState {
		public PlaySpec playSpec;
		public HttpRequest request;
		/** The session's worker thread (its cancel checker); waits between retries run on it. */
		public WorkerThread cancelChecker;
		public File cacheDir;
		public AtomicBoolean cancelFlag;

		public StreamSource.StreamSourceList streamList;
		public StreamSource streamSource;
		public int nextStreamIndex;
		/**
		 * volatile because it may be written from another thread while a playlist URL is being
		 * built.
		 */
		public volatile long startTime;

		public PlayStopReason stopReason = PlayStopReason.NoError;
		public String playlistUrl;
		public String loginSessionSub;
		public long loginSessionSubUpdate;

		public abstract void onHttpError(HttpRequest request, SessionState state);

		public abstract void onStateChanged(SessionState state);
	}

	static final Pattern reComment = Pattern.compile("#.*", Pattern.DOTALL);
	static final String[] emptyStringArray = new String[] {};
}
