/*
 * Wraps a native AAC decoder from the R3AACDecoder library, loaded when the class is first
 * initialized. Every call passes the same 1024-byte native_addr buffer as the native state, and
 * the sbr flag from the constructor goes to start and reset.
 */
package jp.solvolor.LibService;

import jp.solvolor.LibUtil.CancelChecker;

public class AACDecoder {
	static {
		System.loadLibrary("R3AACDecoder");
	}

	private final byte[] native_addr = new byte[1024];

	private native void startNative(byte[] native_addr, boolean sbr);

	private native void endNative(byte[] native_addr);

	private native void resetNative(byte[] native_addr, boolean sbr);

	private native int stepNative(byte[] native_addr, CancelChecker cc,
			byte input[], int offset, short output[]);

	public void end() {
		endNative(native_addr);
	}

	public void reset() {
		resetNative(native_addr, highQuality);
	}

	boolean highQuality;

	public AACDecoder(boolean sbr) {
		this.highQuality = sbr;
	}

	public void start() {
		startNative(native_addr, highQuality);
	}

	/**
	 * Returns whatever stepNative returns for input read from offset into output.
	 */
	public int decodeStep(CancelChecker cc, byte input[], int offset,
			short output[]) {
		return stepNative(native_addr, cc, input, offset, output);
	}
}
