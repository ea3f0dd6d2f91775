/*
 * Stand-in for android-gif-drawable's native library (libpl_droidsonroids_gif) on the host. The
 * AAR ships it only for Android ABIs; under Robolectric GifInfoHandle's loader then reaches
 * ReLinker, which is not on the class path, and the first GifDrawable throws NoClassDefFoundError.
 * Built by the build for the host as libpl_droidsonroids_gif.so.
 *
 * Only openFile, the one entry AdInterstitialView reaches (new GifDrawable(File)): no GIF decoder
 * here, so every file is answered with GifIOException (NOT_GIF_FILE for other formats, OPEN_FAILED
 * otherwise), the path on which the caller keeps the static picture it already shows.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void throwGifIOException(JNIEnv *env, int code, const char *message) {
    jclass cls = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
    if (cls == NULL) {
        return;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    if (init == NULL) {
        return;
    }
    jstring text = (*env)->NewStringUTF(env, message);
    jobject e = (*env)->NewObject(env, cls, init, code, text);
    if (e != NULL) {
        (*env)->Throw(env, (jthrowable) e);
    }
}

JNIEXPORT jlong JNICALL
Java_pl_droidsonroids_gif_GifInfoHandle_openFile(JNIEnv *env, jclass clazz, jstring path) {
    const char *name = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = name == NULL ? NULL : fopen(name, "rb");
    char header[6] = {0};
    size_t read = file == NULL ? 0 : fread(header, 1, sizeof(header), file);
    if (file != NULL) {
        fclose(file);
    }
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, name);
    }
    if (file == NULL) {
        throwGifIOException(env, 101, "no such file");
    } else if (read < 6 || (memcmp(header, "GIF87a", 6) != 0 && memcmp(header, "GIF89a", 6) != 0)) {
        throwGifIOException(env, 103, "not a GIF");
    } else {
        throwGifIOException(env, 101, "no GIF decoder on this host");
    }
    return 0;
}
