/*
 * Holds the geo-side components and hands them out through the PP3GGeoContextIF getters. The
 * constructor creates the DB accessor and the state accessor and starts a background
 * HandlerThread; the log generator, resource manager and detect manager are created later by
 * setupComponent, and setupCallback must follow it. Each of those three getters throws
 * UninitializedPropertyAccessException if it is called before setupComponent has run.
 */
package jp.co.evvetro.ppsdk.geo.l2;

import kotlin.jvm.internal.Intrinsics;

import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF;
import jp.co.evvetro.ppsdk.geo.geodetect.GeoDetectManager;
import jp.co.evvetro.ppsdk.geo.geolog.GeoLogGenerator;
import jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager;
import jp.co.evvetro.ppsdk.geo.db.GeoDBAccessor;
import jp.co.evvetro.ppsdk.geo.geostate.GeoStateAccessor;

/**
 * 地域系サービス(L2)のインスタンスへのアクセッサです。
 */
public final class GeoController implements PP3GGeoContextIF {
    public final PP3CSDKContextIF sdkContext;
    /** ジオタグ関連のDBアクセサロジック */
    public final GeoDBAccessor geoDbAccessor;
    /** ジオタグ関連step状態アクセサーロジック */
    public final GeoStateAccessor geoStateAccessor;
    /** ログ生成サービス */
    @Nullable public PP3GGeoLogGeneratorIF geoLogGenerator;
    /** ジオタグ登録・重複チェックマネージャー */
    @Nullable public PP3GGeoDetectManagerIF geoDetectManager;
    /** 地域情報リソースマネージャー */
    @Nullable public PP3GGeoResourceManagerIF geoResourceManager;
    /** ロケーションスレッド */
    @NonNull public final HandlerThread geoThread;

    public GeoController(@NonNull PP3CSDKContextIF sdkContext) {
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        this.sdkContext = sdkContext;
        // The DB accessor gets the application context rather than the SDK context.
        this.geoDbAccessor = new GeoDBAccessor(sdkContext.getApplicationContext());
        this.geoStateAccessor = new GeoStateAccessor(sdkContext);
        this.geoThread = new HandlerThread("PPSDK3G:GeoController");
        // The thread starts during construction, so its Looper is ready as soon as getGeoThread
        // returns it.
        this.geoThread.start();
    }

    /**
     * ジオ内蔵DBのアクセサ取得
     */
    @NonNull
    @Override
    public PP3GGeoDBAccessorIF getGeoDBAccessor() {
        return this.geoDbAccessor;
    }

    /**
     * ジオ項目stepアクセスマネージャー取得
     */
    @NonNull
    @Override
    public PP3GGeoStateAccessorIF getGeoStateAccessor() {
        return this.geoStateAccessor;
    }

    /**
     * ジオタグ登録・重複チェックマネージャー取得
     */
    @NonNull
    @Override
    public PP3GGeoDetectManagerIF getGeoDetectManager() {
        // The null check stands in for a late-initialized property: it throws instead of returning
        // null before setupComponent runs.
        if(null == this.geoDetectManager) {
            Intrinsics.throwUninitializedPropertyAccessException("geoDetectManager");
        }
        return this.geoDetectManager;
    }

    /**
     * 地域情報リソースマネージャー取得
     */
    @NonNull
    @Override
    public PP3GGeoResourceManagerIF getGeoResourceManager() {
        if(null == this.geoResourceManager) {
            Intrinsics.throwUninitializedPropertyAccessException("geoResourceManager");
        }
        return this.geoResourceManager;
    }

    /**
     * ロケーションスレッド取得
     */
    @NonNull
    @Override
    public HandlerThread getGeoThread() {
        return this.geoThread;
    }

    /**
     * コンポーネントのセットアップ
     */
    @Override
    public void setupComponent() {
        // The components receive this controller while it is only partly set up, so the build
        // order matters: the resource manager can fetch the log generator while it is being built,
        // the detect manager can fetch both, but the log generator can fetch neither.
        GeoLogGenerator geoLogGenerator = new GeoLogGenerator(this.sdkContext, this);
        this.geoLogGenerator = geoLogGenerator;

        GeoResourceManager geoResourceManager = new GeoResourceManager(this.sdkContext, this);
        this.geoResourceManager = geoResourceManager;

        GeoDetectManager geoDetectManager = new GeoDetectManager(this.sdkContext, this);
        this.geoDetectManager = geoDetectManager;
    }

    /**
     * コールバック設定
     */
    @Override
    public void setupCallback() {
        // Both setups fetch their managers through the checked getters, so calling this before
        // setupComponent throws; the detect manager is set up before the resource manager.
        getGeoDetectManager().setup();
        getGeoResourceManager().setup();
    }

    /**
     * Componentアクセサ
     */
    @NonNull
    @Override
    public PP3GGeoLogGeneratorIF getGeoLogGenerator() {
        if(null == this.geoLogGenerator) {
            Intrinsics.throwUninitializedPropertyAccessException("geoLogGenerator");
        }
        return this.geoLogGenerator;
    }
}
