/* Stands for the launcher's native SN licence check (libSNCheck), which can't be had.
 * This stand-in always refuses: nativeGetSN gives no SN (false, so getSN returns ""),
 * nativeCheckSN accepts no code (false). */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_aldavia_launcher_activity_SNCheckNative_nativeGetSN(JNIEnv *env, jobject self, jobject param) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_aldavia_launcher_activity_SNCheckNative_nativeCheckSN(JNIEnv *env, jobject self, jobject param) {
    return JNI_FALSE;
}
