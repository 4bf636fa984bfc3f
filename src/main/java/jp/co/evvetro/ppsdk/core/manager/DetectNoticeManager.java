/*
 * Keeps one callback per event type, keyed by the enum constant's name, and runs it on the
 * caller's thread when that event is triggered.
 */
package jp.co.evvetro.ppsdk.core.manager;

import kotlin.jvm.functions.Function1;

import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNotificeManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity;

import kotlin.jvm.internal.Intrinsics;

/** イベント種別ごとに登録された関数を保持し、呼び出すクラス */
public final class DetectNoticeManager implements PP3CDetectNotificeManagerIF {
  public final HashMap listeners;

  public DetectNoticeManager() {
    this.listeners = new HashMap();
  }

  @Override
  public final void setEvent(PP3CLibraryRelayDataEntity.EventType type, Function1 eventFunction) {
    Intrinsics.checkNotNullParameter(type, "type");
    Intrinsics.checkNotNullParameter(eventFunction, "eventFunction");
    // Registering again for the same type replaces the earlier callback.
    listeners.put(type.name(), eventFunction);
  }

  @Override
  public final boolean triggerEvent(
      PP3CLibraryRelayDataEntity.EventType type, PP3CLibraryRelayDataEntity data) {
    Intrinsics.checkNotNullParameter(type, "type");
    Intrinsics.checkNotNullParameter(data, "data");
    // Returns true whenever a callback is registered for the type and false otherwise, so callers
    // can tell whether the event was delivered.
    if (listeners.containsKey(type.name())) {
      Function1 listener = (Function1) listeners.get(type.name());
      if (listener != null) {
        listener.invoke(data);
      }
      return true;
    } else {
      return false;
    }
  }
}
