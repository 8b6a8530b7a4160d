/*
 * Small working replacement of the native stream library mjpeg_jni (served by no registry),
 * written from its caller utils.StreamClient. Only the three natives StreamClient calls exist.
 *
 * streamStartServer runs on StreamClient's server thread: it binds a UDP socket on
 * 127.0.0.1:9000 and loops until streamStopServer. Datagrams:
 *   [1][JPEG bytes]          -> static functionPicture(byte[] jpeg, long timeStamp ms, byte 1)
 *   [2][int32 big-endian N]  -> static functionMessage(int N)
 * streamSendCommand sends bytes (length 0 = the whole array) to the sender of the last frame.
 * streamStopServer ends the loop (flag + 100 ms receive time-out) and waits until the socket
 * is closed, so a new streamStartServer can bind again.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/time.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define PORT 9000
#define MAX_DATAGRAM 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t closed = PTHREAD_COND_INITIALIZER;
static int sock = -1;
static volatile int running = 0;
static struct sockaddr_in peer;
static int has_peer = 0;
static pthread_t server;

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT void JNICALL
Java_com_mitabex_drones_utils_StreamClient_streamStartServer(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID picture = (*env)->GetStaticMethodID(env, cls, "functionPicture", "([BJB)I");
    jmethodID message = (*env)->GetStaticMethodID(env, cls, "functionMessage", "(I)I");
    if (picture == NULL || message == NULL) return;

    int s = socket(AF_INET, SOCK_DGRAM, 0);
    if (s < 0) return;
    int one = 1;
    struct timeval tv = {0, 100 * 1000};
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(PORT);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    if (bind(s, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(s);
        return;
    }
    unsigned char *buf = malloc(MAX_DATAGRAM);
    pthread_mutex_lock(&lock);
    sock = s;
    server = pthread_self();
    has_peer = 0;
    running = 1;
    pthread_mutex_unlock(&lock);

    while (running) {
        struct sockaddr_in from;
        socklen_t fromlen = sizeof(from);
        ssize_t n = recvfrom(s, buf, MAX_DATAGRAM, 0, (struct sockaddr *) &from, &fromlen);
        if (n < 1 || !running) continue;
        if (buf[0] == 1) {
            struct timeval now;
            gettimeofday(&now, NULL);
            pthread_mutex_lock(&lock);
            peer = from;
            has_peer = 1;
            pthread_mutex_unlock(&lock);
            jbyteArray data = (*env)->NewByteArray(env, (jsize) (n - 1));
            (*env)->SetByteArrayRegion(env, data, 0, (jsize) (n - 1), (const jbyte *) buf + 1);
            (*env)->CallStaticIntMethod(env, cls, picture, data,
                    (jlong) now.tv_sec * 1000 + now.tv_usec / 1000, (jbyte) 1);
            clear_exception(env);
            (*env)->DeleteLocalRef(env, data);
        } else if (buf[0] == 2 && n >= 5) {
            jint value = (jint) (((uint32_t) buf[1] << 24) | ((uint32_t) buf[2] << 16)
                    | ((uint32_t) buf[3] << 8) | buf[4]);
            (*env)->CallStaticIntMethod(env, cls, message, value);
            clear_exception(env);
        }
    }

    pthread_mutex_lock(&lock);
    close(s);
    sock = -1;
    pthread_cond_broadcast(&closed);
    pthread_mutex_unlock(&lock);
    free(buf);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jint JNICALL
Java_com_mitabex_drones_utils_StreamClient_streamStopServer(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    running = 0;
    /* called from a callback on the server thread itself: the loop ends after it returns */
    while (sock >= 0 && !pthread_equal(pthread_self(), server)) pthread_cond_wait(&closed, &lock);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_mitabex_drones_utils_StreamClient_streamSendCommand(JNIEnv *env, jobject thiz,
                                                             jbyteArray buf, jint length) {
    jsize size = (*env)->GetArrayLength(env, buf);
    if (length <= 0 || length > size) length = size;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    int sent = -1;
    pthread_mutex_lock(&lock);
    if (sock >= 0 && has_peer)
        sent = (int) sendto(sock, bytes, (size_t) length, 0, (struct sockaddr *) &peer, sizeof(peer));
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    return sent;
}
