/*
 * Stand-in for Fresco's native "imagepipeline" library on the host. The fresco AAR ships
 * libimagepipeline.so only for Android ABIs; under Robolectric the JVM finds none, so Fresco's
 * NativeMemoryChunk (where downloaded image bytes are kept before decoding) can't load and no
 * network picture ever shows. Built by the build for the host as libimagepipeline.so and loaded
 * through NativeLoader / System.loadLibrary("imagepipeline").
 *
 * Only the memory-chunk functions: plain heap memory, copied to and from Java byte arrays.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jlong JNICALL
Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeAllocate(JNIEnv *env, jclass clazz, jint size) {
    void *memory = malloc(size > 0 ? (size_t) size : 1);
    if (memory == NULL) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL) {
            (*env)->ThrowNew(env, oom, "could not allocate a native memory chunk");
        }
        return 0;
    }
    return (jlong) (intptr_t) memory;
}

JNIEXPORT void JNICALL
Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeFree(JNIEnv *env, jclass clazz, jlong address) {
    free((void *) (intptr_t) address);
}

JNIEXPORT void JNICALL
Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeCopyToByteArray(JNIEnv *env, jclass clazz,
        jlong address, jbyteArray array, jint offset, jint count) {
    (*env)->SetByteArrayRegion(env, array, offset, count, (const jbyte *) (intptr_t) address);
}

JNIEXPORT void JNICALL
Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeCopyFromByteArray(JNIEnv *env, jclass clazz,
        jlong address, jbyteArray array, jint offset, jint count) {
    (*env)->GetByteArrayRegion(env, array, offset, count, (jbyte *) (intptr_t) address);
}

JNIEXPORT void JNICALL
Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeMemcpy(JNIEnv *env, jclass clazz,
        jlong destination, jlong source, jint count) {
    memmove((void *) (intptr_t) destination, (const void *) (intptr_t) source, (size_t) count);
}

JNIEXPORT jbyte JNICALL
Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_nativeReadByte(JNIEnv *env, jclass clazz, jlong address) {
    return *((jbyte *) (intptr_t) address);
}
