/*
 * Fills, once at class load, an array indexed by PP3CPPSdkState ordinal with WORK 1, STOP 2,
 * REMOTE_STOP 3 and LOADING 4; unlisted constants read 0.
 */
package jp.co.evvetro.ppsdk.core.manager;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;

/** PP3CPPSdkState の ordinal から switch 用の番号への対応表 */
public abstract class PpSdkStateMapC {
  public static final int[] $SwitchMap$jp$co$evvetro$ppsdk$core$interfaces$PP3CPPSdkState;

  static {
    int[] map = new int[PP3CPPSdkState.values().length];
    try {
      // The catch around each entry means a constant missing at run time only leaves its slot 0
      // instead of failing the class.
      map[PP3CPPSdkState.WORK.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      map[PP3CPPSdkState.STOP.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      map[PP3CPPSdkState.REMOTE_STOP.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      map[PP3CPPSdkState.LOADING.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$jp$co$evvetro$ppsdk$core$interfaces$PP3CPPSdkState = map;
  }
}
