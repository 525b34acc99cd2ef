/* Stand-in for the function library (libcsfun.so) behind ParserJni: its version and the parser key it derives. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* The library's version and secret are compiled in; override with -DCSFUN_VERSION=n. */
#ifndef CSFUN_VERSION
#define CSFUN_VERSION 1
#endif
#ifndef CSFUN_SECRET
#define CSFUN_SECRET "csfun-stand-in-secret"
#endif

JNIEXPORT jint JNICALL
Java_com_kascend_miroro_jni_ParserJni_getVersion(JNIEnv *env, jclass clazz)
{
	return CSFUN_VERSION;
}

/* FNV-1a 64 over the bytes, continuing from hash h. */
static unsigned long long fnv1a(unsigned long long h, const char *s)
{
	for (; *s; s++) {
		h ^= (unsigned char) *s;
		h *= 1099511628211ULL;
	}
	return h;
}

/* The key for a seed: 16 hex digits of FNV-1a 64 over the compiled-in secret followed by the seed. */
JNIEXPORT jstring JNICALL
Java_com_kascend_miroro_jni_ParserJni_getKey(JNIEnv *env, jclass clazz, jstring seed)
{
	unsigned long long h = fnv1a(14695981039346656037ULL, CSFUN_SECRET);
	char key[17];

	if (seed != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, seed, NULL);
		if (s != NULL) {
			h = fnv1a(h, s);
			(*env)->ReleaseStringUTFChars(env, seed, s);
		}
	}
	snprintf(key, sizeof key, "%016llx", h);
	return (*env)->NewStringUTF(env, key);
}
