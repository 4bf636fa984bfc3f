/*
 * Moves data left by an older SDK into the new SDK's storage, then deletes the old copies.
 * migrateLegacyData does the work. It reads old SharedPreferences files, a UUID file in external
 * storage and two old location databases. It writes IDs and flags into the new preference files
 * and saves segments to a serialized file. Location rows are parsed into PP3CLocationDBEntity
 * objects, and their WiFi scans are collected in a shared map. Call getLocationEntities and
 * buildWifiBatches only after migrateLegacyData, because both read state that it fills.
 */
package jp.co.evvetro.ppsdk.core.manager

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.ObjectOutputStream

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.logdb.LoadLocationDataTask
import jp.co.evvetro.ppsdk.core.logdb.LoadTnLocationTask
import jp.co.evvetro.ppsdk.core.logdb.LogDbContext

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import org.json.JSONArray
import org.json.JSONObject

/**
 * SDK 2→3 レガシーデータ移行。
 *
 * [LegacyDataMigrator] のインスタンスを生成後、
 * [migrateLegacyData] を呼び出してマイグレーション作業を行う。
 *
 * マイグレーション対象
 *
 * - 物理削除: 移行を行わないデータ
 * - データ移行: 移行を行うデータ
 *
 * @property context アプリケーション コンテキスト
 */
class LegacyDataMigrator(private val context: Context) {
    // ━━━ ━━━━━━━━━━━━━━━━━━━━━━━━ ━━━
    // ここから物理削除データ項目
    // ━━━ ━━━━━━━━━━━━━━━━━━━━━━━━ ━━━

    private val ver = "jp.evvetro.ppsdkversion" // SDKバージョン

    // 全物理削除
    companion object {
        /**
         * File names deleted straight from the shared_prefs directory at the end of a migration.
         * They carry the .xml suffix because deleteFileInDir removes the files on disk rather than
         * going through the preferences API.
         */
        private val legacyFileNames = listOf(
            "logger_debug.xml",
            "pp_app_config.xml",
            "pp_batch_pref.xml",
            "pp_common_data.xml", // SDKバージョン
            "pp_geo_data.xml",
            "pp_logs_data.xml",
            "pp_permission_data.xml", // SDK起動
            "pp_schedule.xml",
            "pp_settings_data.xml",
            "pp_user_segments.xml", // ユーザーセグメント
            "tccm.cfg.xml",
            "tccm_logs.cfg.xml",
        )
    }

    // ━━━ ━━━━━━━━━━━━━━━━━━━━━━━━ ━━━
    // ここからUDDBデータ移行項目
    // ━━━ ━━━━━━━━━━━━━━━━━━━━━━━━ ━━━

    // pp3c_user_data.xml
    private val loggerUuid = "uuid" // UUID
    private val loggerCustomId = "PP_CUSTOM_ID" // LOG LINK ID
    /**
     * Both keys are read from pp_settings_data and copied into the new user-data file as
     * log_link_id and push_member_id. The old keys are removed even when they hold no value.
     */
    private val loggerAppValue = "PP_APP_VALUE" // ProPush GroupID

    // pp3c_sharepreference.xml
    private val isNoticeStart = "isNoticeStart" // プッシュ
    private val isGeoStart = "isGeoStart" // ジオ
    private val isBeaconStart = "isBeaconStart" // ビーコン
    private val isWifiStart = "isWifiStart" // WiFi
    /**
     * Keys written in pp3c_sharepreference. The isSdkStart value is also checked at the end of
     * every migrateLegacyData call to decide whether to set isSdkAuth.
     */
    private val isSdkStart = "isSdkStart" // SDK

    // セグメント
    private val fileNamePreSegments = "pp_user_segments"

    // SDK銅ファイルから移行する位置情報データリスト
    private var locationEntities = ArrayList<PP3CLocationDBEntity>()

    /**
     * 2.x系より移行する位置情報データリストの取得
     *
     * @return  SDK銅ファイルから移行する位置情報データリスト
     */
    fun getLocationEntities(): ArrayList<PP3CLocationDBEntity> {
        // Returns the live list, not a copy. It stays empty until a migration finds a legacy
        // version, which replaces it with the newly built list.
        return locationEntities
    }

    /** 移行するWiFiデータ（キー: bssid_time） */
    private val wifis = HashMap<String, JSONObject>()

    /**
     * 古い位置データ情報を抽出
     * @param location JSONObject型 古い位置情報データ
     * @return DB保存用に変換したbean
     */
    private fun getPP3CLocationEntity(location: JSONObject): PP3CLocationDBEntity {
        // Builds one entity from an old JSON location. Missing numeric keys default to 0. Latitude
        // and longitude are rounded to 7 decimals, e.g. 35.123456789 × 10⁷ = 351234567.89, which
        // rounds to 351234568 and gives 35.1234568.
        val item = PP3CLocationDBEntity()
        item.apply {
            // 緯度経度を小数第7位までに丸める
            setLat((location.optDouble("lat", 0.0) * 10000000).roundToLong() / 10000000.0)
            setLon((location.optDouble("lon", 0.0) * 10000000).roundToLong() / 10000000.0)
            // Accuracy, speed and course are rounded to 2 decimals as Float. Altitude is rounded
            // to 2 decimals as Double.
            setHorAc(((location.optDouble("hor_ac", 0.0).toFloat() * 100.0f).roundToInt() / 100.0f))
            setSpd((location.optDouble("spd", 0.0).toFloat() * 100.0f).roundToInt() / 100.0f)
            setAlt((location.optDouble("alt", 0.0) * 100.0).roundToLong() / 100.0)
            setCourse((location.optDouble("course", 0.0).toFloat() * 100.0f).roundToInt() / 100.0f)
            // Old times are in seconds, so 1500 becomes 1500000 ms.
            setLocationTime(location.optLong("time", 0) * 1000) // s -> ms変換
            // sourceはlocation扱い
            setSource("location")
            // connected_wifi is optional. When it is absent, the WiFi fields on the entity are
            // left unset. When present, missing keys come back as "" or 0 from org.json's opt
            // methods.
            val connectedWifiObj = location.optJSONObject("connected_wifi")
            if (connectedWifiObj != null) {
                // 4款だけセット
                setBssid(connectedWifiObj.optString("bssid"))
                setSsid(connectedWifiObj.optString("ssid"))
                setLevel(connectedWifiObj.optInt("level"))
                // The WiFi time is copied as-is, without the seconds-to-milliseconds step used for
                // the location time.
                setWifiTime(connectedWifiObj.optLong("time"))
                // SQLite用追加2項目
                setFrequency(connectedWifiObj.optInt("frequency"))
                setSupplicantState(connectedWifiObj.optString("supplicant_state"))
            }
            // Scan entries are not attached to the entity. They go into the shared wifis map,
            // which buildWifiBatches later reads.
            val wifiObject = location.optJSONArray("wifi")
            wifiObject?.also {
                for (i in 0 until it.length()) {
                    val wifiItem = wifiObject.getJSONObject(i)
                    // ★重複しないキー：bssid+"_"+time
                    val key = wifiItem.optString("bssid") + "_" + wifiItem.optLong("time")
                    wifis.containsKey(key).takeIf { it == false }?.also {
                        wifis[key] = wifiItem // 保存用
                    }
                }
            }
        }
        return item
    }

    /** 物理削除（ディレクトリ） */
    @Synchronized
    private fun deleteRecursively(targetDataStr: String) {
        // An empty path or a missing target does nothing. A directory is removed together with its
        // contents.
        if (targetDataStr.isEmpty()) return
        val file = File(targetDataStr)
        if (!file.exists()) return
        file.deleteRecursively() // 対象ファイルがディレクトリの場合はディレクトリ内のファイルも削除
    }

    /**
     * Get [SharedPreferences] by [name]
     * @param name テキストファイル名
     * @return [SharedPreferences]
     */
    private fun getPrefs(name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /** ファイル削除（指定ファイル） */
    @Synchronized
    private fun deleteFileInDir(fileName: String, dirPath: String): Boolean {
        if (fileName.isEmpty() || dirPath.isEmpty()) return false
        // The path is built by plain concatenation, so dirPath must end with "/". Returns false
        // when an argument is empty or the file does not exist.
        val file = File("$dirPath$fileName")
        return if (file.exists()) {
            file.delete()
        } else {
            false
        }
    }

    /** 外部ストレージのレガシーデータを物理削除 */
    private fun exportToExternalStorage() {
        // 外部ストレージのアクセス権限を確認
        val isPermissionWES = PackageManager.PERMISSION_GRANTED ==
                context.packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.packageName)
        val isPermissionRES = PackageManager.PERMISSION_GRANTED ==
                context.packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.packageName)
        // Both the read and the write permission must be granted, or nothing is deleted.
        if (isPermissionWES && isPermissionRES) {
            // ストレージがエミュレートされているかの確認
            val dataPath = // ストレージのパスを取得
                if (Environment.isExternalStorageEmulated()) "${Environment.getExternalStorageDirectory().path}/EvveTro/" else null
            // Null when external storage is not emulated, so nothing is deleted in that case.
            if (dataPath.isNullOrEmpty()) return
            val fileName = "${context.packageName}_ppsdk.txt"
            // This is the same file that migrateLegacyData reads the old UUID from.
            deleteFileInDir(fileName, dataPath)
        }
    }

    /**
     * バッチデータを取得
     *
     * @return 10個毎に分割されたwifiデータ
     */
    fun buildWifiBatches(): ArrayList<JSONArray> {
        // Splits the collected WiFi entries into arrays of at most 10. For example, 23 entries
        // give arrays of 10, 10 and 3, and an empty map gives an empty list. The order follows
        // HashMap iteration, not insertion order.
        var arrLogWiFi = JSONArray()
        val arrLogWiFiList = ArrayList<JSONArray>()
        wifis.forEach { entry ->
            // 単一電文にwifi配列を格納
            arrLogWiFi.put(entry.value)
            // WiFiを10個ずつに分割
            if (10 == arrLogWiFi.length()) {
                arrLogWiFiList.add(arrLogWiFi)
                arrLogWiFi = JSONArray()
            }
        }
        // Adds the partly filled last array. It is skipped when the count is an exact multiple of
        // 10, so no empty array is ever returned.
        if (arrLogWiFi.length() > 0) {
            arrLogWiFiList.add(arrLogWiFi)
        }
        return arrLogWiFiList
    }

    /**
     * ファイルから文字列を読み込む
     *
     * @param fileDir ファイルの受け取り先ディレクトリ
     * @param fileName ファイル名
     *
     * @return ファイルに入った文字列
     */
    @Synchronized
    private fun readLegacyLines(fileDir: String, fileName: String): ArrayList<String>? {
        // Returns null when an argument is empty, the path is missing or not a regular file, or
        // reading throws an Exception. Otherwise it returns each line without its terminator.
        if (fileName.isEmpty() || fileDir.isEmpty()) return null
        val file = File("$fileDir$fileName")
        if (!file.exists() || !file.isFile) return null
        var fis: FileInputStream? = null
        return try {
            fis = FileInputStream(file)
            val list = ArrayList<String>()
            val reader = fis.bufferedReader()
            for (line in reader.lineSequence()) list.add(line) // 拡張関数にて読み込み
            reader.close()
            fis.close()
            list
        } catch (e: Exception) {
            "readFile: ${e.message}"
            try { fis?.close() } catch (e2: Exception) { "readFile Stream close: ${e2.message}" }
            null
        } catch (e: Throwable) {
            // Non-Exception throwables close the stream and are rethrown instead of being turned
            // into null.
            try { fis?.close() } catch (e2: Exception) { "readFile Stream close: ${e2.message}" }
            throw e
        }
    }

    /** SDK2系からアップグレードする際に一部データを移行する */
    @Throws(FileNotFoundException::class)
    fun migrateLegacyData() {
        // All migration steps depend on the version key in pp_common_data. Without it, only the
        // version save and the auth-flag update at the end run, and those run on every call.
        val oldUserDataPrefs = getPrefs("pp_common_data")
        val oldOldVer = oldUserDataPrefs.getString(ver, null)
        // ━━━ バージョンの確認 ━━━
        if (oldOldVer != null) {
            // ━━━ 物理削除データ処理 ━━━
            // 古い共通データの削除
            getPrefs("pp_common_data").edit().remove(ver).commit()

            // ━━━ UDDB データ移行 ━━━
            // 端末ごとの一意のIDを計算
            val pref = getPrefs("tccm.cfg")
            // UUID stored by the old SDK in tccm.cfg. The next step decodes it.
            val savedUuid = pref.getString(loggerUuid, null)
            var oldUuid: String? = null

            // 暗号化(byte)にマイナス7した値の16進数格納
            val facilityUuid: String? = if (null == savedUuid) null else try {
                // Subtracts 7 from the first hex digit and keeps the low 4 bits. For example, "a…"
                // gives 10−7=3, so "3…", and "2…" gives −5 & 0xF = 11, so "b…". An empty string or
                // a non-hex first character gives null.
                Integer.toHexString(Integer.parseInt(savedUuid.substring(0, 1), 16) - 7 and 0xF) +
                        savedUuid.substring(1)
            } catch (e: java.lang.NumberFormatException) {
                e.toString()
                null
            } catch (e: java.lang.IndexOutOfBoundsException) {
                e.toString()
                null
            }

            // 外部ストレージのアクセス権限を確認
            val isPermissionWES = PackageManager.PERMISSION_GRANTED ==
                    context.packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.packageName)
            val isPermissionRES = PackageManager.PERMISSION_GRANTED ==
                    context.packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.packageName)
            // The external UUID file is read only when both storage permissions are granted and
            // storage is emulated. Otherwise oldUuid stays null.
            if (isPermissionWES && isPermissionRES) {
                // ストレージがエミュレートされているかの確認
                val dataPath = // ストレージのパスを取得
                    if (Environment.isExternalStorageEmulated()) "${Environment.getExternalStorageDirectory().path}/EvveTro/" else null
                if (!dataPath.isNullOrEmpty()) {
                    val fileName = "${context.packageName}_ppsdk.txt"
                    val locUuid = readLegacyLines(dataPath, fileName)
                    // Only the first line of the file is used. A missing file, an empty file or an
                    // empty first line leaves oldUuid null.
                    if (!locUuid.isNullOrEmpty() && locUuid[0].isNotEmpty()) {
                        oldUuid = locUuid[0] // 古いUUID情報の格納
                    } else {
                        oldUuid = null
                        locUuid.toString()
                    }
                }
            }

            // 施設端末IDの取得
            if (null != facilityUuid) {
                // 取得した施設端末IDをUDDBへ格納
                val userDataPref =
                    getPrefs("jp.evvetro.ppsdk3.pp3c_user_data")
                // When both UUIDs exist, the decoded tccm.cfg value becomes uuid. The external
                // value is kept as old_uuid only when it differs.
                userDataPref.edit().putString("uuid", facilityUuid).apply()
                // ★UUIDが両方存在する場合、tccm.cfgの方を採用★
                // 外部ストレージに古いIDが取得された場合
                if (null != oldUuid && facilityUuid != oldUuid) {
                    // UDDBに古いUUID情報の格納
                    userDataPref.edit().putString("old_uuid", oldUuid).apply()
                }
                // 取得済UUID物理削除と外部ストレージに保存されているIDを物理削除
                pref.edit().remove(loggerUuid).commit()
                // Removing the key and the external file means a later run cannot find either UUID
                // again.
                exportToExternalStorage()
            } else {
                // 外部ストレージからIDが取得された場合、UDDBへ保存
                if (null != oldUuid) {
                    // Used only when tccm.cfg had no UUID that could be decoded.
                    getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("uuid", oldUuid).apply()
                    // 取得済UUIDを外部ストレージから物理削除
                    exportToExternalStorage()
                }
            }

            // 旧セグメント
            val oldLivePrefs = getPrefs(fileNamePreSegments)
            // Each segment entry is cast to String, copied into a HashMap, and then written with
            // Java serialization to files/ppsdk3/userdata_segment.data.
            val oldSegmentList = HashMap<String, String>()
            val oldAllMap = oldLivePrefs.all
            oldAllMap.forEach {
                oldSegmentList[it.key] = it.value as String
            }

            oldSegmentList.toString()

            // 格納先の作成
            val dataDir = File("${context.filesDir}/ppsdk3/")
            val filePath = File(dataDir, "userdata_segment.data")
            // ディレクトリ作成
            var isSuccess = true
            if (!dataDir.exists()) {
                // isSuccess becomes false only when the directory is missing and mkdirs fails.
                isSuccess = dataDir.mkdirs()
            }
            // ファイル作成（ディレクトリ作成に失敗した場合）
            if (!isSuccess) {
                if (!filePath.exists()) {
                    isSuccess = filePath.createNewFile()
                }
            }

            // セグメントの保存
            if (isSuccess) {
                // A new FileOutputStream overwrites any existing segment file with the serialized
                // map.
                val mObjectOutputStream = ObjectOutputStream(FileOutputStream(filePath))
                mObjectOutputStream.writeObject(oldSegmentList)
                mObjectOutputStream.flush()
                mObjectOutputStream.close()
            }
            // The old segment preferences are cleared whether or not the file was written.
            oldLivePrefs.edit().clear().commit()

            // LOG LINK ID
            val customId = getPrefs("pp_settings_data").getString(loggerCustomId, null)
            // Copied only when present. The old key is removed in either case.
            if (null != customId) {
                getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("log_link_id", customId).apply()
            }
            getPrefs("pp_settings_data").edit().remove(loggerCustomId).commit()
            // ProPush GroupID
            val appValue = getPrefs("pp_settings_data").getString(loggerAppValue, null)
            if (null != appValue) {
                getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("push_member_id", appValue).apply()
            }
            getPrefs("pp_settings_data").edit().remove(loggerAppValue).commit()
            // その他フラグ
            var flag: Boolean
            // Each flag is copied only when its old key exists, and the old key is removed
            // afterwards. Missing keys leave the new flags as they were.
            if (getPrefs("pp_permission_data").contains("pp_start_permissions_ppsdk_flag")) {
                flag = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_ppsdk_flag", false)
                getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean(isSdkStart, flag).apply()
                getPrefs("pp_permission_data").edit().remove("pp_start_permissions_ppsdk_flag").commit()
            }
            if (getPrefs("pp_settings_data").contains("PP_ACTIVE_NOTIFICATION")) {
                flag = getPrefs("pp_settings_data").getBoolean("PP_ACTIVE_NOTIFICATION", true)
                getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean(isNoticeStart, flag).apply()
                getPrefs("pp_settings_data").edit().remove("PP_ACTIVE_NOTIFICATION").commit()
            }
            if (getPrefs("pp_permission_data").contains("pp_start_permissions_geoarea_flag")) {
                flag = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_geoarea_flag", false)
                getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean(isGeoStart, flag).apply()
                getPrefs("pp_permission_data").edit().remove("pp_start_permissions_geoarea_flag").commit()
            }
            if (getPrefs("pp_permission_data").contains("pp_start_permissions_beacon_flag")) {
                flag = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_beacon_flag", false)
                getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean(isBeaconStart, flag).apply()
                getPrefs("pp_permission_data").edit().remove("pp_start_permissions_beacon_flag").commit()
            }
            if (getPrefs("pp_permission_data").contains("pp_start_permissions_wifi_flag")) {
                flag = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_wifi_flag", false)
                getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean(isWifiStart, flag).apply()
                getPrefs("pp_permission_data").edit().remove("pp_start_permissions_wifi_flag").commit()
            }

            // i. 位置
            val tempLocs = ArrayList<PP3CLocationDBEntity>()
            // Any exception in this block abandons the rest of it. tempLocs keeps whatever was
            // already added, and the v2 database file is not deleted.
            try {
                if (getPrefs("pp_logs_data").contains("detail_to_be_location_history_key")) {
                    val locStr = getPrefs("pp_logs_data").getString("detail_to_be_location_history_key", null)
                    if (null != locStr) {
                        val oldLocs = JSONArray(locStr)
                        // At most 10000 entries are read, starting from the last element of the
                        // array. With 3 entries, indices 2, 1 and 0 are read in that order.
                        val maxLocNum = 10000
                        for (i in 0 until oldLocs.length()) {
                            // 10000件だけ移行
                            if (maxLocNum == i) break
                            // ★逆順で保存★
                            oldLocs.optJSONObject(oldLocs.length() - 1 - i)?.also {
                                tempLocs.add(getPP3CLocationEntity(it))
                            }
                        }
                    }
                    // The preference key is removed after parsing even when its value was null.
                    getPrefs("pp_logs_data").edit().remove("detail_to_be_location_history_key").commit() // 移行後を消す
                    tempLocs.size // 移行数の確認
                }

                // ♠ 位置（V2系）
                val oldDBManager = LoadLocationDataTask(LogDbContext(context))
                (oldDBManager.runWithRetry() as ArrayList<String>).also {
                    it.size // 移行数の確認
                    for (loc in it) {
                        // JSONArrayの中のJSONObjectを取得
                        val arr = JSONArray(loc)
                        // Each row from the v2 task is parsed as a JSON array, and only its first
                        // object becomes an entity.
                        arr.optJSONObject(0)?.also {
                            // JSONObject（１位置情報）毎にPP3CLocationDBEntityにして格納
                            // 位置情報毎にWiFiデータ存在チェックも行う
                            tempLocs.add(getPP3CLocationEntity(it))
                        }
                    }
                    // v2のDBファイルを物理削除
                    deleteFileInDir("location.ppdb", "${context.applicationInfo.dataDir}/files/ppsdk2/db/")
                }
            } catch (e: Exception) {}

            // (V3系）
            val currentDBManager = LoadTnLocationTask(LogDbContext(context))
            (currentDBManager.runWithRetry() as ArrayList<PP3CLocationDBEntity>).also {
                it.size // 移行数の確認
                // Entities from the current table are added after the legacy ones. This call is
                // outside the try, so its exceptions reach the caller.
                if (it.size > 0) tempLocs.addAll(it)
            }

            // 位置情報データリスト
            locationEntities = tempLocs

            // ♠ V2データベースを物理削除
            deleteRecursively("${context.applicationInfo.dataDir}/files/db/profilepassportlogger")
            // ♠ V1，V2のファイルを物理削除
            deleteRecursively("${context.applicationInfo.dataDir}/files/ppsdk2")

            // ━━━ その他のデータ移行を行わないファイルの削除 ━━━
            val path = "${context.applicationInfo.dataDir}/shared_prefs/"
            // Deletes every listed legacy preference file; missing files are skipped.
            legacyFileNames.forEach { // v2/v1のデータ全てを削除
                deleteFileInDir(it, path)
            }
        }

        // バージョンの保存
        getPrefs("jp.evvetro.ppsdk.pp3_ver").also {
            // The SDK version is recorded on every call, whether or not a migration ran.
            it.edit().putString("jp.evvetro.ppsdk3version", "3.10.1").apply()
        }

        // SDKの起動フラグの書き換え
        if (getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").getBoolean(isSdkStart, false)) {
            // isSdkAuth is set to true whenever isSdkStart is true, including values written by
            // this migration.
            getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean("isSdkAuth", true).apply()
        }
    }
}
