/*
 * Stand-in for the native library "health", the app's engine and renderer, which can't be had here.
 * It implements each native method that the Java and Kotlin code declares, and nothing else:
 * - each callback records its name and arguments as one line under the log tag "libhealth";
 * - each query answers from a Java system property that a run sets (0 or false when unset):
 *   health.toolbarColor, health.navigationBarColor (numbers, 0x... allowed), health.kioskMode,
 *   health.kioskAlwaysOn, health.disablePlayServicesCheck, health.volumeKeyHandled (true/false);
 * - GetNativeCallback returns a fixed non-zero handle.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int engine; /* its address is the handle */

/* String.valueOf(obj) into out */
static const char *text(JNIEnv *env, jobject obj, char *out, size_t size)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, cls, valueOf, obj);
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

static void record(JNIEnv *env, const char *fmt, ...)
{
    char line[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "libhealth"), (*env)->NewStringUTF(env, line));
}

static const char *setting(JNIEnv *env, const char *name, char *out, size_t size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    return value ? text(env, value, out, size) : "";
}

static jboolean flag(JNIEnv *env, const char *name)
{
    char buf[64];
    return strcmp(setting(env, name, buf, sizeof buf), "true") == 0;
}

static jint number(JNIEnv *env, const char *name)
{
    char buf[64];
    return (jint)strtoul(setting(env, name, buf, sizeof buf), NULL, 0);
}

#define TEXT(obj) text(env, obj, (char[4096]){0}, 4096)
#define ACTIVITY(name) Java_com_belsavex_life365_diary_HealthActivity_##name
#define PICKER(name) Java_com_belsavex_imagepicker_ImagePicker_##name

/* HealthActivity */
JNIEXPORT jlong JNICALL ACTIVITY(GetNativeCallback)(JNIEnv *env, jclass c)
{
    record(env, "GetNativeCallback() = %p", (void *)&engine);
    return (jlong)(size_t)&engine;
}

JNIEXPORT jboolean JNICALL ACTIVITY(onVolumeKey)(JNIEnv *env, jclass c, jboolean up)
{
    jboolean handled = flag(env, "health.volumeKeyHandled");
    record(env, "onVolumeKey(%s) = %s", up ? "true" : "false", handled ? "true" : "false");
    return handled;
}

#define RESULT(name) \
JNIEXPORT jboolean JNICALL ACTIVITY(name)(JNIEnv *env, jclass c, jboolean result) \
{ \
    record(env, #name "(%s)", result ? "true" : "false"); \
    return JNI_TRUE; \
}
RESULT(onLocationServicesResult)
RESULT(onBluetoothRequestResult)
RESULT(onPermissionResult)
RESULT(onUsbPermissionResult)

JNIEXPORT void JNICALL ACTIVITY(onFileShared)(JNIEnv *env, jclass c, jstring filename, jstring original)
{
    record(env, "onFileShared(%s, %s)", TEXT(filename), TEXT(original));
}

JNIEXPORT jboolean JNICALL ACTIVITY(isDisabledGooglePlayServicesCheck)(JNIEnv *env, jclass c)
{
    return flag(env, "health.disablePlayServicesCheck");
}

JNIEXPORT jint JNICALL ACTIVITY(getToolbarColor)(JNIEnv *env, jclass c)
{
    return number(env, "health.toolbarColor");
}

JNIEXPORT jint JNICALL ACTIVITY(getNavigationBarColor)(JNIEnv *env, jclass c)
{
    return number(env, "health.navigationBarColor");
}

JNIEXPORT jboolean JNICALL ACTIVITY(isKioskModeActive)(JNIEnv *env, jclass c)
{
    return flag(env, "health.kioskMode");
}

JNIEXPORT jboolean JNICALL ACTIVITY(isKioskAlwaysOnModeActive)(JNIEnv *env, jclass c)
{
    return flag(env, "health.kioskAlwaysOn");
}

JNIEXPORT void JNICALL ACTIVITY(onNotificationAction)(JNIEnv *env, jclass c, jint actionId, jstring json)
{
    record(env, "onNotificationAction(%d, %s)", actionId, TEXT(json));
}

JNIEXPORT void JNICALL ACTIVITY(onUriIntent)(JNIEnv *env, jclass c, jstring url)
{
    record(env, "onUriIntent(%s)", TEXT(url));
}

JNIEXPORT void JNICALL ACTIVITY(onExternalParam)(JNIEnv *env, jclass c, jstring url)
{
    record(env, "onExternalParam(%s)", TEXT(url));
}

/* ImagePicker: a Kotlin object's external funs are instance methods */
static void bitmapSize(JNIEnv *env, jobject bitmap, int *w, int *h)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
}

JNIEXPORT void JNICALL PICKER(onBitmap)(JNIEnv *env, jobject picker, jlong listener, jobject bitmap)
{
    int w, h;
    bitmapSize(env, bitmap, &w, &h);
    record(env, "ImagePicker.onBitmap(%lld, %dx%d)", (long long)listener, w, h);
}

JNIEXPORT void JNICALL PICKER(onFileName)(JNIEnv *env, jobject picker, jlong listener, jstring name)
{
    record(env, "ImagePicker.onFileName(%lld, %s)", (long long)listener, TEXT(name));
}

JNIEXPORT void JNICALL PICKER(onThumbnail)(JNIEnv *env, jobject picker, jlong listener, jobject bitmap)
{
    int w, h;
    bitmapSize(env, bitmap, &w, &h);
    record(env, "ImagePicker.onThumbnail(%lld, %dx%d)", (long long)listener, w, h);
}

JNIEXPORT void JNICALL PICKER(onError)(JNIEnv *env, jobject picker, jlong listener, jint code)
{
    record(env, "ImagePicker.onError(%lld, %d)", (long long)listener, code);
}

/* LayoutEngineActivity */
JNIEXPORT void JNICALL Java_com_spb_layoutengine_LayoutEngineActivity_setEngineView(JNIEnv *env, jclass c, jlong ptr, jobject view)
{
    record(env, "setEngineView(%p, %s)", (void *)(size_t)ptr, TEXT(view));
}

JNIEXPORT void JNICALL Java_com_spb_layoutengine_LayoutEngineActivity_pauseTimers(JNIEnv *env, jclass c, jlong ptr)
{
    record(env, "pauseTimers(%p)", (void *)(size_t)ptr);
}

JNIEXPORT void JNICALL Java_com_spb_layoutengine_LayoutEngineActivity_resumeTimers(JNIEnv *env, jclass c, jlong ptr)
{
    record(env, "resumeTimers(%p)", (void *)(size_t)ptr);
}

/* HealthService, FcmListenerService, NFC */
JNIEXPORT void JNICALL Java_com_belsavex_life365_diary_HealthService_onTimersCheck(JNIEnv *env, jclass c)
{
    record(env, "onTimersCheck()");
}

JNIEXPORT void JNICALL Java_com_belsavex_life365_diary_FcmListenerService_setFCMRegistrationID(JNIEnv *env, jclass c, jstring token)
{
    record(env, "setFCMRegistrationID(%s)", TEXT(token));
}

JNIEXPORT void JNICALL Java_com_swissmedmobile_nfc_NFCDiscovery_onNFCTagReceived(JNIEnv *env, jclass c, jobject tag)
{
    record(env, "NFCDiscovery.onNFCTagReceived(%s)", TEXT(tag));
}

JNIEXPORT void JNICALL Java_com_swissmedmobile_nfc_NFCTransport_onNFCTagReceived(JNIEnv *env, jclass c, jobject tag)
{
    record(env, "NFCTransport.onNFCTagReceived(%s)", TEXT(tag));
}
