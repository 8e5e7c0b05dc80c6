/* Stand-in for the engine's texture-pack loader (liblmmods.so): prints the pack it is handed. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_org_libsdl_app_TexturePacks_nativeApply(JNIEnv *env, jclass cls, jstring dir) {
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    printf("mods: texture pack %s\n", s[0] ? s : "(none)");
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, dir, s);
    return 0;
}
