/*
 * Stand-in for the app's missing JNI library "native-lib", whose job was to hide secrets.
 * It hides and decodes nothing: the three SecretBuilder strings are empty and
 * TokenSingleton.rty returns its argument unchanged.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_tellaren_rndradio_common_utilities_SecretBuilder_firstString(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_tellaren_rndradio_common_utilities_SecretBuilder_secondString(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_tellaren_rndradio_common_utilities_SecretBuilder_thirdString(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_tellaren_rndradio_singletons_TokenSingleton_rty(JNIEnv *env, jclass cls, jstring s) {
    return s;
}
