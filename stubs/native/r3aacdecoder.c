/*
 * Stand-in for the app's native AAC decoder, libR3AACDecoder (not available), written from its
 * Java callers (jp.solvolor.LibService.AACDecoder and the DecodeThread of app.beacon.StreamEngine),
 * on Debian's libfaad2.
 *
 * What the callers expect:
 * - native_addr (byte[1024]) is the decoder's opaque state; this file keeps a small struct in it
 *   (the NeAACDecHandle pointer and whether the stream has been initialised). No global state.
 * - startNative(addr, sbr) opens the decoder (a failure throws, StreamEngine then stops with
 *   Error_Decoder); endNative(addr) releases it; resetNative(addr, sbr) starts again from fresh
 *   state, the next step re-reads the stream's ADTS header.
 * - sbr: true lets libfaad2 apply SBR, so an HE-AAC stream (24 kHz core) comes out at 48 kHz, the
 *   rate StreamEngine's AudioTrack uses for streaming; false keeps the core rate (24 kHz, the rate
 *   the older engine used without AAC+).
 * - stepNative(addr, cc, input, offset, output): the callers pass a whole HLS segment, input[0 ..
 *   offset) (offset is the block's data length), and a PCM block. All ADTS frames in it are decoded
 *   (an ID3 tag in front and bytes between frames are skipped; a partial frame at the end is
 *   dropped) into output as interleaved 16-bit stereo (mono is doubled, more channels are mixed
 *   down). Returns the number of shorts written, -1 when no frame could be decoded (the caller
 *   treats <= 0 as a decode error: it resets, retries once, then drops the block). cc.isCancelled()
 *   is asked before each frame; when it is true the step stops and returns what it has written
 *   (0 if cancelled before the first frame).
 *   Decoding stops when output is full. libfaad2 gives no samples for the first frame after
 *   start or reset (the filter bank's delay), so that block yields one frame less.
 */
#include <jni.h>
#include <neaacdec.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define STATE_MAGIC 0x52334141u /* "R3AA" */

typedef struct {
	uint32_t magic;
	uint8_t sbr;
	uint8_t initialised;
	NeAACDecHandle handle;
} DecoderState;

static int load_state(JNIEnv *env, jbyteArray addr, DecoderState *st)
{
	if (addr == NULL || (*env)->GetArrayLength(env, addr) < (jsize) sizeof(DecoderState))
		return 0;
	(*env)->GetByteArrayRegion(env, addr, 0, sizeof(DecoderState), (jbyte *) st);
	return st->magic == STATE_MAGIC && st->handle != NULL;
}

static void save_state(JNIEnv *env, jbyteArray addr, const DecoderState *st)
{
	(*env)->SetByteArrayRegion(env, addr, 0, sizeof(DecoderState), (const jbyte *) st);
}

static void throw_error(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

static NeAACDecHandle open_decoder(int sbr)
{
	NeAACDecHandle handle = NeAACDecOpen();
	if (handle == NULL)
		return NULL;
	NeAACDecConfigurationPtr conf = NeAACDecGetCurrentConfiguration(handle);
	conf->outputFormat = FAAD_FMT_16BIT;
	conf->downMatrix = 1;
	conf->dontUpSampleImplicitSBR = sbr ? 0 : 1;
	if (!NeAACDecSetConfiguration(handle, conf)) {
		NeAACDecClose(handle);
		return NULL;
	}
	return handle;
}

static void close_state(JNIEnv *env, jbyteArray addr)
{
	DecoderState st;
	if (load_state(env, addr, &st))
		NeAACDecClose(st.handle);
	if (addr != NULL && (*env)->GetArrayLength(env, addr) >= (jsize) sizeof(DecoderState)) {
		memset(&st, 0, sizeof st);
		save_state(env, addr, &st);
	}
}

static void open_state(JNIEnv *env, jbyteArray addr, jboolean sbr)
{
	if (addr == NULL || (*env)->GetArrayLength(env, addr) < (jsize) sizeof(DecoderState)) {
		throw_error(env, "R3AACDecoder: state buffer too small");
		return;
	}
	close_state(env, addr);
	DecoderState st;
	memset(&st, 0, sizeof st);
	st.handle = open_decoder(sbr);
	if (st.handle == NULL) {
		throw_error(env, "R3AACDecoder: libfaad2 decoder could not be opened");
		return;
	}
	st.magic = STATE_MAGIC;
	st.sbr = sbr ? 1 : 0;
	save_state(env, addr, &st);
}

/* ADTS frame length at p, or 0 if no ADTS header (syncword, layer 0) starts there. */
static long adts_frame_length(const unsigned char *p, long avail)
{
	if (avail < 7 || p[0] != 0xFF || (p[1] & 0xF6) != 0xF0)
		return 0;
	long n = ((long) (p[3] & 0x03) << 11) | ((long) p[4] << 3) | (p[5] >> 5);
	return n >= 7 ? n : 0;
}

/* The next position at or after pos where an ADTS frame starts, or len if none does. */
static long next_frame(const unsigned char *buf, long pos, long len)
{
	/* an ID3v2 tag (HLS packed audio carries its timestamp in one) is skipped whole */
	while (len - pos >= 10 && memcmp(buf + pos, "ID3", 3) == 0) {
		long size = ((long) (buf[pos + 6] & 0x7F) << 21) | ((long) (buf[pos + 7] & 0x7F) << 14)
				| ((long) (buf[pos + 8] & 0x7F) << 7) | (buf[pos + 9] & 0x7F);
		pos += 10 + size + ((buf[pos + 5] & 0x10) ? 10 : 0);
	}
	while (pos < len && adts_frame_length(buf + pos, len - pos) == 0)
		pos++;
	return pos < len ? pos : len;
}

static int is_cancelled(JNIEnv *env, jobject cc, jmethodID mid)
{
	if (cc == NULL || mid == NULL)
		return 0;
	return (*env)->CallBooleanMethod(env, cc, mid) ? 1 : 0;
}

JNIEXPORT void JNICALL Java_jp_solvolor_LibService_AACDecoder_startNative(JNIEnv *env, jobject self,
		jbyteArray native_addr, jboolean sbr)
{
	(void) self;
	open_state(env, native_addr, sbr);
}

JNIEXPORT void JNICALL Java_jp_solvolor_LibService_AACDecoder_endNative(JNIEnv *env, jobject self,
		jbyteArray native_addr)
{
	(void) self;
	close_state(env, native_addr);
}

JNIEXPORT void JNICALL Java_jp_solvolor_LibService_AACDecoder_resetNative(JNIEnv *env, jobject self,
		jbyteArray native_addr, jboolean sbr)
{
	(void) self;
	open_state(env, native_addr, sbr);
}

JNIEXPORT jint JNICALL Java_jp_solvolor_LibService_AACDecoder_stepNative(JNIEnv *env, jobject self,
		jbyteArray native_addr, jobject cc, jbyteArray input, jint offset, jshortArray output)
{
	(void) self;
	DecoderState st;
	if (!load_state(env, native_addr, &st) || input == NULL || output == NULL)
		return -1;

	long len = offset;
	jsize inputLength = (*env)->GetArrayLength(env, input);
	if (len > inputLength)
		len = inputLength;
	if (len <= 0)
		return 0;
	jsize capacity = (*env)->GetArrayLength(env, output);

	jmethodID isCancelled = NULL;
	if (cc != NULL) {
		jclass ccClass = (*env)->GetObjectClass(env, cc);
		isCancelled = (*env)->GetMethodID(env, ccClass, "isCancelled", "()Z");
		(*env)->DeleteLocalRef(env, ccClass);
		if (isCancelled == NULL)
			return -1;
	}

	unsigned char *buf = malloc(len);
	if (buf == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, input, 0, len, (jbyte *) buf);

	jint written = 0;
	int decodedFrames = 0;
	int cancelled = 0;
	short stereo[2048 * 2];
	long pos = next_frame(buf, 0, len);

	if (!st.initialised && pos < len) {
		unsigned long rate;
		unsigned char channels;
		long skip = NeAACDecInit(st.handle, buf + pos, len - pos, &rate, &channels);
		if (skip < 0) {
			free(buf);
			return -1;
		}
		pos += skip;
		st.initialised = 1;
		save_state(env, native_addr, &st);
	}

	while (pos < len) {
		pos = next_frame(buf, pos, len);
		long frameLength = adts_frame_length(buf + pos, len - pos);
		if (frameLength == 0 || pos + frameLength > len)
			break;
		if (is_cancelled(env, cc, isCancelled) || (*env)->ExceptionCheck(env)) {
			cancelled = 1;
			break;
		}

		NeAACDecFrameInfo info;
		short *pcm = NeAACDecDecode(st.handle, &info, buf + pos, frameLength);
		if (info.error != 0 || pcm == NULL) {
			pos++; /* resynchronise on the next syncword */
			continue;
		}
		pos += info.bytesconsumed > 0 ? (long) info.bytesconsumed : frameLength;
		decodedFrames++;
		if (info.samples == 0 || info.channels == 0)
			continue;

		/* interleaved 16-bit stereo: mono doubled, stereo as is (downMatrix folds 5.1 to two) */
		long frames = info.samples / info.channels;
		if (frames > 2048)
			frames = 2048;
		if (written + frames * 2 > capacity)
			break;
		for (long i = 0; i < frames; i++) {
			short l = pcm[i * info.channels];
			short r = info.channels > 1 ? pcm[i * info.channels + 1] : l;
			stereo[i * 2] = l;
			stereo[i * 2 + 1] = r;
		}
		(*env)->SetShortArrayRegion(env, output, written, frames * 2, stereo);
		written += frames * 2;
	}
	free(buf);
	if ((*env)->ExceptionCheck(env))
		return -1;
	if (written == 0 && decodedFrames == 0 && !cancelled)
		return -1;
	return written;
}
