/*
 * Stand-in for liblogi_tone_generator_jni, the native half of
 * com.garnelix.platform.zoom.internal.LogiToneGenerator (the device's audio part is not on this
 * machine). It makes no sound: each generator keeps what it is given (stream type, volume,
 * frequencies, duration) in a context held in mNativeContext, and runs the tone's state as
 * LogiToneGenerator.TONE_STATE names it: INIT after setup, PLAYING after startTone, STOPPED after
 * stopTone or once a finite duration (ms) has run out, IDLE after release. isInited is true between
 * setup and release.
 */
#include <jni.h>

#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TONE_IDLE 0
#define TONE_INIT 1
#define TONE_PLAYING 3
#define TONE_STOPPED 5

struct tone {
    int inited;
    int state;
    int stream_type;
    int volume;
    int *frequencies;
    int frequency_count;
    int duration_ms; /* below 0: plays until stopped */
    struct timespec started;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

#define JNI_NAME(name) Java_com_garnelix_platform_zoom_internal_LogiToneGenerator_##name

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
    (*env)->DeleteLocalRef(env, cls);
    return field;
}

static struct tone *tone_of(JNIEnv *env, jobject thiz)
{
    return (struct tone *) (intptr_t) (*env)->GetLongField(env, thiz, context_field(env, thiz));
}

static long elapsed_ms(const struct timespec *since)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - since->tv_sec) * 1000L + (now.tv_nsec - since->tv_nsec) / 1000000L;
}

/* A finite tone that has run its duration is stopped. Called with g_lock held. */
static void update_state(struct tone *tone)
{
    if (tone->state == TONE_PLAYING && tone->duration_ms >= 0 && elapsed_ms(&tone->started) >= tone->duration_ms) {
        tone->state = TONE_STOPPED;
    }
}

JNIEXPORT void JNICALL JNI_NAME(native_1setup)(JNIEnv *env, jobject thiz, jint stream_type, jint volume)
{
    struct tone *tone = calloc(1, sizeof(*tone));
    if (tone == NULL) {
        return;
    }
    tone->inited = 1;
    tone->state = TONE_INIT;
    tone->stream_type = stream_type;
    tone->volume = volume;
    tone->duration_ms = -1;
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) (intptr_t) tone);
}

JNIEXPORT void JNICALL JNI_NAME(native_1finalize)(JNIEnv *env, jobject thiz)
{
    struct tone *tone = tone_of(env, thiz);
    if (tone != NULL) {
        (*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
        free(tone->frequencies);
        free(tone);
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(isInited)(JNIEnv *env, jobject thiz)
{
    struct tone *tone = tone_of(env, thiz);
    pthread_mutex_lock(&g_lock);
    jboolean inited = tone != NULL && tone->inited;
    pthread_mutex_unlock(&g_lock);
    return inited;
}

JNIEXPORT void JNICALL JNI_NAME(native_1setVolume)(JNIEnv *env, jobject thiz, jint volume)
{
    struct tone *tone = tone_of(env, thiz);
    if (tone != NULL) {
        pthread_mutex_lock(&g_lock);
        tone->volume = volume;
        pthread_mutex_unlock(&g_lock);
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(setFrequencyData)(JNIEnv *env, jobject thiz, jintArray frequencies)
{
    struct tone *tone = tone_of(env, thiz);
    jsize count = frequencies == NULL ? 0 : (*env)->GetArrayLength(env, frequencies);
    if (tone == NULL || count == 0) {
        return JNI_FALSE;
    }
    int *copy = malloc(count * sizeof(int));
    if (copy == NULL) {
        return JNI_FALSE;
    }
    (*env)->GetIntArrayRegion(env, frequencies, 0, count, (jint *) copy);
    pthread_mutex_lock(&g_lock);
    jboolean taken = tone->inited;
    if (taken) {
        free(tone->frequencies);
        tone->frequencies = copy;
        tone->frequency_count = count;
    }
    pthread_mutex_unlock(&g_lock);
    if (!taken) {
        free(copy);
    }
    return taken;
}

JNIEXPORT jint JNICALL JNI_NAME(getState)(JNIEnv *env, jobject thiz)
{
    struct tone *tone = tone_of(env, thiz);
    if (tone == NULL) {
        return TONE_IDLE;
    }
    pthread_mutex_lock(&g_lock);
    update_state(tone);
    jint state = tone->state;
    pthread_mutex_unlock(&g_lock);
    return state;
}

JNIEXPORT jboolean JNICALL JNI_NAME(startTone)(JNIEnv *env, jobject thiz, jint duration)
{
    struct tone *tone = tone_of(env, thiz);
    if (tone == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&g_lock);
    jboolean started = tone->inited;
    if (started) {
        tone->duration_ms = duration;
        clock_gettime(CLOCK_MONOTONIC, &tone->started);
        tone->state = TONE_PLAYING;
    }
    pthread_mutex_unlock(&g_lock);
    return started;
}

JNIEXPORT void JNICALL JNI_NAME(stopTone)(JNIEnv *env, jobject thiz)
{
    struct tone *tone = tone_of(env, thiz);
    if (tone != NULL) {
        pthread_mutex_lock(&g_lock);
        if (tone->state == TONE_PLAYING) {
            tone->state = TONE_STOPPED;
        }
        pthread_mutex_unlock(&g_lock);
    }
}

JNIEXPORT void JNICALL JNI_NAME(release)(JNIEnv *env, jobject thiz)
{
    struct tone *tone = tone_of(env, thiz);
    if (tone != NULL) {
        pthread_mutex_lock(&g_lock);
        tone->inited = 0;
        tone->state = TONE_IDLE;
        free(tone->frequencies);
        tone->frequencies = NULL;
        tone->frequency_count = 0;
        pthread_mutex_unlock(&g_lock);
    }
}
