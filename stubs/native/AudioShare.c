/* Stand-in for the audio-sharing native library AudioRecordHelper loads: binds its natives and does nothing. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_tv_miroro_recordsdk_AudioRecordHelper__1nativeInit(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL
Java_tv_miroro_recordsdk_AudioRecordHelper__1nativeUninit(JNIEnv *env, jobject thiz)
{
}
