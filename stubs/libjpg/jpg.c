/*
 * STAND-IN for the scanner app's native JPEG library "jpg" (libjpg.so): Scandirect's static
 * startCompressJpeg / myCompressJpeg / endCompressJpeg. It writes one JPEG, strip after strip
 * of ARGB pixels, and hands the real work to the system's libjpeg.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

static struct jpeg_compress_struct cinfo;
static struct jpeg_error_mgr jerr;
static FILE *out = NULL;
static JSAMPLE *row = NULL;

JNIEXPORT void JNICALL Java_com_jalvirio_scan_Scandirect_startCompressJpeg(JNIEnv *env, jclass c,
		jint width, jint height, jstring path) {
	if (out != NULL || width <= 0 || height <= 0)
		return;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	out = fopen(p, "wb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (out == NULL)
		return;
	cinfo.err = jpeg_std_error(&jerr);
	jpeg_create_compress(&cinfo);
	jpeg_stdio_dest(&cinfo, out);
	cinfo.image_width = width;
	cinfo.image_height = height;
	cinfo.input_components = 3;
	cinfo.in_color_space = JCS_RGB;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, 90, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	row = malloc(width * 3);
}

/* Writes rows lines of ARGB pixels, each as wide as the picture; lines past its height are dropped. */
JNIEXPORT void JNICALL Java_com_jalvirio_scan_Scandirect_myCompressJpeg(JNIEnv *env, jclass c,
		jintArray data, jint rows) {
	if (out == NULL || data == NULL)
		return;
	int w = cinfo.image_width;
	int len = (*env)->GetArrayLength(env, data);
	jint *px = (*env)->GetIntArrayElements(env, data, NULL);
	for (int y = 0; y < rows && (y + 1) * w <= len && cinfo.next_scanline < cinfo.image_height; y++) {
		for (int x = 0; x < w; x++) {
			jint v = px[y * w + x];
			row[x * 3] = (v >> 16) & 0xff;
			row[x * 3 + 1] = (v >> 8) & 0xff;
			row[x * 3 + 2] = v & 0xff;
		}
		JSAMPROW r = row;
		jpeg_write_scanlines(&cinfo, &r, 1);
	}
	(*env)->ReleaseIntArrayElements(env, data, px, JNI_ABORT);
}

/* Lines the strips did not fill are written white, so the file is always a whole picture. */
JNIEXPORT void JNICALL Java_com_jalvirio_scan_Scandirect_endCompressJpeg(JNIEnv *env, jclass c) {
	if (out == NULL)
		return;
	for (unsigned x = 0; x < cinfo.image_width * 3; x++)
		row[x] = 0xff;
	while (cinfo.next_scanline < cinfo.image_height) {
		JSAMPROW r = row;
		jpeg_write_scanlines(&cinfo, &r, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	fclose(out);
	out = NULL;
	free(row);
	row = NULL;
}
