package jp.co.evvetro.ppsdk.core.manager;

import android.net.wifi.ScanResult;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** RSSIの強い順に並び替えるクラス */
public final class ScanResultComparator implements Comparator {
  /**
   * ScanResultを比較し、ソートするためのメソッド.
   *
   * @param left: ScanResult
   * @param right: ScanResult
   * @return Integer int値
   */
  @Override
  public final int compare(final Object left, final Object right) {
    // The arguments are swapped so that higher levels sort first, for example -40 before -70.
    return ComparisonsKt.compareValues(((ScanResult) right).level, ((ScanResult) left).level);
  }
}
