#include <jni.h>

/* The key that the app's stored credentials are encrypted with (see com.dordefen.printerutility.util.CredentialCipher). */
static const char *SECRET_KEY = "Dp9rUt1lK3y2024x";

JNIEXPORT jstring JNICALL
Java_com_dordefen_printerutility_ui_splash_SplashActivity_secretKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SECRET_KEY);
}

JNIEXPORT jstring JNICALL
Java_com_dordefen_printerutility_ui_dashboard_DashboardActivity_00024Companion_secretKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SECRET_KEY);
}
