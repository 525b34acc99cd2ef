/* Stand-in for the game engine's native half: implements GameSDK's natives and records each call in GameNative. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE_CLASS "com/zenranex/nativehalf/GameNative"

/*
 * Appends name and each argument, joined by "|", to GameNative.calls. kinds has one letter per
 * argument: 'i' for a jint, 's' for a jstring (a null one is written "null").
 */
static void record(JNIEnv *env, const char *name, const char *kinds, ...)
{
	size_t cap = strlen(name) + 1, len;
	char *buf = malloc(cap);
	va_list ap;
	const char *k;

	if (buf == NULL)
		return;
	strcpy(buf, name);
	len = strlen(buf);
	va_start(ap, kinds);
	for (k = kinds; *k; k++) {
		char num[16];
		const char *part = "null";
		const char *utf = NULL;
		jstring js = NULL;
		size_t plen;
		char *grown;

		if (*k == 'i') {
			snprintf(num, sizeof num, "%d", (int) va_arg(ap, jint));
			part = num;
		} else {
			js = va_arg(ap, jstring);
			if (js != NULL)
				utf = (*env)->GetStringUTFChars(env, js, NULL);
			if (utf != NULL)
				part = utf;
		}
		plen = strlen(part);
		grown = realloc(buf, len + plen + 2);
		if (grown != NULL) {
			buf = grown;
			buf[len++] = '|';
			memcpy(buf + len, part, plen + 1);
			len += plen;
		}
		if (utf != NULL)
			(*env)->ReleaseStringUTFChars(env, js, utf);
	}
	va_end(ap);

	jclass cls = (*env)->FindClass(env, NATIVE_CLASS);
	if (cls != NULL) {
		jfieldID fid = (*env)->GetStaticFieldID(env, cls, "calls", "Ljava/util/List;");
		jobject list = (*env)->GetStaticObjectField(env, cls, fid);
		jclass listCls = (*env)->FindClass(env, "java/util/List");
		jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
		jstring entry = (*env)->NewStringUTF(env, buf);
		(*env)->CallBooleanMethod(env, list, add, entry);
		(*env)->DeleteLocalRef(env, entry);
		(*env)->DeleteLocalRef(env, listCls);
		(*env)->DeleteLocalRef(env, list);
		(*env)->DeleteLocalRef(env, cls);
	}
	free(buf);
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_shareResultHandler(JNIEnv *env, jclass clazz, jint code)
{
	record(env, "shareResultHandler", "i", code);
}

JNIEXPORT jstring JNICALL
Java_com_zenranex_sdk_GameSDK_cstvGetUserInfoStrCallBack(JNIEnv *env, jclass clazz)
{
	jclass cls;
	jfieldID fid;
	jobject id;

	record(env, "cstvGetUserInfoStrCallBack", "");
	cls = (*env)->FindClass(env, NATIVE_CLASS);
	if (cls == NULL)
		return NULL;
	fid = (*env)->GetStaticFieldID(env, cls, "playerId", "Ljava/lang/String;");
	id = (*env)->GetStaticObjectField(env, cls, fid);
	(*env)->DeleteLocalRef(env, cls);
	return (jstring) id;
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_cstvStartOnlineRecordCallBack(JNIEnv *env, jclass clazz, jint code, jstring msg)
{
	record(env, "cstvStartOnlineRecordCallBack", "is", code, msg);
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_exitSdkCb(JNIEnv *env, jclass clazz)
{
	record(env, "exitSdkCb", "");
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_initCb(JNIEnv *env, jclass clazz, jint code, jstring channel)
{
	record(env, "initCb", "is", code, channel);
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_loginCb(JNIEnv *env, jclass clazz, jint code, jstring channel,
		jstring userId, jstring session)
{
	record(env, "loginCb", "isss", code, channel, userId, session);
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_logoutCb(JNIEnv *env, jclass clazz, jint code)
{
	record(env, "logoutCb", "i", code);
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_payCb(JNIEnv *env, jclass clazz, jint code, jstring order)
{
	record(env, "payCb", "is", code, order);
}

JNIEXPORT void JNICALL
Java_com_zenranex_sdk_GameSDK_switchAccountCb(JNIEnv *env, jclass clazz, jint code, jstring channel,
		jstring userId, jstring session)
{
	record(env, "switchAccountCb", "isss", code, channel, userId, session);
}
