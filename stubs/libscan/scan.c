/*
 * STAND-IN for the scanner device's native protocol library "scan" (libscan.so).
 * The real library talks to the Wi-Fi scanner; this one answers the JNI calls of
 * com.jalvirio.scan.util.JNI as a connected scanner would, so the app's code can run on a
 * machine without the device. Its state is shared by every JNI instance: SetIP must come
 * before the protocol calls, SetMacAddr and ProtocolModuleInit before ProtocolCHAP.
 * CheckBoundary is real work: it finds the margins of the page in the RGB bytes it is given.
 */
#include <jni.h>
#include <string.h>

#define SCANNER_VERSION 12   /* above 9: the app runs CHAP */
#define SCANNER_BATTERY 80   /* charge level in percent */
#define SCANNER_DOCKED 1     /* 1: on the docking station, 0: standalone */
#define DARK_LEVEL 64        /* the docking station's background is darker than this */

static char ip[64];
static char mac[32];
static int version = -1;
static int module_ready = 0;

static void copy_string(JNIEnv *env, jstring s, char *dst, size_t size) {
	dst[0] = 0;
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	strncpy(dst, c, size - 1);
	dst[size - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_jalvirio_scan_util_JNI_SetIP(JNIEnv *env, jobject o, jstring s) {
	copy_string(env, s, ip, sizeof ip);
}

JNIEXPORT void JNICALL Java_com_jalvirio_scan_util_JNI_SetMacAddr(JNIEnv *env, jobject o, jstring s) {
	copy_string(env, s, mac, sizeof mac);
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolVersion(JNIEnv *env, jobject o, jbyteArray tx) {
	if (ip[0] == 0)
		return -1;
	version = SCANNER_VERSION;
	if (tx != NULL && (*env)->GetArrayLength(env, tx) > 0) {
		jbyte v = (jbyte) version;
		(*env)->SetByteArrayRegion(env, tx, 0, 1, &v);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_getVersion(JNIEnv *env, jobject o) {
	return version;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolModuleInit(JNIEnv *env, jobject o) {
	module_ready = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolModuleRelease(JNIEnv *env, jobject o) {
	module_ready = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolCHAP(JNIEnv *env, jobject o) {
	return (module_ready && mac[0] != 0) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolStartScan(JNIEnv *env, jobject o) {
	return ip[0] != 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolStopScan(JNIEnv *env, jobject o) {
	return ip[0] != 0 ? 0 : -1;
}

JNIEXPORT jbyte JNICALL Java_com_jalvirio_scan_util_JNI_GetBattery(JNIEnv *env, jobject o) {
	return SCANNER_BATTERY;
}

JNIEXPORT jint JNICALL Java_com_jalvirio_scan_util_JNI_ProtocolGetScannerBattery(JNIEnv *env, jobject o,
		jbyteArray battery, jbyteArray slot) {
	jbyte b = SCANNER_BATTERY, s = SCANNER_DOCKED;
	if (battery != NULL && (*env)->GetArrayLength(env, battery) > 0)
		(*env)->SetByteArrayRegion(env, battery, 0, 1, &b);
	if (slot != NULL && (*env)->GetArrayLength(env, slot) > 0)
		(*env)->SetByteArrayRegion(env, slot, 0, 1, &s);
	return 0;
}

static jint get_int(JNIEnv *env, jobject o, jclass c, const char *name) {
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"));
}

static void set_int(JNIEnv *env, jobject o, jclass c, const char *name, jint v) {
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
}

/*
 * A pixel belongs to the page when it is brighter than the dark background. The offsets are
 * the first page column and row, and one past the last: left..right and top..bottom hold the
 * page. A strip with no page pixel gets an empty box (left = width, right = 0, top = height,
 * bottom = 0).
 */
JNIEXPORT jobject JNICALL Java_com_jalvirio_scan_util_JNI_CheckBoundary(JNIEnv *env, jobject o,
		jbyteArray rgb, jobject info) {
	jclass c = (*env)->GetObjectClass(env, info);
	int w = get_int(env, info, c, "width"), h = get_int(env, info, c, "height");
	int left = w, right = 0, top = h, bottom = 0;
	if (rgb != NULL && w > 0 && h > 0 && (*env)->GetArrayLength(env, rgb) >= w * h * 3) {
		jbyte *p = (*env)->GetByteArrayElements(env, rgb, NULL);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				unsigned char *px = (unsigned char *) p + (y * w + x) * 3;
				int luma = (px[0] * 299 + px[1] * 587 + px[2] * 114) / 1000;
				if (luma > DARK_LEVEL) {
					if (x < left) left = x;
					if (x + 1 > right) right = x + 1;
					if (y < top) top = y;
					if (y + 1 > bottom) bottom = y + 1;
				}
			}
		}
		(*env)->ReleaseByteArrayElements(env, rgb, p, JNI_ABORT);
	}
	set_int(env, info, c, "leftOffset", left);
	set_int(env, info, c, "rightOffset", right);
	set_int(env, info, c, "topOffset", top);
	set_int(env, info, c, "bottomOffset", bottom);
	return info;
}
