/*
 * Stand-in for the device's GPU driver, for the start and the tests on the JVM (Robolectric has no EGL): the few
 * natives of the framework's EGLImpl that the app reaches (BitmapUtilities.getMaxTextureSize). It reports one
 * display with one config whose largest pbuffer is 4096 pixels wide, and renders nothing. The JVM loads the
 * framework's EGL classes outside Robolectric's sandbox, from the system class loader, so JNI_OnLoad binds these
 * functions to that EGLImpl.
 */
#include <jni.h>

static void nativeClassInit(JNIEnv *env, jclass clazz) {
}

static jlong getDisplay(JNIEnv *env, jobject egl, jobject display) {
    return 1;
}

static jboolean initialize(JNIEnv *env, jobject egl, jobject display, jintArray version) {
    return JNI_TRUE;
}

static jboolean getConfigs(JNIEnv *env, jobject egl, jobject display, jobjectArray configs, jint size, jintArray count) {
    jint one = 1;
    (*env)->SetIntArrayRegion(env, count, 0, 1, &one);
    return JNI_TRUE;
}

static jboolean getConfigAttrib(JNIEnv *env, jobject egl, jobject display, jobject config, jint attribute, jintArray value) {
    jint width = 4096;
    (*env)->SetIntArrayRegion(env, value, 0, 1, &width);
    return JNI_TRUE;
}

static jboolean terminate(JNIEnv *env, jobject egl, jobject display) {
    return JNI_TRUE;
}

#define DISPLAY "Ljavax/microedition/khronos/egl/EGLDisplay;"
#define CONFIG "Ljavax/microedition/khronos/egl/EGLConfig;"

static JNINativeMethod methods[] = {
    {"_nativeClassInit", "()V", (void *) nativeClassInit},
    {"_eglGetDisplay", "(Ljava/lang/Object;)J", (void *) getDisplay},
    {"eglInitialize", "(" DISPLAY "[I)Z", (void *) initialize},
    {"eglGetConfigs", "(" DISPLAY "[" CONFIG "I[I)Z", (void *) getConfigs},
    {"eglGetConfigAttrib", "(" DISPLAY CONFIG "I[I)Z", (void *) getConfigAttrib},
    {"eglTerminate", "(" DISPLAY ")Z", (void *) terminate},
};

static JNINativeMethod glMethods[] = {
    {"_nativeClassInit", "()V", (void *) nativeClassInit},
};

static void bind(JNIEnv *env, const char *name, JNINativeMethod *natives, int count) {
    jclass loaders = (*env)->FindClass(env, "java/lang/ClassLoader");
    jobject loader = (*env)->CallStaticObjectMethod(env, loaders,
            (*env)->GetStaticMethodID(env, loaders, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass clazz = (jclass) (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, loaders, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
            (*env)->NewStringUTF(env, name));
    (*env)->RegisterNatives(env, clazz, natives, count);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    bind(env, "com.google.android.gles_jni.EGLImpl", methods, sizeof(methods) / sizeof(methods[0]));
    bind(env, "com.google.android.gles_jni.GLImpl", glMethods, 1);
    return JNI_VERSION_1_6;
}
