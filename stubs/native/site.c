/*
 * Stand-in for the app's native "site" library (libsite.so, which resolves a video site's script
 * into play urls; not in the repository). Built by the build for the host as libsite.so and loaded
 * by com.bravovio.script.ScriptUtils through System.loadLibrary("site").
 *
 * The backend replacement serves as a site's "script" the play url itself. This stand-in reads a
 * script as lines: each non-empty line is one url, optionally followed by a space and its duration
 * in seconds. No backup urls, headers or byte ranges are given.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_URLS 64

typedef struct {
    char *script;
    int count;
    char *urls[MAX_URLS];
    char *durations[MAX_URLS];
} SiteState;

static char last_error[256] = "";

static void set_error(const char *message) {
    strncpy(last_error, message, sizeof(last_error) - 1);
    last_error[sizeof(last_error) - 1] = '\0';
}

static char *copy_range(const char *start, size_t length) {
    char *out = (char *) malloc(length + 1);
    memcpy(out, start, length);
    out[length] = '\0';
    return out;
}

static void free_state(SiteState *state) {
    int i;
    for (i = 0; i < state->count; i++) {
        free(state->urls[i]);
        free(state->durations[i]);
    }
    free(state->script);
    free(state);
}

JNIEXPORT jlong JNICALL
Java_com_bravovio_script_ScriptUtils_nativeDoString(JNIEnv *env, jclass clazz, jstring script, jboolean tsParsing) {
    const char *text;
    const char *p;
    SiteState *state;
    if (script == NULL) {
        set_error("no script");
        return 0;
    }
    text = (*env)->GetStringUTFChars(env, script, NULL);
    state = (SiteState *) calloc(1, sizeof(SiteState));
    state->script = strdup(text);
    (*env)->ReleaseStringUTFChars(env, script, text);

    p = state->script;
    while (*p && state->count < MAX_URLS) {
        const char *end = strchr(p, '\n');
        const char *stop = end ? end : p + strlen(p);
        const char *space;
        while (p < stop && (*p == ' ' || *p == '\t' || *p == '\r')) p++;
        while (stop > p && (stop[-1] == ' ' || stop[-1] == '\t' || stop[-1] == '\r')) stop--;
        if (stop > p) {
            space = memchr(p, ' ', (size_t) (stop - p));
            if (space) {
                state->urls[state->count] = copy_range(p, (size_t) (space - p));
                state->durations[state->count] = copy_range(space + 1, (size_t) (stop - space - 1));
            } else {
                state->urls[state->count] = copy_range(p, (size_t) (stop - p));
                state->durations[state->count] = strdup("0");
            }
            state->count++;
        }
        if (!end) break;
        p = end + 1;
    }
    if (state->count == 0) {
        set_error("the script gives no url");
        free_state(state);
        return 0;
    }
    last_error[0] = '\0';
    return (jlong) (intptr_t) state;
}

JNIEXPORT jobjectArray JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetUrls(JNIEnv *env, jclass clazz, jlong handle, jboolean forceReload,
                                                   jboolean allowFallback, jboolean preferHttps) {
    SiteState *state = (SiteState *) (intptr_t) handle;
    jclass stringClass;
    jobjectArray out;
    int i;
    if (state == NULL) {
        return NULL;
    }
    /* the first half holds the urls, the second half their durations in seconds */
    stringClass = (*env)->FindClass(env, "java/lang/String");
    out = (*env)->NewObjectArray(env, state->count * 2, stringClass, NULL);
    for (i = 0; i < state->count; i++) {
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, state->urls[i]));
        (*env)->SetObjectArrayElement(env, out, state->count + i, (*env)->NewStringUTF(env, state->durations[i]));
    }
    return out;
}

JNIEXPORT jstring JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetSegmentUrl(JNIEnv *env, jclass clazz, jlong handle, jint index) {
    SiteState *state = (SiteState *) (intptr_t) handle;
    if (state == NULL || index < 0 || index >= state->count) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, state->urls[index]);
}

/* The file extension of the first url ("mp4", "m3u8", ...), or null. */
JNIEXPORT jstring JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetSuffix(JNIEnv *env, jclass clazz, jlong handle) {
    SiteState *state = (SiteState *) (intptr_t) handle;
    const char *url;
    const char *end;
    const char *dot;
    const char *p;
    if (state == NULL || state->count == 0) {
        return NULL;
    }
    url = state->urls[0];
    end = url + strcspn(url, "?#");
    dot = NULL;
    for (p = url; p < end; p++) {
        if (*p == '.') dot = p;
        if (*p == '/') dot = NULL;
    }
    if (dot == NULL || dot + 1 >= end) {
        return NULL;
    }
    {
        char *suffix = copy_range(dot + 1, (size_t) (end - dot - 1));
        jstring result = (*env)->NewStringUTF(env, suffix);
        free(suffix);
        return result;
    }
}

JNIEXPORT jstring JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetResult(JNIEnv *env, jclass clazz, jlong handle) {
    SiteState *state = (SiteState *) (intptr_t) handle;
    return state == NULL ? NULL : (*env)->NewStringUTF(env, state->script);
}

JNIEXPORT jobjectArray JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetBackupUrls(JNIEnv *env, jclass clazz, jlong handle) {
    return NULL;
}

JNIEXPORT jobjectArray JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetHeaders(JNIEnv *env, jclass clazz, jlong handle) {
    return NULL;
}

JNIEXPORT jintArray JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetBytes(JNIEnv *env, jclass clazz, jlong handle) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_bravovio_script_ScriptUtils_nativeGetErrorMessage(JNIEnv *env, jclass clazz) {
    return last_error[0] ? (*env)->NewStringUTF(env, last_error) : NULL;
}

JNIEXPORT void JNICALL
Java_com_bravovio_script_ScriptUtils_nativeCloseState(JNIEnv *env, jclass clazz, jlong handle) {
    SiteState *state = (SiteState *) (intptr_t) handle;
    if (state != NULL) {
        free_state(state);
    }
}
