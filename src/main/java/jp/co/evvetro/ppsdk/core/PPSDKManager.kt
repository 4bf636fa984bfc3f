/*
 * Serves as the single entry point an app uses to start and stop the SDK, manage runtime
 * permissions, store user identifiers, switch individual services on or off and show the
 * disclosure screen. A lazily created singleton from sharedManager wraps one PP3CSDKController,
 * whose mSdkContext holds in-memory settings, the preference accessor, user data and the debug
 * logger that the methods here write to. serviceStart runs on a worker thread in this order:
 * connectivity check, app authentication unless already authenticated, resource update, start
 * flag, success callback, option saving and then the permission request chain. Permission requests
 * continue in onRequestPermissionsResult, and most state changes end with updateSDKState(false),
 * which every activity resume also triggers.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.manager.PP3CSDKController
import jp.co.evvetro.ppsdk.core.network.request.HttpContentFetcher
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureLauncher
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Objects

/**
 * アプリケーションのSDK制御の窓口。
 */
class PPSDKManager @Throws(FileNotFoundException::class) private constructor(context: Context) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Shared controller obtained from the context given to the private constructor; its
     * mSdkContext carries the settings, preference accessor, user data and logger used below, so
     * all members of this class read and write the same state through it.
     */
    private var mSdkController: PP3CSDKController = PP3CSDKController.getInstance(context)
    /**
     * Worker running the current serviceStart body; it is replaced on each start and set to null
     * by serviceStop, which interrupts a running start through this field.
     */
    private var mAppAuthThread: Thread? = null
    /**
     * アプリ認証を行う。<br></br>
     * 認証に成功した場合はレスポンスを元にライブラリをロードし、<br></br>
     * サービス起動フラグを更新する。<br></br>
     * また認証結果をコールバックに通知する。<br></br>
     * 認証が既に成功済みの場合はアプリ認証を行わず、S3リソースの更新のみ行う。<br></br>
     */
    fun serviceStart(
        activity: Activity,
        option: HashMap<String?, String?>?,
        callback: (String, String) -> Unit
    ) {
        // A start already in progress is interrupted before its reference is overwritten, so
        // repeated calls leave only the newest thread referenced here.
        if (null != mAppAuthThread) {
            mAppAuthThread!!.interrupt()
        }
        // Everything below runs off the caller's thread, so the callback is invoked on this worker
        // thread and not on the main thread; callers that update UI must switch threads
        // themselves. Result codes are "0" for success, "1002" for no connection or an unexpected
        // HTTP status, and "1003" for an authentication failure.
        mAppAuthThread = Thread {
            try {
                // 起動開始
                mSdkController.mSdkContext.debugLogGenerator
                    .generateDebugLog("debug", "PPSDK起動 開始", null)

                // 通信可否チェック
                val manager =
                    activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Null info means there is no active network; a network that exists but is not
                // connected is treated the same, and both end the start with "1002" before any
                // request is made.
                val info = manager.activeNetworkInfo
                if (info == null || !info.isConnected) {
                    // 通信不可(未接続・オフライン)の場合
                    callback.invoke(
                        "1002",
                        "通信ができませんでした"
                    )
                    return@Thread
                }
                // Local alias read from the same mSdkContext property that later steps also use
                // directly.
                val sdkContext = mSdkController.mSdkContext

                // アプリ認証API発行
                mSdkController.mSdkContext.debugLogGenerator
                    .generateDebugLog("debug", "アプリ認証API 実行前", null)
                // 認証済みの場合はアプリ認証を行わない
                if (false == sdkContext.appSettingAccessor.ppsdkAuth) {
                    // Authentication is attempted only while ppsdkAuth is false; once a response
                    // has been applied the flag stays true, and serviceStop does not reset it, so
                    // later starts go straight to the resource update. The request sends the
                    // package name and the configured auth key to the fixed auth URL.
                    val result = sdkContext.networkAccessor
                        .requestAppAuth(
                            PP3CNetworkAccessorIF.appAuthUrl,
                            activity.applicationContext.packageName,
                            sdkContext.appSettingAccessor.appAuthKey
                        )
                    result.toString()

                    // result.first is the HTTP status as a string and result.second the body. 400
                    // and 401 map to "1003"; 200 proceeds; any other status, for example "500" or
                    // "503", is reported as "1002", the same code as being offline.
                    when (result.first) {
                        "400", "401" -> {
                            mSdkController.mSdkContext.debugLogGenerator
                                .generateDebugLog(
                                    "debug",
                                    "アプリ認証API 実行後 認証失敗" + "(Code:" + result.first + ", Data:" + result.second + ")",
                                    null
                                )
                            val message: String = "認証に失敗しました"
                            callback.invoke(
                                "1003",
                                message
                            )
                            return@Thread
                        }

                        "200" -> {
                            // On 200 the body is applied and the auth flag is set; only after that
                            // does control fall through to the resource update below.
                            mSdkController.mSdkContext.debugLogGenerator
                                .generateDebugLog("debug", "アプリ認証API 実行後 認証成功", null)
                            // 認証レスポンスを反映する
                            val responseBody = result.second
                            // A 200 with no body cannot be applied, so it is reported as an
                            // authentication failure rather than a success.
                            if (responseBody == null) {
                                callback.invoke(
                                    "1003",
                                    "認証に失敗しました"
                                )
                                return@Thread
                            }
                            try {
                                // The response is applied before the auth flag is set, so if
                                // applying throws, ppsdkAuth stays false and the next start
                                // authenticates again. The flag is written both in memory and
                                // under "isSdkAuth" in preferences.
                                PP3CSDKController.applyAppAuthResponse(
                                    responseBody,
                                    mSdkController.mSdkContext
                                )
                                sdkContext.appSettingAccessor.ppsdkAuth = true
                                sdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
                                    "isSdkAuth",
                                    true
                                )
                            } catch (e: Exception) {
                                e.stackTrace
                                // Failures while applying are logged and reported as "1003"; the
                                // thread then returns without touching the start flag.
                                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                                callback.invoke(
                                    "1003",
                                    "認証に失敗しました"
                                )
                                return@Thread
                            }
                        }

                        else -> {
                            mSdkController.mSdkContext.debugLogGenerator
                                .generateDebugLog(
                                    "debug",
                                    "アプリ認証API 実行後 認証失敗" + "(Code:" + result.first + ", Data:" + result.second + ")",
                                    null
                                )
                            callback.invoke(
                                "1002",
                                "通信ができませんでした"
                            )
                            return@Thread
                        }
                    }
                }

                // S3リソースの更新情報を取得して反映する
                try {
                    // The resource update runs on both the fresh-auth path and the
                    // already-authenticated path. Any exception here is swallowed, so a failed
                    // update does not prevent the start flag or the success callback below.
                    val updateInfo = sdkContext.s3ResourceManager.s3ResourceUpdateInfo
                    PP3CSDKController.applyS3ResourceResponse(updateInfo, sdkContext)
                } catch (e: Exception) {
                    e.stackTrace
                }

                // サービス起動フラグ更新
                sdkContext.appSettingAccessor.ppsdkStart = true
                // The start flag is persisted under "isSdkStart" as well as set in memory;
                // serviceStop writes false to the same key.
                sdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
                    "isSdkStart",
                    true
                )

                // 成功レスポンス
                callback.invoke(
                    "0",
                    successMessage
                )


                // オプションと権限判定の保存
                this@PPSDKManager.saveSdkOption(option)

                //必要に応じて権限リクエストを行う。
                if (!this@PPSDKManager.isRequestSDKPermission()) {
                    // The success callback has already fired at this point, so options are saved
                    // and permissions handled afterwards. saveSdkOption has to run before
                    // isRequestSDKPermission because that check reads the keys it writes. When all
                    // four request options are off, state is refreshed directly and no dialog is
                    // shown.
                    mSdkController.updateSDKState(false)
                } else {
                    // Permission dialogs are started from this worker thread using the caller's
                    // activity; the rest of the chain continues in onRequestPermissionsResult.
                    requestPermissionsIfNeeded(activity)
                }
            } catch (e: java.lang.Exception) {
                // エラーログ
                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                try {
                    // Any unexpected exception in the steps above is logged and the worker marks
                    // itself interrupted; no callback is invoked on this path, so the caller
                    // receives no result. The finally block still writes the end log.
                    Thread.currentThread().interrupt()
                } catch (e2: java.lang.Exception) {
                    e2.stackTrace
                    // エラーログ
                    mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e2)
                }
            } finally {
                // 起動 終了
                mSdkController.mSdkContext.debugLogGenerator
                    .generateDebugLog("debug", "PPSDK起動 終了", null)
            }
        }
        // start() is called after the new thread is stored, so a serviceStop during the run can
        // interrupt it through the field.
        mAppAuthThread!!.start()
    }

    /**
     * Adds ACCESS_BACKGROUND_LOCATION to permitList in place when allowed.
     * requestPermissionsIfNeeded calls it last, after foreground location and library permissions,
     * because the size of the list decides whether background location may join this request.
     */
    private fun addRequestBackLocationPermission(
        activity: Activity,
        permitList: ArrayList<String>
    ) {
        try {
            // Background location is a separate permission only from Android 10 (Q); older
            // versions return with the list unchanged.
            if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
                return  // OS10未満はバックグラウンド位置情報権限を追加しない。
            }

            // アプリケーションコンテキスト
            val applicationContext = activity.applicationContext

            // アプリケーション情報取得
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 (TIRAMISU) and later take ApplicationInfoFlags, while older
                    // versions use the deprecated int-flag overload. Only targetSdkVersion is read
                    // from the result.
                    applicationContext.packageManager.getApplicationInfo(
                        applicationContext.packageName,
                        PackageManager.ApplicationInfoFlags.of(
                        0L
                    ))
            } else {
                @Suppress("DEPRECATION")
                val resultInfo = applicationContext.packageManager.getApplicationInfo(
                    applicationContext.packageName,
                    0
                )
                resultInfo
            }

            // OS11以上
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                // 位置情報の権限が許可されていないかつTargetSDKが30以上の場合はバックグラウンドの権限付与をリクエストさせない
                if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    && 30 <= info.targetSdkVersion
                ) {
                    // Reached on Android 11 and later when both foreground location permissions
                    // are denied and the target SDK is 30 or higher; background location is then
                    // not added. Example: target 33 with fine and coarse denied returns here.
                    return
                }

                // 他の権限をリクエストする場合はバックグラウンド位置情報権限を同時にリクエストしない
                if (0 != permitList.size) {
                    // On Android 11 and later a non-empty list, such as [ACCESS_FINE_LOCATION,
                    // ACCESS_COARSE_LOCATION], leaves background location out of this request; it
                    // is asked for afterwards in onRequestPermissionsResult. On Android 10 this
                    // check is skipped, so background location can be requested together with
                    // other permissions.
                    permitList.toString()
                    return
                }
            }

            // SharedPreferenceの設定値を取得
            val flag = mSdkController.mSdkContext.sharePreferenceAccessor
                .getBoolean(
                    "isRequestBackgroundLocationPermit",
                    true
                )
            // The option defaults to true when saveSdkOption has removed the key, so background
            // location is added unless the start option set it to false, and only while that
            // permission is still denied.
            if (flag &&
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                // 右記を満たす
                // 1.起動オプションisRequestBackgroundLocationPermitが未指定またはtrue
                // 2.「常に許可」を有効にするための権限が未付与

                // バックグラウンド位置情報権限をリクエスト
                permitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }

            Objects.toString(permitList)
        } catch (e: java.lang.Exception) {
            // Exceptions, such as a failed package lookup, are swallowed, which leaves permitList
            // holding whatever was added before the failure.
            e.stackTrace
        }
    }

    /**
     * Builds the success message by appending a token for each library whose version in
     * appSettingAccessor is non-null, in the fixed order ADID, GEO, NOTICE, BEACON, LOCATIONGX,
     * joined by "-". Example: with only geoVer and beaconVer set, the prefix is followed by
     * "GEO-BEACON"; with none set, the message ends at the colon.
     */
    private val successMessage: String
        get() {
            val message = StringBuilder("認証に成功しました。ロードしたライブラリ:")

            // 区切り文字不要フラグ
            var isNoPrefix = true

            val isAdid = null != mSdkController.mSdkContext.appSettingAccessor.adidVer
            if (isAdid) {
                message.append("ADID")
                // isNoPrefix stays true until the first token is appended; each later token adds
                // "-" only when it is false, which prevents a leading separator.
                isNoPrefix = false
            }

            // ジオ
            val isGeo = null != mSdkController.mSdkContext.appSettingAccessor.geoVer
            if (isGeo) {
                if (!isNoPrefix) {
                    message.append("-")
                }
                message.append("GEO")
                isNoPrefix = false
            }

            // 通知
            val isNotice = null != mSdkController.mSdkContext.appSettingAccessor.noticeVer
            if (isNotice) {
                if (!isNoPrefix) {
                    message.append("-")
                }
                message.append("NOTICE")
                isNoPrefix = false
            }

            // ビーコン
            val isBeacon = null != mSdkController.mSdkContext.appSettingAccessor.beaconVer
            if (isBeacon) {
                if (!isNoPrefix) {
                    message.append("-")
                }
                message.append("BEACON")
                isNoPrefix = false
            }

            // location gx
            val isSDKLocationGx = null != mSdkController.mSdkContext.appSettingAccessor.locationGxVer
            if (isSDKLocationGx) {
                if (!isNoPrefix) {
                    message.append("-")
                }
                // LOCATIONGX is the last token, so the flag is not updated after it.
                message.append("LOCATIONGX")
            }
            return message.toString()
        }

    /**
     * いずれかの権限リクエストが有効か判定する。
     */
    private fun isRequestSDKPermission(): Boolean {
        // 位置情報権限リクエスト判定
        val isRequestPermit = mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
            "isRequestLocationPermit",
            true
        )
        // bluetooth権限リクエスト判定
        val isRequestBluetooth = mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
            "isRequestBluetoothPermit",
            true
        )
        // push通知権限リクエスト判定
        val isRequestPush = mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
            "isRequestPushPermit",
            true
        )
        // アクティビティ権限リクエスト判定
        val isRequestActivity = mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
            "isRequestActivityPermit",
            true
        )
        // すべてリクエストさせない場合
        return !(!isRequestPermit &&
                !isRequestBluetooth &&
                !isRequestPush &&
                !isRequestActivity)
    }

    /**
     * SDK側で必要な権限をユーザーにポップアップさせて許可をもらう.<br></br>
     * すでに許可済みのものもある場合はリクエストしない。<br></br>
     * オプションで権限リクエストを行わない指定をすれば、リクエストさせない。
     */
    fun requestPermissionsIfNeeded(activity: Activity) {
        // Starts the SDK permission chain; serviceStart calls it, and the app can also call it
        // directly. A permission is added only when its option allows it and it is not yet
        // granted. Every request issued here uses code 62301, which is what lets
        // onRequestPermissionsResult follow up with background location.
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "SDK権限ダイアログ表示処理 開始", null)
        try {
            // The order of additions matters: foreground location, then library permissions, then
            // background location, whose inclusion depends on how large the list already is.
            val permitList = ArrayList<String>()

            // SharedPreferenceの位置情報設定値を取得
            val flag = mSdkController.mSdkContext.sharePreferenceAccessor
                .getBoolean("isRequestLocationPermit", true)

            // 位置情報の権限リクエスト
            if (flag &&
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                    activity.applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // 右記を満たす
                // 1.起動オプションisRequestLocationPermitが未指定またはtrue
                // 2.位置情報の許可(ACCESS_FINE_LOCATION)がされていない
                // 必要な権限を設定する。
                permitList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                // Coarse location is added together with fine whenever fine is denied, even if
                // coarse alone was already granted.
                permitList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }

            // 導入組み込みライブラリによるリクエスト権限の追加
            mSdkController.addLibraryPermissionsIfNeeded(permitList)

            // バックグラウンド位置情報権限の追加
            this.addRequestBackLocationPermission(activity, permitList)

            // 権限リクエスト
            if (permitList.size > 0) {
                // A non-empty list shows one system dialog and returns; the end log below is
                // skipped on this path, and state is refreshed later by
                // onRequestPermissionsResult.
                mSdkController.mSdkContext.debugLogGenerator
                    .generateDebugLog(
                        "debug",
                        "位置情報権限ダイアログ表示(リクエスト権限:$permitList)",
                        null
                    )
                ActivityCompat.requestPermissions(
                    activity,
                    permitList.toTypedArray<String>(),
                    62301
                )
                return
            } else {
                // リクエストする権限が無いので更新をかける
                mSdkController.updateSDKState(false)
            }
        } catch (e: java.lang.Exception) {
            // Exceptions while building or requesting are swallowed, so on that path neither a
            // dialog nor updateSDKState may happen; the end log still runs.
            e.stackTrace
        }
        // Reached only when no dialog was requested or when an exception was swallowed.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "位置情報権限ダイアログ表示処理 終了",
            null
        )
    }

    /**
     * Only onActivityResumed does any work; the other lifecycle callbacks are empty but are
     * required by Application.ActivityLifecycleCallbacks.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // sharedManager registers this class for lifecycle callbacks, so every resume of any
        // activity in the app re-evaluates SDK state through updateSDKState(false), for example
        // when the user returns from a system dialog or the settings screen.
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "フォアグラウンドイベント(onActivityStarted) activity:" + activity
                    .javaClass.name,
                null
            )
        mSdkController.updateSDKState(false)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * サービスを停止し、実行中の認証を中断する
     */
    fun serviceStop() {
        // Interrupts any running start, clears the reference, writes ppsdkStart as false in memory
        // and under "isSdkStart", and then refreshes state. The auth flag is left as it is, so a
        // later serviceStart skips authentication.
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "PPSDK停止 開始", null)
        if (null != mAppAuthThread) {
            mAppAuthThread!!.interrupt()
        }
        mAppAuthThread = null
        mSdkController.mSdkContext.appSettingAccessor.ppsdkStart = false
        mSdkController.mSdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
            "isSdkStart",
            false
        )
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "PPSDK停止 終了", null)
    }

    /**
     * Returns a new HashMap built from userSegmentAll, so changes the caller makes to the returned
     * map do not alter the map held by the accessor.
     */
    fun getUserSegmentHash(): HashMap<String, String?> {
        val value =
            mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                .userSegmentAll
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ユーザーデータハッシュ取得 UserSegmentHash:$value",
                null
            )
        return HashMap<String, String?>(value)
    }

    fun getUserSegmentWithKey(key: String): String? {
        val value = mSdkController.mSdkContext.userDataManager.getUserSegment(key)
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ユーザセグメント指定キー取得 key:$key, segment:$value",
                null
            )
        return value
    }

    @Throws(IOException::class)
    fun setUserSegmentWithKey(key: String, value: String?): Boolean {
        // The old value is logged before validation, so a rejected call still produces the "設定前"
        // log entry.
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ユーザセグメント設定 設定前 key:" + key + ", oldValue:" + mSdkController.mSdkContext.userDataManager.getUserSegment(
                    key
                ), null
            )
        // The key and any non-null value must each consist only of ASCII letters and digits and be
        // at most 9 characters long. Example: "seg01" passes, "seg-01" fails on the hyphen, and
        // "segment123" (10 characters) fails on length.
        if (!validationCheck(
                key,
                9
            )
        ) {
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "ユーザセグメント設定 key validation error",
                    null
                )
            return false
        }
        // A null value skips validation and is passed to setUserSegment unchanged.
        if (null != value && !validationCheck(
                value,
                9
            )
        ) {
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "ユーザセグメント設定 value validation error",
                    null
                )
            return false
        }
        // False is returned before anything is written, so a rejected call leaves the existing
        // segment unchanged.
        mSdkController.mSdkContext.userDataManager.setUserSegment(key, value)
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ユーザセグメント設定 設定後 key:" + key + ", newValue:" + mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .getUserSegment(key), null
            )
        return true
    }

    @Throws(IOException::class)
    fun clearUserSegment() {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "ユーザセグメントクリア", null)
        // The @Throws annotation lets Java callers catch an IOException raised while the segments
        // are cleared.
        mSdkController.mSdkContext.userDataManager.clearUserSegmentAll()
    }

    fun getPPUUID(): String? {
        val value: String? = mSdkController.mSdkContext.userDataAccessor.uuid
        // The identifier getters and setters here write their values in full to the debug log.
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "UUID取得 uuid:$value", null)
        return value
    }

    fun getDeviceToken(): String? {
        val dtoken =
            mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                .deviceToken
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "デバイストークン取得 deviceToken:$dtoken",
                null
            )
        return dtoken
    }

    fun setLogLinkId(logLinkId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ログ連携ID設定 設定前 oldValue:" + mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .logLinkId, null
            )
        // 文字列長が不正な場合
        if (null != logLinkId && logLinkId.length > 160) {
            // Only the length is checked, and any characters are accepted: a 160-character string
            // is stored, while 161 characters returns false before anything is assigned. Null is
            // accepted and assigned.
            return false
        }
        // The value is written through userDataManager, while the before and after logs read it
        // back through userDataAccessor.
        mSdkController.mSdkContext.userDataManager.logLinkId = logLinkId
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ログ連携ID設定 設定後 newValue:" + mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .logLinkId, null
            )
        return true
    }

    val logLinkId: String?
        get() {
            val logLinkID =
                mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .logLinkId
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "ログ連携ID取得 logLinkId:$logLinkID",
                    null
                )
            return logLinkID
        }

    fun setPushMemberId(pushMemberId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "配信会員ID設定 設定前 oldValue:" + mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .pushMemberId, null
            )
        if (null != pushMemberId) {
            // Non-null IDs must consist only of ASCII letters and digits and be at most 128
            // characters long; null skips the check and is assigned.
            if (!validationCheck(
                    pushMemberId,
                    128
                )
            ) {
                return false
            }
        }
        mSdkController.mSdkContext.userDataManager.pushMemberId = pushMemberId
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "配信会員ID設定 設定後 newValue:" + mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .pushMemberId, null
            )
        return true
    }

    val pushMemberId: String?
        get() {
            val pushMID =
                mSdkController.mSdkContext.userDataManager.sdkContext.userDataAccessor
                    .pushMemberId
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "配信会員ID取得 pushMemberId:" + pushMID,
                    null
                )
            return pushMID
        }

    /**
     * The start-flag getters read the in-memory flags in appSettingAccessor rather than
     * preferences, and they log the value on every read.
     */
    val serviceFlag: Boolean
        /**
         * PPSDKのサービス起動フラグを取得する。
         */
        get() {
            val serviceFlag: Boolean =
                mSdkController.mSdkContext.appSettingAccessor.ppsdkStart
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "PPSDKサービス起動取得 ppsdkStart:$serviceFlag",
                null
            )
            return serviceFlag
        }
    val geoServiceFlag: Boolean
        /**
         * 匿名ジオサービスのサービス起動フラグを取得する。
         */
        get() {
            val geoServiceFlag: Boolean =
                mSdkController.mSdkContext.appSettingAccessor.geoStart
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "ジオサービス起動取得 isGeoStart:$geoServiceFlag",
                    null
                )
            return geoServiceFlag
        }
    val beaconServiceFlag: Boolean
        /**
         * ビーコンサービスのサービス起動フラグを取得する。
         */
        get() {
            val isBeaconStart: Boolean =
                mSdkController.mSdkContext.appSettingAccessor.beaconStart
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "ビーコンサービス起動取得 isBeaconStart:$isBeaconStart",
                    null
                )
            return isBeaconStart
        }
    val noticeServiceFlag: Boolean
        /**
         * 通知サービスのサービス起動フラグを取得する。
         */
        get() {
            val noticeServiceFlag: Boolean =
                mSdkController.mSdkContext.appSettingAccessor.noticeStart
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "通知サービス起動取得 isNoticeStart:$noticeServiceFlag",
                    null
                )
            return noticeServiceFlag
        }
    val locationGxServiceFlag: Boolean
        /**
         * LocationGXサービスのサービス起動フラグを取得する。
         */
        get() {
            val isLocationGxStart: Boolean =
                mSdkController.mSdkContext.appSettingAccessor.locationGxStart
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug",
                    "LocationGXサービス起動取得 isLocationGxStart:$isLocationGxStart",
                    null
                )
            return isLocationGxStart
        }

    /**
     * 匿名ジオサービスのサービス起動フラグを設定する。
     *
     * @param isGeoStart ジオサービスサービス起動フラグ
     */
    fun setGeoServiceFlag(isGeoStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ジオサービス起動設定 isGeoStart:$isGeoStart", null
            )
        // Each service flag setter updates the in-memory flag, persists it under its own
        // preference key, and then calls updateSDKState(false) so that state is re-evaluated with
        // the new value.
        mSdkController.mSdkContext.appSettingAccessor.geoStart = isGeoStart
        mSdkController.mSdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
            "isGeoStart",
            isGeoStart
        )
        mSdkController.updateSDKState(false)
    }

    /**
     * 通知サービスのサービス起動フラグを設定する。
     *
     * @param isNoticeStart 通知サービスサービス起動フラグ
     */
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "通知サービス起動設定 isNoticeStart:$isNoticeStart",
                null
            )
        mSdkController.mSdkContext.appSettingAccessor.noticeStart = isNoticeStart
        mSdkController.mSdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
            "isNoticeStart",
            isNoticeStart
        )
        mSdkController.updateSDKState(false)
    }

    /**
     * ビーコンサービスのサービス起動フラグを設定する。
     *
     * @param isBeaconStart ビーコンサービスサービス起動フラグ
     */
    fun setBeaconServiceFlag(isBeaconStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "ビーコンサービス起動設定 isBeaconStart:$isBeaconStart",
                null
            )
        mSdkController.mSdkContext.appSettingAccessor.beaconStart = isBeaconStart
        mSdkController.mSdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
            "isBeaconStart",
            isBeaconStart
        )
        mSdkController.updateSDKState(false)
    }

    /**
     * LocationGXサービスのサービス起動フラグを設定する。
     *
     * @param isLocationGxStart LocationGXサービス起動フラグ
     */
    fun setLocationGxServiceFlag(isLocationGxStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "LocationGXサービス起動設定 isLocationGxStart:$isLocationGxStart",
                null
            )
        mSdkController.mSdkContext.appSettingAccessor.locationGxStart = isLocationGxStart
        mSdkController.mSdkContext.appSettingAccessor.sharePreferenceAccessor.putBoolean(
            "isLocationGxStart",
            isLocationGxStart
        )
        mSdkController.updateSDKState(false)
    }

    /**
     * 権限リクエスト要否のオプションを保存する。<br></br>
     * オプションに含まれないキーは削除する。<br></br>
     *
     * @param option SDKオプション
     */
    private fun saveSdkOption(option: HashMap<String?, String?>?) {
        Objects.toString(option)
        // A null option removes all five request keys, so every later getBoolean read falls back
        // to its default of true and all permission requests are enabled.
        if (option == null) {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestLocationPermit")
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                "isRequestBackgroundLocationPermit"
            )
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestBluetoothPermit")
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestPushPermit")
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestActivityPermit")
        } else {
            // Option keys and preference keys are the same strings. When a key is present, its
            // value is stored after parsing with String.toBoolean(), which gives true only for
            // "true" in any letter case: "TRUE" stores true, while "yes" or "1" store false. When
            // a key is absent, it is removed, which restores the default of true.
            if (option.containsKey(PPSDKManager.Companion.SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) {
                mSdkController.mSdkContext.sharePreferenceAccessor
                    .putBoolean(
                        "isRequestLocationPermit",
                        option[PPSDKManager.Companion.SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!
                            .toBoolean()
                    )
            } else {
                mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestLocationPermit")
            }
            // This key is read by addRequestBackLocationPermission and onRequestPermissionsResult
            // but not by isRequestSDKPermission, so switching off only the other four options
            // skips the whole permission chain even when this one is true.
            if (option.containsKey(PPSDKManager.Companion.SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)) {
                mSdkController.mSdkContext.sharePreferenceAccessor
                    .putBoolean(
                        "isRequestBackgroundLocationPermit",
                        option[PPSDKManager.Companion.SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]!!
                            .toBoolean()
                    )
            } else {
                mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(
                    "isRequestBackgroundLocationPermit"
                )
            }
            if (option.containsKey(PPSDKManager.Companion.SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)) {
                mSdkController.mSdkContext.sharePreferenceAccessor
                    .putBoolean(
                        "isRequestBluetoothPermit",
                        option[PPSDKManager.Companion.SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]!!
                            .toBoolean()
                    )
            } else {
                mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestBluetoothPermit")
            }
            if (option.containsKey(PPSDKManager.Companion.SDK_START_OPTION_REQUEST_PUSH_PERMIT)) {
                mSdkController.mSdkContext.sharePreferenceAccessor
                    .putBoolean(
                        "isRequestPushPermit",
                        option[PPSDKManager.Companion.SDK_START_OPTION_REQUEST_PUSH_PERMIT]!!
                            .toBoolean()
                    )
            } else {
                mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestPushPermit")
            }
            if (option.containsKey(PPSDKManager.Companion.SDK_START_OPTION_REQUEST_ACTIVITY_PERMIT)) {
                mSdkController.mSdkContext.sharePreferenceAccessor
                    .putBoolean(
                        "isRequestActivityPermit",
                        option[PPSDKManager.Companion.SDK_START_OPTION_REQUEST_ACTIVITY_PERMIT]!!
                            .toBoolean()
                    )
            } else {
                mSdkController.mSdkContext.sharePreferenceAccessor.removeKey("isRequestActivityPermit")
            }
        }
    }

    /**
     * OSからの権限応答の結果を処理する。
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Receives the system permission result; because this is a plain method, it runs only when
        // the app's activity passes its result through.
        val permissionsSize = permissions.size
        val grantResultSize = grantResults.size
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "権限結果処理 開始", null)

        // permissionsリストに変換
        val permissionsList = ArrayList<String?>()
        // The arrays are copied into lists so that the debug log prints their contents.
        for (element in permissions) {
            permissionsList.add(element)
        }

        // grantResultにリストに変換
        val grantResultList = ArrayList<Int>()
        for (element in grantResults) {
            grantResultList.add(element)
        }
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog(
                "debug",
                "権限ダイアログ結果(requestCode:$requestCode, permissions:$permissionsList, grantResult:$grantResultList})",
                null
            )
        // フラグ初期化
        var isUndeterminedLocationPermission = false

        // 位置情報の権限付与オプションを確認
        val flag = mSdkController.mSdkContext.sharePreferenceAccessor
            .getBoolean(
                "isRequestBackgroundLocationPermit",
                true
            )

        //位置情報許可オプションtrue状態でバックグラウンド位置情報権限が未付与かつ位置情報基本権限が付与済
        if ((flag
                    && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                activity.applicationContext,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
                    && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                activity.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            )))
        ) {
            // Set when the background option is on, background location is still denied and fine
            // location is granted, which is the state in which a separate background request can
            // follow.
            isUndeterminedLocationPermission = true
        }
        // SDK権限リクエストの応答の場合はバックグラウンド位置情報権限を続けてリクエストする
        if (62301 == requestCode
            && isUndeterminedLocationPermission
            && Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT
        ) {
            // Only a response to code 62301 on Android 10 or later chains the background request,
            // which uses code 62303. That second response fails the 62301 test and falls through
            // to updateSDKState, ending the chain. Example: if the user grants fine location in
            // the first dialog, the background dialog follows; if the user denies fine location,
            // state is refreshed instead.
            val permissionPrivacyAllowPopList = ArrayList<String?>()
            permissionPrivacyAllowPopList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog(
                    "debug", "位置情報権限ダイアログ表示" +
                            "(リクエスト権限:$permissionPrivacyAllowPopList)", null
                )
            ActivityCompat.requestPermissions(
                activity,
                permissionPrivacyAllowPopList.toTypedArray<String?>(),
                62303
            )
            return
        }else {
            // Any other request code, including codes from the app's own requests, also triggers
            // updateSDKState(false).
            mSdkController.updateSDKState(false)
        }
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "権限結果処理 終了", null)
    }

    /**
     * 表示モードにあったオーバーレイ画面を表示する。<br></br>
     * <li>[PP3CUserInformationDisclosureType.Dialog] : Dialog
     * <li>[PP3CUserInformationDisclosureType.WebView] : 画面遷移
     * <li>[PP3CUserInformationDisclosureType.LowerHalfView] : 下半分ビュー
     *
     * @param activity アクティビティ。
     * @param type     表示タイプ
     * @param option   オプション
     */
    fun showUserInformationDisclosure(
        activity: Activity,
        type: PP3CUserInformationDisclosureType,
        option: HashMap<String?, String?>,
        callback: () -> Unit
    ) {
        // Every exception from setup or launching is caught and dropped, so on failure nothing is
        // shown and the caller gets no signal.
        try {
            Objects.toString(activity)
            Objects.toString(type)
            Objects.toString(option)
            Objects.toString(callback)

            // コールバックを保持
            DisclosureLauncher.pendingCallback = callback

            // アプリケーションコンテキストを取得
            val applicationContext = activity.applicationContext

            // A new fetcher and a new model are built with the application context on every call.
            // The callback was stored in DisclosureLauncher.pendingCallback just before this,
            // replacing any earlier pending one.
            val httpContentFetcher = HttpContentFetcher()

            // DisclosureModelを生成
            val disclosureModel = DisclosureModel(applicationContext, type, httpContentFetcher)
            when (type) {
                // For WebView the activity is started here, with the model's urlPath under
                // "INTENT_KEY_HTML_URL_PATH"; Dialog and LowerHalfView hand the model to
                // DisclosureLauncher.
                PP3CUserInformationDisclosureType.WebView -> {
                    // WebViewActivityを直接起動
                    val urlPath = disclosureModel.urlPath
                    val intent = Intent(activity, PP3CUserInformationDisclosureWebViewActivity::class.java)
                    intent.putExtra(
                        "INTENT_KEY_HTML_URL_PATH",
                        urlPath
                    )
                    activity.startActivity(intent)
                }

                PP3CUserInformationDisclosureType.Dialog -> DisclosureLauncher.showDisclosure(activity,disclosureModel)

                PP3CUserInformationDisclosureType.LowerHalfView -> DisclosureLauncher.showLowerHalfDisclosure(activity, disclosureModel)
            }
        } catch (e: Exception) {
            // 例外は呼び出し元に伝播させない
        }
    }

    /**
     * These internal accessors let code in the same module reach the controller and the success
     * message.
     */
    internal fun testGetSDKController(): PP3CSDKController {
        return mSdkController
    }

    internal fun testGetSuccessMessage(): String {
        return successMessage
    }

    /**
     * Delegates directly to the check-in controller on the shared context, passing the activity,
     * option map and callback unchanged.
     */
    fun updateLocationAndCheckIn(
        activity: Activity,
        option: HashMap<String, String>?,
        callback: (String, String?, PPCheckInResult?) -> Unit
    ) {
        mSdkController.mSdkContext.checkInController.updateLocationAndCheckIn(activity, option, callback)
    }

    /**
     * Returns true only when checkStr consists solely of ASCII letters and digits and has at most
     * length characters. An empty string passes because the pattern allows zero characters.
     */
    private fun validationCheck(
        checkStr: String,
        @Suppress("SameParameterValue") length: Int
    ): Boolean {
        val regex = "^[0-9A-Za-z]*$"
        if (!checkStr.matches(regex.toRegex())) {
            return false
        }

        // 文字数チェック
        return checkStr.length <= length
    }

    @Keep
    companion object {
        /**
         * Singleton instance guarded by syncObj; it is set on the first successful sharedManager
         * call.
         */
        private var instance: PPSDKManager? = null
        private val syncObj = Any()

        /**
         * Does nothing; all setup happens lazily in sharedManager.
         */
        @JvmStatic
        fun init(application: Application) {
            // 処理なし
        }

        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {
            // Creation and the context update both run under the lock, so concurrent first calls
            // build a single instance and register lifecycle callbacks only once.
            synchronized(syncObj) {
                if (null == instance) {
                    try {
                        // The application context is used for both construction and registration,
                        // so the singleton is never given the calling activity itself.
                        val app = context.applicationContext as Application
                        instance = PPSDKManager(context.applicationContext)
                        app.registerActivityLifecycleCallbacks(instance)
                        // 初期化終了
                        instance!!.mSdkController.mSdkContext.debugLogGenerator
                            .generateDebugLog("debug", "初期化 終了", null)
                    } catch (e: java.lang.Exception) {
                        e.message
                    }
                }

                // Runs on every call, so each caller's application context is written into the
                // shared context even when the instance already exists.
                instance!!.mSdkController.mSdkContext.applicationContext = context.applicationContext
                return instance!!
            }
        }

        /**
         * Public option-key strings. The five SDK_START_OPTION values are exactly the preference
         * keys that saveSdkOption writes, so a key in the serviceStart option map is stored under
         * the same name.
         */
        const val CHECKIN_OPTION_LOCATION_ACCURACY_MODE: String = "locationAccuracyMode"

        /**
         * 位置情報権限リクエスト要否
         */
        const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT: String =
            "isRequestLocationPermit"

        /**
         * バックグラウンド位置情報権限リクエスト要否
         */
        const val SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT: String =
            "isRequestBackgroundLocationPermit"

        /**
         * Bluetooth通信権限リクエスト要否
         */
        const val SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT: String =
            "isRequestBluetoothPermit"

        /**
         * 通知権限リクエスト要否
         */
        const val SDK_START_OPTION_REQUEST_PUSH_PERMIT: String =
            "isRequestPushPermit"

        /**
         * アクティビティ権限リクエスト要否
         */
        const val SDK_START_OPTION_REQUEST_ACTIVITY_PERMIT: String =
            "isRequestActivityPermit"
    }
}
