/*
 * Stand-in for libuvcjni, the native half of com.ralbeto.uvc.uvccameradelegate.Native (the device's
 * library is not on this machine). It opens a shared frame mapping (POSIX shared memory
 * "/uvcjni-<pid>", i.e. /dev/shm/uvcjni-<pid> on Linux, mmap'ed read/write), writes each camera frame
 * into it and closes it. Layout: a 16-byte header in native byte order (uint32 frame length, uint32
 * kind 1 = compressed frame / 2 = Y, U, V planes one after the other, uint32 Y row stride, uint32
 * frame sequence, written last) followed by the frame bytes. The UVC HAL stand-in
 * (vendor.fih.hardware.logi_uvc.V1_0.LogiUVCDevice) reads that header on handleFrame.
 */
#include <jni.h>

#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define HEADER_SIZE 16
#define KIND_COMPRESSED 1
#define KIND_YUV_PLANES 2

struct frame_header {
    uint32_t length;
    uint32_t kind;
    uint32_t row_stride;
    uint32_t sequence;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t *g_map;
static size_t g_size;
static int g_fd = -1;
static uint32_t g_row_stride;
static uint32_t g_sequence;
static char g_name[64];

/* The readable bytes of a ByteBuffer (position..limit), direct or array-backed. */
struct span {
    uint8_t *data;
    size_t length;
    jbyteArray array;
};

static jint call_int(JNIEnv *env, jobject buffer, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    return method ? (*env)->CallIntMethod(env, buffer, method) : 0;
}

static int span_get(JNIEnv *env, jobject buffer, struct span *span)
{
    memset(span, 0, sizeof(*span));
    if (buffer == NULL) {
        return -1;
    }
    jint position = call_int(env, buffer, "position");
    jint limit = call_int(env, buffer, "limit");
    if ((*env)->ExceptionCheck(env) || limit < position) {
        return -1;
    }
    uint8_t *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        span->data = address + position;
        span->length = (size_t) (limit - position);
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID array_method = (*env)->GetMethodID(env, cls, "array", "()[B");
    jmethodID offset_method = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (array_method == NULL || offset_method == NULL) {
        return -1;
    }
    jbyteArray array = (*env)->CallObjectMethod(env, buffer, array_method);
    if ((*env)->ExceptionCheck(env) || array == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jint offset = (*env)->CallIntMethod(env, buffer, offset_method);
    uint8_t *elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    if (elements == NULL) {
        return -1;
    }
    span->array = array;
    span->data = elements + offset + position;
    span->length = (size_t) (limit - position);
    return 0;
}

static void span_release(JNIEnv *env, struct span *span)
{
    if (span->array != NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, span->array, span->data, JNI_ABORT);
        span->array = NULL;
    }
}

/* Copies what fits behind the header, from offset; returns the bytes copied. */
static size_t copy_in(size_t offset, const struct span *span)
{
    size_t room = g_size - HEADER_SIZE;
    if (offset >= room) {
        return 0;
    }
    size_t n = span->length < room - offset ? span->length : room - offset;
    memcpy(g_map + HEADER_SIZE + offset, span->data, n);
    return n;
}

static void publish(uint32_t length, uint32_t kind, uint32_t row_stride)
{
    struct frame_header *header = (struct frame_header *) g_map;
    header->length = length;
    header->kind = kind;
    header->row_stride = row_stride;
    __atomic_store_n(&header->sequence, ++g_sequence, __ATOMIC_RELEASE);
}

JNIEXPORT jint JNICALL
Java_com_ralbeto_uvc_uvccameradelegate_Native_MapFileOpen(JNIEnv *env, jclass cls, jint map_file_size)
{
    (void) env;
    (void) cls;
    jint result;
    pthread_mutex_lock(&g_lock);
    if (g_map != NULL) {
        result = g_fd;
    } else if (map_file_size <= HEADER_SIZE) {
        result = -1;
    } else {
        snprintf(g_name, sizeof(g_name), "/uvcjni-%d", (int) getpid());
        int fd = shm_open(g_name, O_RDWR | O_CREAT, 0600);
        void *map = MAP_FAILED;
        if (fd >= 0 && ftruncate(fd, map_file_size) == 0) {
            map = mmap(NULL, (size_t) map_file_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
        }
        if (map == MAP_FAILED) {
            if (fd >= 0) {
                close(fd);
                shm_unlink(g_name);
            }
            result = -1;
        } else {
            g_map = map;
            g_size = (size_t) map_file_size;
            g_fd = fd;
            g_sequence = 0;
            memset(g_map, 0, HEADER_SIZE);
            result = fd;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_ralbeto_uvc_uvccameradelegate_Native_MapFileBufferWrite(JNIEnv *env, jclass cls, jobject data)
{
    (void) cls;
    struct span span;
    if (span_get(env, data, &span) != 0) {
        return -1;
    }
    jint result = -1;
    pthread_mutex_lock(&g_lock);
    if (g_map != NULL) {
        size_t n = copy_in(0, &span);
        publish((uint32_t) n, KIND_COMPRESSED, 0);
        result = (jint) n;
    }
    pthread_mutex_unlock(&g_lock);
    span_release(env, &span);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_ralbeto_uvc_uvccameradelegate_Native_MapFileBufferWriteYuvRowStride(JNIEnv *env, jclass cls,
        jint row_stride)
{
    (void) env;
    (void) cls;
    pthread_mutex_lock(&g_lock);
    g_row_stride = (uint32_t) row_stride;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_ralbeto_uvc_uvccameradelegate_Native_MapFileBufferWriteYuv(JNIEnv *env, jclass cls,
        jobject y, jobject u, jobject v)
{
    (void) cls;
    struct span planes[3];
    jobject buffers[3] = { y, u, v };
    int got = 0;
    for (; got < 3; got++) {
        if (span_get(env, buffers[got], &planes[got]) != 0) {
            break;
        }
    }
    jint result = -1;
    if (got == 3) {
        pthread_mutex_lock(&g_lock);
        if (g_map != NULL) {
            size_t offset = 0;
            for (int i = 0; i < 3; i++) {
                offset += copy_in(offset, &planes[i]);
            }
            publish((uint32_t) offset, KIND_YUV_PLANES, g_row_stride);
            result = (jint) offset;
        }
        pthread_mutex_unlock(&g_lock);
    }
    for (int i = 0; i < got; i++) {
        span_release(env, &planes[i]);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_com_ralbeto_uvc_uvccameradelegate_Native_MapFileClose(JNIEnv *env, jclass cls, jint fd)
{
    (void) env;
    (void) cls;
    jint result = -1;
    pthread_mutex_lock(&g_lock);
    if (g_map != NULL && fd == g_fd) {
        munmap(g_map, g_size);
        close(g_fd);
        shm_unlink(g_name);
        g_map = NULL;
        g_size = 0;
        g_fd = -1;
        result = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}
