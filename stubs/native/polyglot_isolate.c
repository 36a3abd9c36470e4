/*
 * Stand-in for the native polyglot isolate library, which can't be had here. It gives the native
 * methods of StackPointerRetriever and PolyglotNativeIsolateHandler a plain working body: the
 * stack pointer of the calling thread, and "isolates" that are blocks of memory recording their
 * isolation domain; no isolate runs in them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct isolate {
    jint isolation_domain;
    struct isolate *next;
} isolate;

static isolate *isolates;
static pthread_mutex_t isolates_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jlong JNICALL Java_com_oracle_truffle_polyglot_isolate_StackPointerRetriever_getStackPointer(JNIEnv *env, jclass clazz) {
    return (jlong) (uintptr_t) __builtin_frame_address(0);
}

/* Returns the address of a new isolate whose first field is its isolation domain. */
JNIEXPORT jlong JNICALL Java_com_oracle_truffle_polyglot_isolate_PolyglotNativeIsolateHandler_createIsolate(JNIEnv *env, jclass clazz, jint isolation_domain) {
    isolate *created = malloc(sizeof(isolate));
    if (created == NULL) {
        jclass exception = (*env)->FindClass(env, "com/oracle/truffle/polyglot/isolate/PolyglotIsolateCreateException");
        if (exception != NULL) {
            (*env)->ThrowNew(env, exception, "Out of memory while creating an isolate.");
        }
        return 0;
    }
    created->isolation_domain = isolation_domain;
    pthread_mutex_lock(&isolates_lock);
    created->next = isolates;
    isolates = created;
    pthread_mutex_unlock(&isolates_lock);
    return (jlong) (uintptr_t) created;
}

/* Releases an isolate that createIsolate made: 0, or -1 for an address that it never gave. */
JNIEXPORT jint JNICALL Java_com_oracle_truffle_polyglot_isolate_PolyglotNativeIsolateHandler_tearDownIsolate(JNIEnv *env, jclass clazz, jlong isolate_thread_address) {
    isolate **link;
    pthread_mutex_lock(&isolates_lock);
    for (link = &isolates; *link != NULL; link = &(*link)->next) {
        if ((jlong) (uintptr_t) *link == isolate_thread_address) {
            isolate *released = *link;
            *link = released->next;
            pthread_mutex_unlock(&isolates_lock);
            free(released);
            return 0;
        }
    }
    pthread_mutex_unlock(&isolates_lock);
    return -1;
}
