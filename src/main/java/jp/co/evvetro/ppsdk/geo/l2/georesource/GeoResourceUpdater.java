/*
 * Synchronizes the local geo database with remote index files, then downloads geo data for the
 * current mesh codes. When the configured resource update time differs from the one last
 * completed, it walks paged index listings and paged geo DB path lists side by side as a sorted
 * merge, inserting new paths, flagging changed ones and deleting vanished ones. It then fetches
 * every stored path for the manager's last mesh codes and registers each downloaded object through
 * a shared callback. Failure and change flags gathered across both stages decide the return value,
 * whether completion callbacks run, and the manager's meshInitialized flag.
 */
package jp.co.evvetro.ppsdk.geo.l2.georesource;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;

import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

/**
 * ジオリソース更新
 */
public final class GeoResourceUpdater {

    /**
     * ジオリソース更新
     * @param sdkContext SDKコンテキスト
     * @param geoContext GEOコンテキスト
     * @param isExecCallback コールバック判定フラグ
     */
    public static boolean updateGeoResource(PP3CSDKContextIF sdkContext, PP3GGeoContextIF geoContext, boolean isExecCallback) {
        // The whole update holds the manager's shared update lock, so concurrent calls through
        // this method run one after another.
        synchronized (GeoResourceManager.updateLock) {
            try {
                // デバッグログ生成
                sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新処理 開始", null);

                // BooleanRef lets the lambda below set flags that this method reads after the
                // download stage.
                BooleanRef isFailFlag = new BooleanRef();  // 更新失敗フラグ
                // Page size for reading stored paths from the geo DB during the merge.
                int updCheckGeoDBMax = 1000;                // ジオDB更新チェック最大数

                // アップデートチェック
                ArrayList<PP3CS3IndexDataEntity> s3ObjList = new ArrayList<>();
                String s3Key = "";
                ArrayList<PP3GGeoS3FilePathDBEntity> geoS3FilePathList = new ArrayList<>();

                String ppId = "android/" + sdkContext.getApplicationContext().getPackageName();

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] bytes = md.digest(ppId.getBytes(Charsets.UTF_8));
                // The package-based id is hashed with SHA-256 and written as lowercase two-digit
                // hex per byte, giving a 64-character path segment. A limit of -1 means the joined
                // text is never truncated.
                String hash = ArraysKt.joinToString(bytes, "", "", "", -1, "...", v -> String.format("%02x", (byte) v));
                String path = "ppsdk3-s3/" + hash + "/geo/list/";

                BooleanRef geoResourceUpdateFlg = new BooleanRef();  // ジオDB更新対象フラグ

                // Invoked by getMultiObj for fetched objects. A null geo path or a failed
                // registration marks the whole update as failed, while a successful registration
                // marks the DB as changed so completion callbacks may run.
                Function2<PP3CS3Obj, String, Unit> callback = (PP3CS3Obj s3Obj, String geoS3FilePath) -> {
                    Unit result;
                    Intrinsics.checkNotNullParameter(s3Obj, "s3Obj");
                    if (geoS3FilePath != null) {
                        // URLからクエリ文字列を除去
                        String baseUrl = s3Obj.getUrl();
                        int queryIdx = StringsKt.indexOf(baseUrl, "?", 0, false);
                        if(queryIdx != -1) {
                            // Only the part before the first question mark is stored, so a URL
                            // ending in list/a.json?t=5&uuid=x is registered as ending in
                            // list/a.json and the fetch query never reaches the DB.
                            baseUrl = StringsKt.substring(baseUrl, RangesKt.until(0, queryIdx));
                        }
                        // ジオリストを更新
                        if (geoContext.getGeoDBAccessor().registerGeoDBData(geoS3FilePath, baseUrl, s3Obj.getS3FileLastModified())) {
                            geoResourceUpdateFlg.element = true;  // ジオDB更新対象フラグをtrue
                            result = Unit.INSTANCE;
                        } else {
                            isFailFlag.element = true;
                            result = Unit.INSTANCE;
                        }
                    } else {
                        isFailFlag.element = true;
                        result = Unit.INSTANCE;
                    }
                    return result;
                };

                // 前回更新時刻取得
                long deviceGeoResourceLastTime = sdkContext.getSharePreferenceAccessor().getLong("geo_update_last_time", 0L);
                // 端末内のアップデートデータチェック リソース内容を修正した場合更新されるタイムスタンプ
                long updateTimestamp = sdkContext.getAppSettingAccessor().getGeoResourceUpdateTime();

                boolean isSameTimestamp1 = false;
                // When the configured update time already equals the time saved after the last
                // complete merge, the merge is skipped and only the download stage runs.
                isSameTimestamp1 = sdkContext.getAppSettingAccessor().getGeoResourceUpdateTime() == deviceGeoResourceLastTime;
                // 外部アクセス用の共通引数を作成
                String commonQueryParam = "?t=" + updateTimestamp + "&uuid=" + sdkContext.getUserDataAccessor().getUuid();
                // アップデートチェック ※前回からの差分アップデート
                if (!isSameTimestamp1) {
                    // デバイス内の最終更新時刻と設定ファイルが異なる場合はアップデート処理へ

                    // ファイル一覧全件取得が未終了
                    boolean checkGeoDBUpd = true;
                    // S3 index.jsonページング取得時のページ数
                    int idxPgKey = 0;
                    // index.jsonリストのページ取得有無
                    boolean idxUnSearchDataPg = true;
                    // ジオインデックス一覧の取得が未完了
                    boolean geoUnSearchDataPg = true;
                    String geoDBCheckIndex = null;

                    // Each pass looks at the head of the current index page and the head of the
                    // current DB page, handles the smaller path and removes it. Both sources must
                    // return paths in the same ascending order as String.compareTo for the
                    // comparison to pair them correctly.
                    while (checkGeoDBUpd) {
                        // A new index page is requested only after the previous one is consumed
                        // and the last listing reported truncation. A null listing ends the merge
                        // as a failure.
                        if (s3ObjList.size() == 0 && idxUnSearchDataPg) {
                            // S3のindex一覧未取得の場合S3を参照
                            idxPgKey = idxPgKey + 1;
                            // Index pages are named index1.json.gz, index2.json.gz and so on, each
                            // followed by the shared query of t (the configured update time) and
                            // uuid.
                            String indexFileName = "index" + idxPgKey + ".json.gz";
                            // ファイル名に外部アクセス用の共通引数も付与
                            indexFileName = indexFileName + commonQueryParam;
                            // ファイル名をもとに一覧ファイルを取得
                            PP3CS3ObjIndex s3ObjIndex = sdkContext.getS3ResourceAccessor().listObjects(path + indexFileName);
                            if (s3ObjIndex == null) {
                                isFailFlag.element = true;
                                break;
                            } else {
                                // ディレクトリ内ファイル全件取得未完了のため全件取得まで処理を続ける
                                if (!s3ObjIndex.isTruncated()) {
                                    // Once a listing is not truncated, no further index page is
                                    // requested, and an empty index list then means the remote
                                    // side is exhausted.
                                    idxUnSearchDataPg = false;
                                }
                                s3Key = s3ObjIndex.getPrefix();
                                // Entry keys are joined with this prefix to form full paths
                                // comparable to those stored in the DB.
                                s3ObjList = s3ObjIndex.getFiles();
                            }
                        }
                        if (geoS3FilePathList.size() == 0 && geoUnSearchDataPg) {
                            // ジオ側のs3FilePath一覧未取得の場合geoDBを参照
                            PP3GGeoDBAccessorIF geoDbAccessorIf = geoContext.getGeoDBAccessor();
                            // DB paths are read in pages of 1000, continuing after the last path
                            // of the previous page. A null cursor means the first page, and an
                            // empty page ends DB paging.
                            geoS3FilePathList = geoDbAccessorIf.getGeoS3FilePathDataList(geoDBCheckIndex, updCheckGeoDBMax);
                            if (geoS3FilePathList == null) {
                                isFailFlag.element = true;
                                break;
                            } else if (geoS3FilePathList.size() > 0) {
                                geoDBCheckIndex = geoS3FilePathList.get(geoS3FilePathList.size()-1).getGeoS3FilePath();
                            } else {
                                // ジオDB側の一覧取得完了
                                geoUnSearchDataPg = false;
                            }
                        }
                        String s3FilePath = null;
                        if (s3ObjList.size() > 0) {
                            s3FilePath = s3Key + s3ObjList.get(0).getS3Key();
                        }
                        String geoS3FilePath = null;
                        if (geoS3FilePathList.size() > 0) {
                            geoS3FilePath = geoS3FilePathList.get(0).getGeoS3FilePath();
                        }
                        // Entries whose full path ends in a slash are folders and are dropped
                        // without any DB change.
                        if (s3FilePath != null && StringsKt.endsWith(s3FilePath, "/", false)) {
                            // S3側リソースがフォルダ名の場合無視
                            s3ObjList.remove(0);
                        } else if (s3FilePath == null && geoS3FilePath == null) {
                            // 捜査終了
                            checkGeoDBUpd = false;
                        } else {
                            // A stored time ending in Z is read as ISO 8601 with milliseconds in
                            // UTC and rewritten in the in-memory entry as epoch-millisecond text,
                            // so 1970-01-01T00:00:01.000Z becomes 1000. An unparsable value
                            // becomes an empty string, which differs from any non-empty index
                            // value.
                            if (geoS3FilePath != null && StringsKt.endsWith(geoS3FilePathList.get(0).getLastUpdateTime(), "Z", false)) {
                                // ISO8601形式の最終更新日時をミリ秒の文字列に変換
                                PP3GGeoS3FilePathDBEntity geoS3FilePathDBEntity = geoS3FilePathList.get(0);
                                String lastUpdateTime = geoS3FilePathList.get(0).getLastUpdateTime();
                                String lastUpdateMillis;
                                try {
                                    DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = isoFormat.parse(lastUpdateTime);
                                    lastUpdateMillis = date != null ? String.valueOf(date.getTime()) : null;
                                } catch (Exception e) {
                                    lastUpdateMillis = null;
                                }
                                if (lastUpdateMillis == null) {
                                    lastUpdateMillis = "";
                                }
                                geoS3FilePathDBEntity.setLastUpdateTime(lastUpdateMillis);
                            }
                            // This branch covers a DB head that does not sort after the index
                            // head. The else branch handles index paths that sort before the DB
                            // head, or that remain after the DB list is exhausted.
                            if(geoS3FilePath != null && (s3FilePath == null || s3FilePath.compareTo(geoS3FilePath) >= 0)) {
                                if(s3FilePath != null && s3FilePath.compareTo(geoS3FilePath) <= 0){
                                    // For equal paths, matching modification values drop both
                                    // heads unchanged. Otherwise the entry is re-registered with
                                    // the index time and updateFlag set, and a failed write aborts
                                    // the merge.
                                    if (Intrinsics.areEqual(s3FilePath, geoS3FilePath)) {
                                        // ファイルのpathが一致
                                        if (Intrinsics.areEqual( s3ObjList.get(0).getFileLastModified(), geoS3FilePathList.get(0).getLastUpdateTime())) {
                                            // IndexリストとGEODB内の最終更新日が一致する場合無視
                                            s3ObjList.remove(0);
                                            geoS3FilePathList.remove(0);
                                        } else {
                                            // ファイルのタイムスタンプが古い場合更新
                                            PP3GGeoS3FilePathDBEntity geoS3FilePathDBEntity = new PP3GGeoS3FilePathDBEntity();
                                            geoS3FilePathDBEntity.setGeoS3FilePath(s3Key + s3ObjList.get(0).getS3Key());
                                            geoS3FilePathDBEntity.setLastUpdateTime(s3ObjList.get(0).getFileLastModified());
                                            geoS3FilePathDBEntity.setUpdateFlag(true);
                                            if (geoContext.getGeoDBAccessor().registerOrUpdateGeoS3FilePath(geoS3FilePathDBEntity)) {
                                                s3ObjList.remove(0);
                                                geoS3FilePathList.remove(0);
                                            } else {
                                                isFailFlag.element = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // S3にファイルが存在しないため削除
                                    if (geoContext.getGeoDBAccessor().deleteGeoDBDataByGeoS3FilePath(geoS3FilePath)) {
                                        // 削除に成功した場合
                                        geoResourceUpdateFlg.element = true;
                                        geoS3FilePathList.remove(0);
                                    } else {
                                        isFailFlag.element = true;
                                        break;
                                    }
                                }
                            } else {
                                // 該当するパスのリソースが存在しないため新規登録
                                PP3GGeoS3FilePathDBEntity geoS3FilePathDBEntity = new PP3GGeoS3FilePathDBEntity();
                                // Example: an index head of a/1 with a DB head of a/2 inserts a/1
                                // with updateFlag set. The next pass then compares a/2 with a/2,
                                // since only the index head is removed here.
                                geoS3FilePathDBEntity.setGeoS3FilePath(s3Key + s3ObjList.get(0).getS3Key());
                                geoS3FilePathDBEntity.setLastUpdateTime(s3ObjList.get(0).getFileLastModified());
                                geoS3FilePathDBEntity.setUpdateFlag(true);
                                if (geoContext.getGeoDBAccessor().registerOrUpdateGeoS3FilePath(geoS3FilePathDBEntity)) {
                                    // 登録に成功した場合INSERTしたデータを除外
                                    s3ObjList.remove(0);
                                } else {
                                    isFailFlag.element = true;
                                    break;
                                }
                            }
                        }
                    }

                    // The completed time is saved only when the merge ended without failure, so
                    // any failure makes the next call run the merge again.
                    if (!isFailFlag.element) {
                        // アップデート処理正常完了
                        Long updateTimeMillis  = sdkContext.getAppSettingAccessor().getGeoResourceUpdateTime();
                        sdkContext.getSharePreferenceAccessor().putLong("geo_update_last_time" , sdkContext.getAppSettingAccessor().getGeoResourceUpdateTime());
                    }
                }

                // ジオリソース取得
                ArrayList<String> selectMeshList = GeoResourceManager.lastMeshCodes;
                // Without mesh codes the method returns false before downloading, leaving
                // meshInitialized and the completion callbacks untouched, although a successful
                // merge time has already been saved.
                if (selectMeshList == null) {
                    // 対象メッシュ未確定
                    String str = "ジオ対象メッシュ未確定により中断";
                    sdkContext.getDebugLogGenerator().generateDebugLog("debug", str, null);
                    return false;
                }

                // Paths are selected by mesh codes with the flag argument true. A null result
                // counts as failure and skips downloading.
                ArrayList<PP3GGeoS3FilePathDBEntity> geoS3FilePathList2 = geoContext.getGeoDBAccessor().getS3FilePathListByMeshList(selectMeshList, true);
                if (geoS3FilePathList2 == null) {
                    isFailFlag.element = true;
                } else {
                    ArrayList<PP3CS3Obj> fetchObjList = new ArrayList<>();
                    if (geoS3FilePathList2.size() > 0) {
                        Iterator<PP3GGeoS3FilePathDBEntity> it = geoS3FilePathList2.iterator();
                        while (it.hasNext()) {
                            PP3GGeoS3FilePathDBEntity geoS3FilePath = it.next();
                            Intrinsics.checkNotNullExpressionValue(geoS3FilePath, "next(...)");
                            // Each fetch request carries the path with the shared query appended,
                            // plus the stored modification time, and the callback strips the query
                            // again.
                            fetchObjList.add(new PP3CS3Obj(geoS3FilePath.getGeoS3FilePath() + commonQueryParam, geoS3FilePath.getLastUpdateTime()));
                        }
                    }
                    sdkContext.getS3ResourceAccessor().getMultiObj(fetchObjList, callback);
                }
                boolean isRetry = false;
                // Completion callbacks run only when nothing failed, the caller asked for them,
                // and at least one DB entry was registered or deleted in either stage.
                if (isFailFlag.element) {
                    isRetry = true;
                } else if(isExecCallback && geoResourceUpdateFlg.element) {
                    // 完了コールバック実行
                    HashMap<String, Function0<Unit>> completeCallbacks = GeoResourceManager.completeCallbacks;
                    for (Map.Entry<String, Function0<Unit>> entry : completeCallbacks.entrySet()) {
                        String key = entry.getKey();
                        Function0<Unit> cb = entry.getValue();
                        cb.invoke();
                    }
                }
                // meshInitialized is set true when this run failed and false when it succeeded.
                GeoResourceManager.meshInitialized = isRetry;
                // デバッグログ生成
                sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新処理 終了 [失敗フラグ:" + isFailFlag.element + "]", null);
                // The result is true only when neither stage set the failure flag.
                return !isFailFlag.element;
            } catch (Throwable tmp) {
                // 検査例外も含めそのまま再送出
                throw sneakyThrow(tmp);
            }
        }
    }

    /**
     * Rethrows any Throwable unchanged, including checked ones such as a missing digest algorithm,
     * by casting to an inferred unchecked type. Declaring a RuntimeException return lets callers
     * write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
