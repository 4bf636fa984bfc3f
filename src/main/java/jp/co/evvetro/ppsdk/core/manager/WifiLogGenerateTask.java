/*
 * A task with a fixed id that runs the generator's Wi-Fi log generation only while the generator's
 * scanEnabled flag is set.
 */
package jp.co.evvetro.ppsdk.core.manager;

import android.content.Context;

import java.io.IOException;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;

/** wifi情報取得タスク */
public final class WifiLogGenerateTask extends PP3CBaseTask {
  public final WifiLogGenerator generator;

  /**
   * Wifiログ生成タスククラス
   *
   * @param generator : WiFiLogGenerator
   */
  public WifiLogGenerateTask(final WifiLogGenerator generator) {
    super("PP3CWifiLogGenerator_WifiLogGenerateTask");
    Intrinsics.checkNotNullParameter(generator, "generator");
    String taskId = "PP3CWifiLogGenerator_WifiLogGenerateTask";
    Intrinsics.checkNotNullParameter(taskId, "taskId");
    this.generator = generator;
  }

  /**
   * タスクを実行するメソッド.
   * @param context コンテキスト
   */
  @Override
  public final int doTask(final Context context)
      throws IOException, JSONException {
    Intrinsics.checkNotNullParameter(context, "context");
    // Returns 1 whether or not generation ran, so the result does not show a skipped scan. An
    // IOException or JSONException from generateWifiLog propagates to the caller.
    if (!generator.scanEnabled) {
      return 1;
    }
    generator.generateWifiLog();
    return 1;
  }
}
