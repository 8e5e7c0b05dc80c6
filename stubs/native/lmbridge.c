/* Stand-in for the engine's input bridge (liblmbridge.so): prints what it receives and returns 0.
 * Boost's affinity call sets the thread's CPU affinity for real; mask 0 means all CPUs. */
#define _GNU_SOURCE
#include <jni.h>
#include <sched.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_org_libsdl_app_MyGame_nativeBridgeInit(JNIEnv *env, jclass cls, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    printf("bridge: settings at %s\n", s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

static void input(const char *what, float *last, jint code, float lx, float ly, float rx, float ry,
                  float llx, float lly) {
    float now[7] = { (float) code, lx, ly, rx, ry, llx, lly };
    if (memcmp(now, last, sizeof now) == 0) return;
    memcpy(last, now, sizeof now);
    printf("bridge: %s %d %.2f %.2f %.2f %.2f %.2f %.2f\n", what, code, lx, ly, rx, ry, llx, lly);
    fflush(stdout);
}

static float lastInput[7], lastPad[7];

JNIEXPORT void JNICALL Java_org_libsdl_app_MyGame_nativeBridgeInput(JNIEnv *env, jclass cls, jint code,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat llx, jfloat lly) {
    input("input", lastInput, code, lx, ly, rx, ry, llx, lly);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_MyGame_nativeTouchPad(JNIEnv *env, jclass cls, jint code,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat llx, jfloat lly) {
    input("touch pad", lastPad, code, lx, ly, rx, ry, llx, lly);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_Boost_nativeSetAffinity(JNIEnv *env, jclass cls, jint tid, jlong mask) {
    cpu_set_t set;
    CPU_ZERO(&set);
    long n = sysconf(_SC_NPROCESSORS_CONF);
    for (int i = 0; i < n && i < 64; i++)
        if (mask == 0 || (mask >> i) & 1) CPU_SET(i, &set);
    int r = sched_setaffinity(tid, sizeof set, &set);
    printf("bridge: affinity of thread %d to mask %llx: %s\n", tid, (unsigned long long) mask, r == 0 ? "set" : "refused");
    fflush(stdout);
    return 0;
}
