/*
 * Stores profile values and user segments through the context's UserDataAccessor and turns each
 * real change into a delayed upload. A setter that alters a stored value raises changeCount and
 * schedules syncUserLogs 100 ms later on a one-thread scheduler. The sync generates a user log and
 * sends real-time logs only if changes happened since the last sync, so bursts are merged.
 * updateState creates or shuts down that scheduler according to the SDK state.
 */
package jp.co.evvetro.ppsdk.core.manager;

import android.os.HandlerThread;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF;

import kotlin.jvm.internal.Intrinsics;

/**
 * プロフィールデータ管理クラス
 *
 * <p>ログリンクＩＤ、プッシュメンバーＩＤ、デバイストークンの保持、ユーザーセグメントの保持を行うクラス
 */
public final class UserDataManager implements PP3CUserDataManagerIF {
  public final PP3CSDKContextIF sdkContext;

  /**
   * changeCount counts accepted changes, and lastSyncedCount holds the value it had at the last
   * successful sync; they differ while changes are unsent.
   */
  public long changeCount = 0;
  public long lastSyncedCount = 0;
  public ScheduledExecutorService scheduler;
  /**
   * Checked by syncUserLogs, so tasks still queued after the scheduler is shut down do nothing.
   */
  public boolean active = true;

  private static final long SYNC_DELAY_MS = 100; // 100ms以内の変更はまとめる

  /**
   * ユーザデータ管理クラス
   *
   * @param sdkContext :sdkContext
   */
  public UserDataManager(final PP3CSDKContextIF sdkContext) {
    Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
    this.sdkContext = sdkContext;
  }

  public final void scheduleSync() {
    // With no scheduler (before updateState creates one, or after it stops it), the change stays
    // counted but nothing is scheduled.
    ScheduledExecutorService scheduler = this.scheduler;
    if (scheduler != null) {
      scheduler.schedule(() -> syncUserLogs(this), SYNC_DELAY_MS, TimeUnit.MILLISECONDS);
    }
  }

  public static final void syncUserLogs(final UserDataManager manager) {
    Intrinsics.checkNotNullParameter(manager, "this$0");
    try {
      if (manager.active) {
        // The count is read once before sending, so a change that arrives during the send is not
        // marked synced and is handled by its own task. Example: two setters 20 ms apart raise the
        // count 0→1→2. The first task sees 2, sends once and stores 2; the second sees no
        // difference and skips.
        long count = manager.changeCount;
        if (count != manager.lastSyncedCount) {
          manager.sdkContext.getUserLogGenerator().generateUserLog();
          manager.sdkContext.getLogSenderManager().sendRTLogs();
          manager.lastSyncedCount = count;
        }
      }
    } catch (Exception ex) {
      ex.getMessage();
    }
  }

  /** セグメントを全て削除するメソッド */
  @Override
  public final void clearUserSegmentAll() throws IOException {
    // Segments are read before clearing, so an already empty set counts as no change. An
    // IOException from clearing propagates before anything is counted.
    HashMap<String, String> segment = sdkContext.getUserDataAccessor().getUserSegmentAll();
    sdkContext.getUserDataAccessor().clearUserSegmentAll();
    if (segment.size() > 0) {
      changeCount++;
      scheduleSync();
    }
  }

  /**
   * デバイストークンを返却するメソッド
   *
   * @return デバイストークン
   */
  @Override
  public final String getDeviceToken() {
    return sdkContext.getUserDataAccessor().getDeviceToken();
  }

  /**
   * ログリンクＩＤを返却するメソッド
   *
   * @return ログリンクＩＤ
   */
  @Override
  public final String getLogLinkId() {
    return sdkContext.getUserDataAccessor().getLogLinkId();
  }

  /**
   * プッシュメンバーＩＤを返却するメソッド
   *
   * @return プッシュメンバーＩＤ
   */
  @Override
  public final String getPushMemberId() {
    return sdkContext.getUserDataAccessor().getPushMemberId();
  }

  /**
   * 指定キーのセグメントを返却するメソッド
   *
   * @param key : キー
   * @return セグメント
   */
  @Override
  public final String getUserSegment(final String key) {
    Intrinsics.checkNotNullParameter(key, "key");
    return sdkContext.getUserDataAccessor().getUserSegment(key);
  }

  /**
   * セグメントの全体を返却するメソッド
   *
   * @return セグメント
   */
  @Override
  public final HashMap getUserSegmentAll() {
    return sdkContext.getUserDataAccessor().getUserSegmentAll();
  }

  /**
   * デバイストークンをセットするメソッド
   *
   * @param value : 値
   */
  @Override
  public final void setDeviceToken(final String value) {
    // Intrinsics.areEqual handles null, so writing the value already stored, null included, counts
    // nothing and schedules nothing.
    if (!Intrinsics.areEqual(value, sdkContext.getUserDataAccessor().getDeviceToken())) {
      sdkContext.getUserDataAccessor().setDeviceToken(value);
      changeCount++;
      scheduleSync();
    }
  }

  /**
   * ログリンクＩＤをセットするメソッド
   *
   * @param value : 値
   */
  @Override
  public final void setLogLinkId(final String value) {
    if (!Intrinsics.areEqual(value, sdkContext.getUserDataAccessor().getLogLinkId())) {
      sdkContext.getUserDataAccessor().setLogLinkId(value);
      changeCount++;
      scheduleSync();
    }
  }

  /**
   * プッシュメンバーＩＤをセットするメソッド
   *
   * @param value : 値
   */
  @Override
  public final void setPushMemberId(final String value) {
    if (!Intrinsics.areEqual(value, sdkContext.getUserDataAccessor().getPushMemberId())) {
      sdkContext.getUserDataAccessor().setPushMemberId(value);
      changeCount++;
      scheduleSync();
    }
  }

  /**
   * 指定キーのセグメントをセットするメソッド
   *
   * @param key : キー
   * @param value : 値
   */
  @Override
  public final void setUserSegment(final String key, final String value) throws IOException {
    Intrinsics.checkNotNullParameter(key, "key");
    if (!Intrinsics.areEqual(value, sdkContext.getUserDataAccessor().getUserSegment(key))) {
      sdkContext.getUserDataAccessor().setUserSegment(key, value);
      changeCount++;
      scheduleSync();
    }
  }

  /**
   * SDK状態に応じて同期用スケジューラを開始・停止するメソッド
   *
   * @param sdkThread : SDKスレッド
   */
  @Override
  public final void updateState(final HandlerThread sdkThread) {
    Intrinsics.checkNotNullParameter(sdkThread, "sdkThread");
    boolean updatedActive;
    // WORK turns syncing on, LOADING keeps the previous setting, and every other state turns it
    // off.
    switch (sdkContext.getPpsdkStateAccessor().getPPSdkState()) {
      case WORK:
        updatedActive = true;
        break;
      case LOADING:
        updatedActive = active;
        break;
      default:
        updatedActive = false;
    }
    active = updatedActive;
    // An existing scheduler is kept, so repeated WORK updates never create a second thread.
    if (active) {
      if (scheduler != null) {
        return;
      }
      scheduler = Executors.newScheduledThreadPool(1);
    } else {
      if (scheduler != null) {
        ExecutorService scheduler = this.scheduler;
        if (scheduler != null) {
          // shutdown does not cancel tasks already queued, and they may still run; the active flag
          // set above makes them skip.
          scheduler.shutdown();
        }
      }
      scheduler = null;
    }
  }
}
