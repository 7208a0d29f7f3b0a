/*
 * Stand-in for the native crash collector librifle.so, which no package serves. It keeps what
 * nativeInit hands it, and nativeCrash, in place of a caught signal, writes a dump file
 * <root>/<time>.dmp, fills a NativeCrashDescriptor and calls the callback's onCrash, then returns.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <unistd.h>

static jstring root_path;
static jobject crash_callback;

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeInit(JNIEnv *env, jclass clazz,
        jstring rootPath, jobject callback, jboolean consumeCrash, jboolean printOtherThread)
{
    if (root_path != NULL) {
        (*env)->DeleteGlobalRef(env, root_path);
        (*env)->DeleteGlobalRef(env, crash_callback);
    }
    root_path = (*env)->NewGlobalRef(env, rootPath);
    crash_callback = (*env)->NewGlobalRef(env, callback);
}

static void set_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, name, sig);
    if (sig[0] == 'I') {
        (*env)->SetIntField(env, obj, field, value.i);
    } else if (sig[0] == 'Z') {
        (*env)->SetBooleanField(env, obj, field, value.z);
    } else {
        (*env)->SetObjectField(env, obj, field, value.l);
    }
}

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeCrash(JNIEnv *env, jclass clazz)
{
    if (crash_callback == NULL) {
        return;
    }
    /* The calling thread's name, as Java knows it. */
    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class,
            (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;"));
    jstring thread_name = (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, thread_class, "getName", "()Ljava/lang/String;"));
    long tid = syscall(SYS_gettid);

    struct timeval now;
    gettimeofday(&now, NULL);
    long long millis = (long long) now.tv_sec * 1000 + now.tv_usec / 1000;
    const char *root = (*env)->GetStringUTFChars(env, root_path, NULL);
    const char *name = (*env)->GetStringUTFChars(env, thread_name, NULL);
    char path[4096];
    snprintf(path, sizeof(path), "%s/%lld.dmp", root, millis);
    FILE *dump = fopen(path, "w");
    jboolean succeeded = dump != NULL;
    if (dump != NULL) {
        succeeded = fprintf(dump, "native crash (stand-in)\ntime: %lld\nthread: %s (%ld)\n", millis, name, tid) > 0;
        succeeded = fclose(dump) == 0 && succeeded;
    }
    (*env)->ReleaseStringUTFChars(env, thread_name, name);
    (*env)->ReleaseStringUTFChars(env, root_path, root);

    /* FindClass here uses the class loader of NativeCollector, which declared this method. */
    jclass descriptor_class = (*env)->FindClass(env, "com/mm/rifle/NativeCrashDescriptor");
    jmethodID on_crash = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, crash_callback),
            "onCrash", "(Lcom/mm/rifle/NativeCrashDescriptor;)V");
    jobject descriptor = (*env)->NewObject(env, descriptor_class,
            (*env)->GetMethodID(env, descriptor_class, "<init>", "()V"));
    jvalue value;
    value.l = (*env)->NewStringUTF(env, path);
    set_field(env, descriptor, "dumpFilePath", "Ljava/lang/String;", value);
    value.l = thread_name;
    set_field(env, descriptor, "threadName", "Ljava/lang/String;", value);
    value.i = (jint) tid;
    set_field(env, descriptor, "threadId", "I", value);
    value.z = succeeded;
    set_field(env, descriptor, "succeeded", "Z", value);

    (*env)->CallVoidMethod(env, crash_callback, on_crash, descriptor);
}
