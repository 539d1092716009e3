/*
 * Stand-in for the z/OS native library ThreadSecurity, which sets the calling thread's security environment
 * to a user signed on with a PassTicket for an application. Here it changes no identity: it checks the user
 * ID, application name and PassTicket as the z/OS service would receive them, reports through the Java
 * class's logNative, and answers 0 or the code ThreadSecurity maps to EINVAL.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Level numbers read by com.ibm.dbb.build.internal.jni.LogNative (slf4j's own). */
#define LEVEL_DEBUG 10
#define LEVEL_ERROR 40

/* Return codes as ThreadSecurity's table maps them. */
#define RC_OK 0
#define RC_EINVAL 2

static void logNative(JNIEnv *env, jclass cls, int level, const char *message) {
	jmethodID method = (*env)->GetStaticMethodID(env, cls, "logNative", "([BI)V");
	if (method == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jsize length = (jsize) strlen(message);
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	if (bytes == NULL)
		return;
	(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) message);
	(*env)->CallStaticVoidMethod(env, cls, method, bytes, (jint) level);
	(*env)->DeleteLocalRef(env, bytes);
}

/*
 * Copies a name of 1 to 8 characters into out (NUL-terminated) when every character is one RACF allows
 * (letters, digits, @, #, $); with exactLength, the name must have 8 characters. Answers 1 when valid.
 */
static int copyName(JNIEnv *env, jbyteArray array, int exactLength, char out[9]) {
	if (array == NULL)
		return 0;
	jsize length = (*env)->GetArrayLength(env, array);
	if (length < 1 || length > 8 || (exactLength && length != 8))
		return 0;
	(*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) out);
	out[length] = '\0';
	for (jsize i = 0; i < length; i++) {
		char c = out[i];
		if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '@' || c == '#' || c == '$'))
			return 0;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_ibm_dbb_build_ext_buildprocess_ThreadSecurity_setThreadSecurity(JNIEnv *env,
		jclass cls, jbyteArray userId, jbyteArray applId, jbyteArray passTicket) {
	char user[9], appl[9], ticket[9], message[128];
	if (!copyName(env, userId, 0, user) || !copyName(env, applId, 0, appl) || !copyName(env, passTicket, 1, ticket)) {
		logNative(env, cls, LEVEL_ERROR, "ThreadSecurity: the user ID, application name or PassTicket is not valid");
		return RC_EINVAL;
	}
	snprintf(message, sizeof message, "ThreadSecurity: thread security set for user %s, application %s", user, appl);
	logNative(env, cls, LEVEL_DEBUG, message);
	return RC_OK;
}
