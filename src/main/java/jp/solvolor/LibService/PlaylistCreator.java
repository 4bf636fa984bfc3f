package jp.solvolor.LibService;

import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.LoginAPIResponse;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SessionState;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.RkBase64;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;

import org.w3c.dom.Element;

public class PlaylistCreator {
	static final boolean TEST_RETRY = false;
	static final boolean TEST_RETRY_TOAST = false;
	static final boolean TEST_AREACHANGE = false;

	static final LogCategory log = new LogCategory("PlaylistCreator");

	final String app_id;

	final String app_version;

	final String device_name;

	final SolvolorMeta app_meta;

	public PlaylistCreator(final SolvolorMeta app_meta) {
		this.app_meta = app_meta;
		app_id = app_meta.getAppID();
		app_version = app_meta.getAppVersion();
		device_name = app_meta.getDeviceName();
	}

	String getHeaderString(final HTTPClient client, final String name, final String defval) {
		final List<String> values = client.response_header.get(name);
		if(values != null && values.size() > 0) {
			final String val = values.get(0);
			if(val != null)
				return val;
			else
				log.e("getHeaderString: null value detected! key=%s", name);
		}
		return defval;
	}

	int getHeaderInt(final HTTPClient client, final String name, final int defval) {
		try {
			// Parse failure of any kind, including a missing header (null passed to parseInt),
			// yields defval rather than an exception.
			return Integer.parseInt(getHeaderString(client, name, null), 10);
		} catch(final Throwable t) {
			return defval;
		}
	}

	boolean loadStreamList(final Env env) {
		final HTTPClient client = env.client;
		env.setSessionState(SessionState.StreamListLoading);
		final String url = String.format("%s/v3/station/stream/aHybrid01/%s.xml",
				app_meta.getURL(51), env.spec.station.id);

		client.setCookiePot(true);
		final Element xml = client.getXML(env.cache_dir, new String[] { url });

		client.extra_header = null;
		// A 4xx is an auth error; codes below 100, 200 and 304 count as success, and any other
		// code is a response error.
		if(client.rCode >= 400 && client.rCode < 500) {
			env.setSessionState(client, SessionState.StreamListAuthError);
		} else if(client.rCode < 100 || client.rCode == 200 || client.rCode == 304) {
			if(xml == null) {
				env.setSessionState(client, SessionState.StreamListNetworkError);
			} else {
				StreamSource.List src_all = StreamSource.parse(xml, log);
				final StreamSource.List src_sel = new StreamSource.List();
				if(src_all != null) {
					for(final StreamSource s : src_all) {
						// Only sources whose area-free flag matches the spec and whose time-free
						// flag matches time-shift mode are kept.
						if((env.spec.areafree_only && !s.areafree) ||
								(!env.spec.areafree_only && s.areafree)) {
							continue;
						}
						if((env.spec.isTimeShift() && !s.timefree) ||
								(!env.spec.isTimeShift() && s.timefree)) {
							continue;
						}
						src_sel.add(s);
					}
				}
				// An empty selection, including a parse that returned null, is reported as a data
				// error.
				if(!src_sel.isEmpty()) {
					env.stream_list = src_sel;
					return true;
				} else {
					env.setSessionState(client, SessionState.StreamListDataError);
				}
			}
		} else {
			env.setSessionState(client, SessionState.StreamListResponseError);
		}
		return false;
	}

	/**
	 * Returns val clamped to the range min..max; min is assumed not to exceed max.
	 */
	static int clipInt(final int min, final int max, final int val) {
		return Math.max(min, Math.min(max, val));
	}

	boolean createPlaylist(final Env env) {
		log.d("createPlaylist called");
		final ObnoTorResult auth_result = env.spec.auth_result;
		final HTTPClient client = env.client;

		// prefs
		final long auth_interval = auth_result.getAuthInterval();

		// local states
		// auth1 result
		long auth_wait_until = 0;
		int key_offset = -1;
		int key_length = -1;
		// auth2 result
		long auth_success = auth_result.getLastSuccess();
		String auth_token = auth_result.getAuthToken();

		// At most five passes; each pass may do session refresh, playlist creation and
		// Auth1/Auth2, and a pass that only authenticates needs another pass to use the token.
		for(int try_count = 0; try_count < 5; ++try_count) {
			if(env.bCancelled.get()) {
				log.d("Cancelled.");
				env.setSessionState(SessionState.Cancelled);
				return false;
			}
			log.d("createPlaylist try %d", try_count);

			final long now = System.currentTimeMillis();
			// AREAFREE ONLY: login session auth
			if(auth_result.isAreaFreeLogin()) {
				if(env.spec.last_ui_login_session == null) {
					env.setSessionState(SessionState.LoginSessionMissingMainError);
					env.stop_reason = PlayStopReason.LoginStateChanged;
					return false;
				}
				if(env.login_session_sub == null ||
						now - env.login_session_sub_update >= 1000 * 60 * 60 * 23) {
					final StringBuilder sb = new StringBuilder();
					if(env.login_session_sub == null) {
						env.setSessionState(SessionState.LoginSessionCreate);
						sb.append("solvolor_session=").append(Uri.encode(env.spec.last_ui_login_session));
						sb.append("&sub=1&new=1");
					} else {
						env.setSessionState(SessionState.LoginSessionUpdate);
						sb.append("solvolor_session=").append(Uri.encode(env.login_session_sub));
						sb.append("&sub=1");
					}
					client.post_content = TextUtil.encodeUTF8(sb.toString());
					client.extra_header = null;
					client.allow_error = true;
					final byte[] data = client.getHTTP(app_meta.getURL(50) + "/v4/api/member/session_refresh");
					// post_content and allow_error are reset right after the request so that later
					// requests on the shared client are plain GETs that treat errors normally.
					client.post_content = null;
					client.allow_error = false;
					final LoginAPIResponse r = LoginAPIResponse.parseLoginResponse(client, data);
					if(r.solvolor_session == null) {
						// A 4xx from session_refresh ends playback; any other failure waits three
						// seconds and retries on the next pass.
						if(r.status >= 400 && r.status < 500) {
							env.setSessionState(SessionState.LoginSessionPermanentError);
							env.stop_reason = PlayStopReason.LoginStateChanged; // login error
							return false;
						} else {
							env.setSessionState(SessionState.LoginSessionTemporaryError);
							env.worker.waitEx(3000);
							continue;
						}
					} else {
						// A session that is not area-free cannot be used for this mode, so it is
						// handled as a login error.
						if(!r.isAreaFree()) {
							env.setSessionState(SessionState.LoginSessionPermanentError);
							env.stop_reason = PlayStopReason.LoginStateChanged; // login error
							return false;
						}
						env.login_session_sub = r.solvolor_session;
						env.login_session_sub_update = System.currentTimeMillis();
					}
				}
			}
			// The cached token from a previous auth is reused only while younger than
			// auth_interval; otherwise the loop falls through to Auth1/Auth2.
			if(auth_token != null && auth_token.length() > 0 && now - auth_success < auth_interval) {
				env.setSessionState(SessionState.PlayListCreate);
				if(env.spec.isTimeShift()) {
					final int len = env.stream_list.size();
					for(int offset = 0; offset < len; ++offset) {
						// Sources are tried round-robin starting at next_stream_index, so a retry
						// begins after the source that was used last; e.g. len 3, index 2 tries 2,
						// 0, 1.
						final StreamSource s = env.stream_list.get((env.next_stream_index + offset) % len);

						client.extra_header = new String[] {
								"X-Solvolor-AuthToken", auth_token, "X-Solvolor-AreaId", env.spec.station.area_id
						};
						log.d("playlist_create_url=%s", s.playlist_create_url);
						// The returned URL is stored back into the source, so later calls see the
						// added parameters and addPlaylistParams skips any that are already
						// present.
						s.playlist_create_url = addPlaylistParams(s, env);
						client.setCookiePot(true);

						final byte[] playlistcreate_data = client.getHTTP(s.playlist_create_url);

						client.extra_header = null;
						if(client.rCode >= 400 && client.rCode < 500) {
							env.setSessionState(client, SessionState.PlaylistAuthError);
							final String reject_code = client.getHeaderString("x-solvolor-reject-code", null);
							if("112".equals(reject_code)) { // unknow APP ID
								env.setSessionState(client, SessionState.PlaylistAuthError);
								env.stop_reason = PlayStopReason.IncorrectAppID; // 再取得はしない
								return false;
							} else if("113".equals(reject_code)) { // area changed
								env.setSessionState(client, SessionState.AreaChanged);
								env.stop_reason = PlayStopReason.AreaChanged;
								return false;
							} else if("121".equals(reject_code)) {
								env.setSessionState(client, SessionState.PlaylistResponseError);
								env.stop_reason = PlayStopReason.TimeShiftTooOld;
								return false;
							} else if("122".equals(reject_code)) {
								env.setSessionState(client, SessionState.PlaylistResponseError);
								env.stop_reason = PlayStopReason.TimeShiftTooYoung;
								return false;
							} else if("123".equals(reject_code)) {
								env.setSessionState(client, SessionState.PlaylistResponseError);
								env.stop_reason = PlayStopReason.TimeShiftTooLarge;
								return false;
							} else if("124".equals(reject_code)) {
								env.setSessionState(client, SessionState.PlaylistResponseError);
								env.stop_reason = PlayStopReason.TimeShiftNotAllowed;
								return false;
							} else if("125".equals(reject_code)) { // buffersizeのエラー？
								env.setSessionState(client, SessionState.PlaylistResponseError);
								env.stop_reason = PlayStopReason.TimeShiftTooBufferNotEnough;
								return false;
							} else if("126".equals(reject_code)) { // unsupported station for time shift
								env.setSessionState(client, SessionState.PlaylistResponseError);
								env.stop_reason = PlayStopReason.TimeShiftUnsupportedStation;
								return false;
							} else if(client.rCode == 400) {
								// パラメータが足りなかった。AuthTokenも含む。
								env.setSessionState(client, SessionState.PlaylistAuthError);
								env.stop_reason = PlayStopReason.TimeShiftBadParameter;
								return false;
							}
						} else if(client.rCode < 100 || client.rCode == 200) {
							if(playlistcreate_data == null) {
								env.setSessionState(client, SessionState.PlaylistNetworkError);
							} else {
								final String txt = TextUtil.decodeUTF8(playlistcreate_data);
								// A playlist-create response is read line by line; the first line
								// left non-empty after stripping a '#' comment is taken as the
								// playlist location.
								for(String l : txt.split("[\\r\\n]+", -1)) {
									l = reComment.matcher(l).replaceFirst("").trim();
									if(l.length() != 0) {
										env.playlist_url = StreamSource.resolveUrl(
												s.playlist_url_path, s.playlist_create_url, l);
										// Time-shift playback does not pin a source and restarts
										// the rotation from the first one.
										env.stream_selected = null;
										env.next_stream_index = 0;
										return true;
									}
								}
								env.setSessionState(client, SessionState.PlaylistDataError);
							}
						} else {
							env.setSessionState(client, SessionState.PlaylistResponseError);
						}
					}
				} else {
					final int len = env.stream_list.size();
					for(int offset = 0; offset < len; ++offset) {
						final StreamSource s = env.stream_list.get((env.next_stream_index + offset) % len);
						client.setCookiePot(true);
						client.extra_header = new String[] {
								"X-Solvolor-AuthToken", auth_token, "X-Solvolor-AreaId", env.spec.station.area_id
						};

						log.d("playlist_create_url=%s", s.playlist_create_url);
						s.playlist_create_url = addPlaylistParams(s, env);
						final byte[] data = client.getHTTP(s.playlist_create_url);
						if(client.rCode >= 400 && client.rCode < 500) {
							env.setSessionState(client, SessionState.PlaylistAuthError);
							final String reject_code = client.getHeaderString("x-solvolor-reject-code", null);
							if("112".equals(reject_code)) { // unknow APP ID
								env.setSessionState(client, SessionState.PlaylistAuthError);
								// 再取得はしない
								env.stop_reason = PlayStopReason.IncorrectAppID;
								return false;
							} else if("113".equals(reject_code)) { // area changed
								env.setSessionState(client, SessionState.AreaChanged);
								env.stop_reason = PlayStopReason.AreaChanged;
								return false;
							}
						} else if(client.rCode < 100 || client.rCode == 200) {
							if(data == null) {
								env.setSessionState(client, SessionState.PlaylistNetworkError);
							} else {
								final String txt = TextUtil.decodeUTF8(data);
								for(String l : txt.split("[\\r\\n]", -1)) {
									l = reComment.matcher(l).replaceFirst("").trim();
									if(l.length() != 0) {
										env.playlist_url = StreamSource.resolveUrl(
												s.playlist_url_path, s.playlist_create_url, l);
										env.stream_selected = s;
										// offset is relative to the starting index, so this stores
										// offset + 1 rather than the absolute list position of s.
										env.next_stream_index = offset + 1;
										return true;
									}
								}
								env.setSessionState(client, SessionState.PlaylistDataError);
							}
						} else {
							env.setSessionState(client, SessionState.PlaylistResponseError);
						}
					}
				}
				// Every stream failed with the current token, so it is dropped and the next pass
				// re-authenticates from Auth1.
				auth_success = 0;
				auth_token = null;
			}

			if(auth_token == null) {
				env.setSessionState(SessionState.Auth1);
				client.extra_header = new String[] {
						"X-Solvolor-App", app_id,
						"X-Solvolor-App-Version", app_version,
						"X-Solvolor-User", auth_result.getInstallID(),
						"X-Solvolor-Device", device_name
				};
				client.allow_error = true;
				final byte[] data = client.getHTTP(app_meta.getURL(102));
				client.extra_header = null;
				client.allow_error = false;
				if(client.rCode >= 400 && client.rCode < 500) {
					env.setSessionState(client, SessionState.Auth1AuthError);
					return false;
				} else if(client.rCode < 100 || client.rCode == 200) {
					if(data == null) {
						env.setSessionState(client, SessionState.Auth1NetworkError);
						return false;
					}
				} else {
					env.setSessionState(client, SessionState.Auth1ResponseError);
					return false;
				}
				final int auth_wait = getHeaderInt(client, "x-solvolor-authwait", 0);
				key_length = getHeaderInt(client, "x-solvolor-keylength", 0);
				key_offset = getHeaderInt(client, "x-solvolor-keyoffset", 0);
				auth_token = getHeaderString(client, "x-solvolor-authtoken", auth_token);
				if(auth_token == null || auth_token.length() == 0 || key_length == 0) {
					// A zero key length is treated as fatal here, but a missing keyoffset header
					// defaults to 0, which is a valid offset.
					env.setSessionState(SessionState.Auth1DataError);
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
					env.worker.waitEx(wait);
			}

			env.setSessionState(SessionState.Auth2);

			final ArrayList<String> auth2_headers = new ArrayList<String>();
			Collections.addAll(auth2_headers,
					"X-Solvolor-App", app_id,
					"X-Solvolor-App-Version", app_version,
					"X-Solvolor-User", auth_result.getInstallID(),
					"X-Solvolor-Device", device_name,
					"X-Solvolor-AuthToken", auth_token);
			// The partial key header is sent only after an Auth1 in this call has set key_offset
			// and key_length; a token reused from auth_result skips it.
			if(key_offset >= 0 && key_length > 0) {
				final byte[] apiPartialKey = app_meta.getAPIPartialKey(key_offset, key_length);
				if(apiPartialKey == null) {
					env.setSessionState(SessionState.KeyError);
					return false;
				}
				auth2_headers.add("X-Solvolor-PartialKey");
				auth2_headers.add(RkBase64.encodeBytes(apiPartialKey));
			}

			final ArrayList<String> appHeader = auth_result.getAppHeader();
			if(appHeader != null) {
				auth2_headers.addAll(appHeader);
			}

			String url_auth2 = app_meta.getURL(103);
			if(env.login_session_sub != null) {
				url_auth2 += "?solvolor_session=" + env.login_session_sub;
			}
			client.extra_header = auth2_headers.toArray(emptyStringArray);
			client.allow_error = true;
			final byte[] data = client.getHTTP(url_auth2);
			client.extra_header = null;
			client.allow_error = false;
			// { log only
			log.e("auth2 rcode=%d,data=%sbytes", client.rCode, data == null ? -1 : data.length);
			// } log only
			if(client.rCode == 401 || client.rCode == 403) {
				env.setSessionState(client, SessionState.Auth2AuthError);
				auth_token = null;
				auth_success = 0;
				// AUTH1からやり直し
				env.worker.waitEx(2000);
			} else if(client.rCode < 100 || client.rCode == 200) {
				if(data == null) {
					env.setSessionState(client, SessionState.Auth2NetworkError);
					// try later
					env.worker.waitEx(2000);
				} else {
					try {
						final String txt = TextUtil.decodeUTF8(data);
						final String localArea = auth_result.getLocalArea().id;
						// The response must list the local area id followed by a comma; anything
						// else is treated as an area change.
						final boolean auth2_ok = txt.contains(localArea + ",");// 後にカンマ
						if(!auth2_ok) {
							// areachanged
							log.e("AUTH2: AREA CHANGED!!");
							env.setSessionState(SessionState.AreaChanged);
							env.stop_reason = PlayStopReason.AreaChanged; // area changed
							return false;
						}
					} catch(final Throwable t) {
						// A decode failure only sets the state; the token is still stored below.
						env.setSessionState(SessionState.Auth2DataError);
					}

					auth_token = getHeaderString(client, "x-solvolor-authtoken", auth_token);
					if(auth_token == null) {
						log.e("AUTH2: auth_token set to null!!");
					}
					auth_success = System.currentTimeMillis();

					auth_result.setToken2(auth_token, auth_success);
				}
			} else {
				env.setSessionState(client, SessionState.Auth2ResponseError);
				auth_token = null;
				auth_success = 0;
				// AUTH1からやり直し
				env.worker.waitEx(2000);
			}
		}
		return false;
	}

	private String addPlaylistParams(final StreamSource s, final Env env) {
		String url = s.playlist_create_url;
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
			url += "station_id=" + env.spec.station.id + "&";
		}
		if(uri.getQueryParameter("type") == null) {
			// "b" when the station is listed for the local area, otherwise "c".
			url += "type=" + (checkIncludedArea(env.spec, env.spec.station.id) ? "b" : "c") + "&";
		}
		if(uri.getQueryParameter("lsid") == null) {
			url += "lsid=" + app_meta.getInstallID() + "&";
		}
		if(uri.getQueryParameter("l") == null) {
			// 5-300
			url += "l=" + clipInt(5, 300, env.spec.buffer_duration + 10) + "&";
		}
		if(env.spec.isTimeShift()) {
			// A retry seek time later than the program start moves both start_at and ft forward.
			final long start_time = Math.max(env.retry_seek_time, env.spec.program_start);
			if(uri.getQueryParameter("start_at") == null) {
				url += "start_at=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(start_time)) + "&";
			}
			if(uri.getQueryParameter("end_at") == null) {
				url += "end_at=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(env.spec.program_end)) + "&";
			}
			if(uri.getQueryParameter("seek") == null) {
				final long seek_time = Math.max(env.retry_seek_time, env.spec.seek_time);
				// seek is sent only when it differs from the chosen start time.
				if(start_time != seek_time) {
					url += "seek=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(seek_time)) + "&";
				}
			}
			if(uri.getQueryParameter("ft") == null) {
				url += "ft=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(start_time)) + "&";
			}
			if(uri.getQueryParameter("to") == null) {
				url += "to=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date(env.spec.program_end)) + "&";
			}
			if(uri.getQueryParameter("endless") == null) {
				url += "endless=1&";
			}
		}
		return url.endsWith("&") ? url.substring(0, url.length() - 1) : url;
	}

	private boolean checkIncludedArea(final SolvolorPlaySpec spec, final String station_id) {
		// False when no station list exists for the local area, as well as when the station is not
		// in it.
		final SolvolorStation.List stations_area = spec.auth_result.getStationList(spec.auth_result.getLocalArea().id);
		if(stations_area != null) {
			if(stations_area.findStation(station_id) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static abstract class Env {
		public SolvolorPlaySpec spec;
		public HTTPClient client;
		public WorkerBase worker;
		public File cache_dir;
		public AtomicBoolean bCancelled;

		public StreamSource.List stream_list;
		public StreamSource stream_selected;
		public int next_stream_index;
		/**
		 * volatile because it may be written from another thread while a playlist URL is being
		 * built.
		 */
		public volatile long retry_seek_time;

		public PlayStopReason stop_reason = PlayStopReason.NoError;
		public String playlist_url;
		public String login_session_sub;
		public long login_session_sub_update;

		public abstract void setSessionState(HTTPClient client, SessionState state);

		public abstract void setSessionState(SessionState state);
	}

	static final Pattern reComment = Pattern.compile("#.*", Pattern.DOTALL);
	static final String[] emptyStringArray = new String[] {};
}
