/*
 * Stand-in for the game engine's native side (not rebuilt): receives DialogManager's responses and
 * prints each one (dialog id, button, line and the text decoded from windows-1251) to System.out.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_ru_caldebex_game_DialogManager_OnDialogResponse(JNIEnv *env, jobject dialog,
        jint dialogId, jint button, jint line, jbyteArray text)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID decode = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jstring decoded = (*env)->NewObject(env, stringClass, decode, text, (*env)->NewStringUTF(env, "windows-1251"));
    if (decoded == NULL) return;

    char head[128];
    snprintf(head, sizeof head, "OnDialogResponse dialog=%d button=%d line=%d text=", dialogId, button, line);
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject message = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, head), concat, decoded);

    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, systemClass,
            (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, message);
}
