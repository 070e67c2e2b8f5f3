/*
 * Example native host of EMVELINKWrapper: it starts a JVM on the project's classpath, registers the
 * wrapper's callbacks (each prints what it receives), opens the control on a terminal.properties
 * and runs one sale, then prints the result, TVR, TSI and AID from the wrapper's getters.
 *
 * Usage (from the folder that holds properties/): emvelink-host <classpath> <terminal.properties>
 * run.sh beside this file builds it and runs it against the card reader stand-in.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define HOST 1 /* the handle the wrapper passes back on every callback */

static void print_string(JNIEnv *env, jstring s)
{
	const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	printf("\"%s\"\n", text ? text : "");
	if (text)
		(*env)->ReleaseStringUTFChars(env, s, text);
	fflush(stdout);
}

static void JNICALL raise_log_event(JNIEnv *env, jobject self, jint host, jstring info)
{
	printf("RaiseLogEvent(%d) ", host);
	print_string(env, info);
}

static void JNICALL raise_status_update(JNIEnv *env, jobject self, jint host, jint status)
{
	printf("RaiseStatusUpdate(%d) %d\n", host, status);
	fflush(stdout);
}

static void JNICALL raise_error_event(JNIEnv *env, jobject self, jint host, jint res, jstring text)
{
	printf("RaiseErrorEvent(%d) %d ", host, res);
	print_string(env, text);
}

static void JNICALL raise_server_status_update(JNIEnv *env, jobject self, jint host, jint event)
{
	printf("EmvelinkServerStatusUpdateListener.RaiseStatusUpdate(%d) %d\n", host, event);
	fflush(stdout);
}

static JNINativeMethod wrapper_natives[] = {
	{"RaiseLogEvent", "(ILjava/lang/String;)V", (void *) raise_log_event},
	{"RaiseStatusUpdate", "(II)V", (void *) raise_status_update},
	{"RaiseErrorEvent", "(IILjava/lang/String;)V", (void *) raise_error_event},
};

static JNINativeMethod listener_natives[] = {
	{"RaiseStatusUpdate", "(II)V", (void *) raise_server_status_update},
};

static JNIEnv *jni; /* the main thread's JNI interface */

/* Stops the example on a Java exception, printing it. */
static void check(const char *step)
{
	if ((*jni)->ExceptionCheck(jni)) {
		fprintf(stderr, "%s failed:\n", step);
		(*jni)->ExceptionDescribe(jni);
		exit(1);
	}
}

static jmethodID method(jclass c, const char *name, const char *signature)
{
	jmethodID m = (*jni)->GetMethodID(jni, c, name, signature);
	check(name);
	return m;
}

/* Calls a String getter of the wrapper and prints it after the label. */
static void print_getter(jobject wrapper, jclass c, const char *label, const char *name)
{
	jstring s = (jstring) (*jni)->CallObjectMethod(jni, wrapper, method(c, name, "()Ljava/lang/String;"));
	check(name);
	printf(" %s=", label);
	const char *text = (*jni)->GetStringUTFChars(jni, s, NULL);
	printf("%s", text);
	(*jni)->ReleaseStringUTFChars(jni, s, text);
}

int main(int argc, char **argv)
{
	if (argc != 3) {
		fprintf(stderr, "usage: %s <classpath> <terminal.properties>\n", argv[0]);
		return 2;
	}
	char classpath[8192];
	snprintf(classpath, sizeof classpath, "-Djava.class.path=%s", argv[1]);
	JavaVMOption options[] = {{classpath, NULL}};
	JavaVMInitArgs vm_args = {JNI_VERSION_1_8, 1, options, JNI_FALSE};
	JavaVM *jvm;
	if (JNI_CreateJavaVM(&jvm, (void **) &jni, &vm_args) != JNI_OK) {
		fprintf(stderr, "cannot start the JVM\n");
		return 1;
	}

	jclass wrapper_class = (*jni)->FindClass(jni, "EMVELINKWrapper");
	check("FindClass EMVELINKWrapper");
	(*jni)->RegisterNatives(jni, wrapper_class, wrapper_natives, 3);
	check("RegisterNatives EMVELINKWrapper");
	jclass listener_class = (*jni)->FindClass(jni, "sts/businesslogic/EmvelinkServerStatusUpdateListener");
	check("FindClass EmvelinkServerStatusUpdateListener");
	(*jni)->RegisterNatives(jni, listener_class, listener_natives, 1);
	check("RegisterNatives EmvelinkServerStatusUpdateListener");

	jobject wrapper = (*jni)->NewObject(jni, wrapper_class, method(wrapper_class, "<init>", "()V"));
	check("new EMVELINKWrapper");
	(*jni)->CallVoidMethod(jni, wrapper, method(wrapper_class, "setHost", "(I)V"), HOST);
	check("setHost");
	jobject emvelink = (*jni)->CallObjectMethod(jni, wrapper,
			method(wrapper_class, "getEMVELINK", "()Ljpos/EMVELINK;"));
	check("getEMVELINK");

	/* open, claim and enable the control, then one goods sale of 60.00 (online) */
	jclass c = (*jni)->GetObjectClass(jni, emvelink);
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "open", "(Ljava/lang/String;)V"),
			(*jni)->NewStringUTF(jni, argv[2]));
	check("open");
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "claim", "(I)V"), 5000);
	check("claim");
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "setDeviceEnabled", "(Z)V"), JNI_TRUE);
	check("setDeviceEnabled");
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "setTransactionType", "(I)V"), 0);
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "setAmount", "(J)V"), (jlong) 6000);
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "setAmountOther", "(J)V"), (jlong) 0);
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "setChipStripeOrKeyed", "(I)V"), 5);
	check("sale settings");
	(*jni)->CallVoidMethod(jni, emvelink, method(c, "authorizeSales", "(Ljava/lang/String;I)V"),
			(*jni)->NewStringUTF(jni, "A1"), 5000);
	check("authorizeSales");
	jint result = (*jni)->CallIntMethod(jni, emvelink, method(c, "getTransactionResult", "()I"));
	check("getTransactionResult");

	printf("sale A1 result=%d", result);
	print_getter(wrapper, wrapper_class, "TVR", "getTerminalVerificationResults");
	print_getter(wrapper, wrapper_class, "TSI", "getTransactStatusInformation");
	print_getter(wrapper, wrapper_class, "AID", "getApplID");
	printf("\n");
	fflush(stdout);

	(*jni)->CallVoidMethod(jni, emvelink, method(c, "close", "()V"));
	check("close");
	return 0;
}
