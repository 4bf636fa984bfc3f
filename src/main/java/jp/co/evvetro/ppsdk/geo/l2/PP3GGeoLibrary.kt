/*
 * Exposes geolocation as an SDK library: initLibrary stores the context, writes the library
 * version into app settings and initializes the shared controller, and updateState forwards to
 * that controller.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.os.HandlerThread
import java.util.ArrayList
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object PP3GGeoLibrary : PP3CLibraryIF {

        private var mSdkContext: PP3CSDKContextIF? = null
        /**
         * Null until initLibrary runs, so updateState before initialization does nothing.
         */
        private var mGeoController: PP3GGeoController? = null

        /**
         * ジオロケーションライブラリの初期化
         * @param sdkContext SDKコンテキスト
         */
        override fun initLibrary(sdkContext: PP3CSDKContextIF) {
            mSdkContext = sdkContext
            // ライブラリバージョンの設定処理呼び出し
            mSdkContext?.appSettingAccessor?.geoVer = "3.10.1"
            // コントローラーの生成
            mGeoController = PP3GGeoController.getInstance()
            // コントローラーの初期化処理呼び出し
            mGeoController?.init(sdkContext)
        }

        /**
         * ジオライブラリ権限要求ダイアログの出力
         */
        override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
        }

        /**
         * ライブラリ動作状態の更新
         */
        override fun updateState(sdkThread: HandlerThread) {
            // Exceptions from the controller's update are swallowed here and do not reach the
            // caller of updateState.
            try {
                // ジオコントローラーの状態更新
                mGeoController?.updateState(sdkThread)
            } catch (e: Exception) {}
        }
}
