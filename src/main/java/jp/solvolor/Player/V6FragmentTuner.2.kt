package jp.solvolor.Player

/**
 * Object.wait and notify throw IllegalMonitorStateException unless the caller holds this object's
 * monitor, so both helpers lock first.
 */
fun Object.waitEx(ms: Long) {
	synchronized(this) {
		(this as Object).wait(ms)
	}
}

fun Object.notifyEx() {
	synchronized(this) {
		(this as Object).notify()
	}
}
