/*
 * Stand-in for the native class-loader library SignalingProxy.so, which is not part of the
 * source. org.apache.log4j.Classloader loads it from the working directory and asks it for the
 * bytes of classes that are not on the classpath. Every class of the program is on the classpath,
 * so this stand-in holds no classes: it answers every request with ClassNotFoundException.
 */
#include <jni.h>

JNIEXPORT jclass JNICALL Java_org_apache_log4j_Classloader_loadClassData(JNIEnv *env, jobject self,
		jstring className, jstring productName, jstring productVersion)
{
	const char *name = (*env)->GetStringUTFChars(env, className, NULL);
	jclass exception = (*env)->FindClass(env, "java/lang/ClassNotFoundException");
	(*env)->ThrowNew(env, exception, name);
	(*env)->ReleaseStringUTFChars(env, className, name);
	return NULL;
}
