/*
 * Stand-in for libaicv, the native vision engine behind
 * com.garnelix.service.cvengineservice.CvEngineServiceDelegate (the device's engine is not on this
 * machine and no package replaces it). It does no vision: it keeps what it is told (cache directory,
 * started state, execution mode, person-counter mode, mainstream state, pause, cosmetic center, home
 * position) and answers from it. The people in view are the tests' world, set through
 * com.garnelix.stubs.aicv.AicvScene: while started, the engine counts them ten times a second (none
 * with the person counter DISABLED), reports the instant count and its average over the last second
 * through onPersonInstantCountChanged / onPersonAverageCountChanged when they change, from its own
 * thread, and answers the count getters from what it reported.
 * The mainstream start/stop it is told of while started is reported back through
 * onMainStreamStateChanged, as the engine reports its own mainstream state. VF recording is not
 * available (recordVf answers false).
 */
#include <jni.h>

#include <limits.h>
#include <stdarg.h>
#include <stdlib.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

#define START_OK 0     /* CVStartResult.OK */
#define START_FAILED 2 /* CVStartResult.FAILED */
#define COUNT_PERIOD_US 100000
#define AVERAGE_SAMPLES 10

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_cache_dir[PATH_MAX];
static int g_initialized;
static int g_started;
static int g_execution_mode;
static int g_person_counter_mode;
static int g_person_count_average;
static int g_person_count_instant;
static int g_mainstream_started;
static int g_paused;
static float g_cosmetic_pan, g_cosmetic_tilt;
static float g_home_pan, g_home_tilt, g_home_zoom;
static int g_people_in_view;
static unsigned g_run; /* changed by each start and stop; a counting thread ends when it changes */

struct counter {
    JavaVM *vm;
    jobject delegate;
    unsigned run;
};

#define JNI_NAME(name) Java_com_garnelix_service_cvengineservice_CvEngineServiceDelegate_##name

static void call_void(JNIEnv *env, jobject delegate, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, delegate);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    (*env)->DeleteLocalRef(env, cls);
    if (method == NULL) {
        return; /* NoSuchMethodError stays pending for the Java caller */
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, delegate, method, args);
    va_end(args);
}

static void *count_people(void *arg)
{
    struct counter *counter = arg;
    JNIEnv *env;
    int samples[AVERAGE_SAMPLES] = {0};
    int sum = 0;
    (*counter->vm)->AttachCurrentThreadAsDaemon(counter->vm, (void **) &env, NULL);
    for (unsigned n = 0;; n++) {
        pthread_mutex_lock(&g_lock);
        int running = g_run == counter->run;
        int instant = g_person_counter_mode ? g_people_in_view : 0;
        sum += instant - samples[n % AVERAGE_SAMPLES];
        samples[n % AVERAGE_SAMPLES] = instant;
        int average = (sum + AVERAGE_SAMPLES / 2) / AVERAGE_SAMPLES;
        int instant_changed = running && (n == 0 || instant != g_person_count_instant);
        int average_changed = running && (n == 0 || average != g_person_count_average);
        g_person_count_instant = instant_changed ? instant : g_person_count_instant;
        g_person_count_average = average_changed ? average : g_person_count_average;
        pthread_mutex_unlock(&g_lock);
        if (!running) {
            break;
        }
        if (instant_changed) {
            call_void(env, counter->delegate, "onPersonInstantCountChanged", "(I)V", (jint) instant);
        }
        if (average_changed) {
            call_void(env, counter->delegate, "onPersonAverageCountChanged", "(I)V", (jint) average);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        usleep(COUNT_PERIOD_US);
    }
    (*env)->DeleteGlobalRef(env, counter->delegate);
    (*counter->vm)->DetachCurrentThread(counter->vm);
    free(counter);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_garnelix_stubs_aicv_AicvScene_setPeopleInView(JNIEnv *env, jclass cls, jint people)
{
    (void) env;
    (void) cls;
    pthread_mutex_lock(&g_lock);
    g_people_in_view = people;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL JNI_NAME(init)(JNIEnv *env, jobject thiz, jstring cache_dir)
{
    (void) thiz;
    if (cache_dir == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, cache_dir, NULL);
    if (path == NULL) {
        return JNI_FALSE;
    }
    jboolean ok = access(path, R_OK | W_OK | X_OK) == 0 && strlen(path) < sizeof(g_cache_dir);
    pthread_mutex_lock(&g_lock);
    if (ok) {
        strcpy(g_cache_dir, path);
        g_initialized = 1;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, cache_dir, path);
    return ok;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeStart)(JNIEnv *env, jobject thiz, jobject frame_getter_factory,
        jint execution_mode, jint person_counter_mode)
{
    (void) frame_getter_factory;
    jint result = START_FAILED;
    struct counter *counter = malloc(sizeof(*counter));
    pthread_t thread;
    pthread_mutex_lock(&g_lock);
    if (g_initialized && counter != NULL && (*env)->GetJavaVM(env, &counter->vm) == JNI_OK) {
        g_started = 1;
        g_execution_mode = execution_mode;
        g_person_counter_mode = person_counter_mode;
        g_mainstream_started = 0;
        g_paused = 0;
        counter->delegate = (*env)->NewGlobalRef(env, thiz);
        counter->run = ++g_run;
        if (pthread_create(&thread, NULL, count_people, counter) == 0) {
            pthread_detach(thread);
            counter = NULL;
            result = START_OK;
        } else {
            (*env)->DeleteGlobalRef(env, counter->delegate);
            g_started = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(counter);
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(stop)(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_started = 0;
    g_run++;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL JNI_NAME(isStarted)(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    jboolean started = g_started ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return started;
}

JNIEXPORT void JNICALL JNI_NAME(setPersonCounterMode)(JNIEnv *env, jobject thiz, jint mode)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_person_counter_mode = mode;
    pthread_mutex_unlock(&g_lock);
}

#define GETTER(name, field)                                      \
    JNIEXPORT jint JNICALL JNI_NAME(name)(JNIEnv *env, jobject thiz) \
    {                                                            \
        (void) env;                                              \
        (void) thiz;                                             \
        pthread_mutex_lock(&g_lock);                             \
        jint value = field;                                      \
        pthread_mutex_unlock(&g_lock);                           \
        return value;                                            \
    }

GETTER(getPersonCounterMode, g_person_counter_mode)
GETTER(getPersonCountAverage, g_person_count_average)
GETTER(getPersonCountInstant, g_person_count_instant)
GETTER(getExecutionMode, g_execution_mode)

static void set_mainstream(JNIEnv *env, jobject thiz, int started)
{
    int changed;
    pthread_mutex_lock(&g_lock);
    changed = g_started && g_mainstream_started != started;
    if (changed) {
        g_mainstream_started = started;
    }
    pthread_mutex_unlock(&g_lock);
    if (changed) {
        call_void(env, thiz, "onMainStreamStateChanged", "(Z)V", (jboolean) (started ? JNI_TRUE : JNI_FALSE));
    }
}

JNIEXPORT void JNICALL JNI_NAME(notifyMainstreamStart)(JNIEnv *env, jobject thiz)
{
    set_mainstream(env, thiz, 1);
}

JNIEXPORT void JNICALL JNI_NAME(notifyMainstreamStop)(JNIEnv *env, jobject thiz)
{
    set_mainstream(env, thiz, 0);
}

JNIEXPORT void JNICALL JNI_NAME(notifyActivationRequested)(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_paused = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_NAME(notifyPause)(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_paused = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_NAME(setExecutionMode)(JNIEnv *env, jobject thiz, jint mode)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_execution_mode = mode;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_NAME(setCosmeticCenter)(JNIEnv *env, jobject thiz, jfloat pan, jfloat tilt)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_cosmetic_pan = pan;
    g_cosmetic_tilt = tilt;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_NAME(setHomePosition)(JNIEnv *env, jobject thiz, jfloat pan, jfloat tilt,
        jfloat zoom)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    g_home_pan = pan;
    g_home_tilt = tilt;
    g_home_zoom = zoom;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL JNI_NAME(recordVf)(JNIEnv *env, jobject thiz, jstring filename, jfloat fps,
        jfloat duration_sec, jint quality_percentage)
{
    (void) env;
    (void) thiz;
    (void) filename;
    (void) fps;
    (void) duration_sec;
    (void) quality_percentage;
    return JNI_FALSE;
}
