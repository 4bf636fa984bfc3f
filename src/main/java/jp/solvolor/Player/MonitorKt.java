/*
 * Static helpers that lock on the given object and either wake one thread waiting on it or wait on
 * it for up to the timeout in milliseconds, where 0 waits until notified.
 */
package jp.solvolor.Player;

public abstract class MonitorKt {
  public static final void notifyMonitor(Object $this$notifyMonitor) {
    
    synchronized ($this$notifyMonitor) {
      $this$notifyMonitor.notify();
      kotlin.Unit unit = kotlin.Unit.INSTANCE;
    
    }
}
  
  public static final 
    void waitMonitor(Object $this$waitMonitor, long timeoutMills) throws InterruptedException {
    
    synchronized ($this$waitMonitor) {
      $this$waitMonitor.wait(timeoutMills);
      kotlin.Unit unit = kotlin.Unit.INSTANCE;
    
    }
}
}
