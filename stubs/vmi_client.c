/*
 * Stand-in for the native engine libvmi_client.so (JNI natives of
 * com.pelsavio.virdroid.service.UniaEngine), which cannot be had here.
 *
 * connect and rmxConnect start a thread of their own, attached to the JVM, and return at once.
 * That thread calls onStartConnect, connects to host:port, sends
 *   HELLO <vnc token> <rmx1|rmx2> <gateway host or -> <gateway port>\n
 * calls onFinishConnect, calls onUniaImageReady on each "IMAGE" line from the phone, and calls
 * onDisconnect(0) when the phone closes the connection (not after the client's own disconnect).
 * Frames to the phone: settings = byte 203, 4-byte big-endian length, UTF-8 text; key event =
 * byte 4, down flag, 0, 0, 4-byte big-endian keysym. In RMX 1.0 writeData passes the frames the
 * Java code built; in RMX 2.0 sendSettingMsg and sendKeyEvent build them here.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <semaphore.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *g_vm;
static jobject g_engine;                /* the UniaEngine whose callbacks are called */
static pthread_mutex_t g_write_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int g_sock = -1;
static volatile int g_closing;          /* set by the client's own disconnect */
static volatile int g_ended = 1;
static sem_t g_attached;                /* posted once a new connection thread is attached */

/* what the last connect was given, kept for reconnect */
static struct {
    char host[256], token[256], gw_host[256], mode[8];
    int port, gw_port;
} g_conn;

static void callback(JNIEnv *env, const char *name, int reason)
{
    jclass cls = (*env)->GetObjectClass(env, g_engine);
    if (strcmp(name, "onDisconnect") == 0) {
        (*env)->CallVoidMethod(env, g_engine, (*env)->GetMethodID(env, cls, name, "(I)V"), reason);
    } else {
        (*env)->CallVoidMethod(env, g_engine, (*env)->GetMethodID(env, cls, name, "()V"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static int send_all(const void *data, size_t len)
{
    const char *p = data;
    int ok = g_sock >= 0;
    pthread_mutex_lock(&g_write_lock);
    while (ok && len > 0) {
        ssize_t n = send(g_sock, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            ok = 0;
        } else {
            p += n;
            len -= n;
        }
    }
    pthread_mutex_unlock(&g_write_lock);
    return ok;
}

static int open_socket(const char *host, int port)
{
    struct addrinfo hints = { 0 }, *res, *ai;
    char service[16];
    int fd = -1;

    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void *connection_thread(void *arg)
{
    JNIEnv *env;
    char hello[1024], line[256];
    size_t used = 0;
    int fd;

    (void) arg;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    sem_post(&g_attached);
    callback(env, "onStartConnect", 0);

    fd = open_socket(g_conn.host, g_conn.port);
    if (fd < 0) {
        fprintf(stderr, "vmi_client: cannot connect to %s:%d\n", g_conn.host, g_conn.port);
        callback(env, "onDisconnect", 1);
        (*g_vm)->DetachCurrentThread(g_vm);
        return NULL;
    }
    g_sock = fd;
    g_ended = 0;
    snprintf(hello, sizeof(hello), "HELLO %s %s %s %d\n", g_conn.token, g_conn.mode,
             g_conn.gw_host[0] ? g_conn.gw_host : "-", g_conn.gw_port);
    send_all(hello, strlen(hello));
    callback(env, "onFinishConnect", 0);

    for (;;) {
        char c;
        ssize_t n = recv(fd, &c, 1, 0);
        if (n <= 0) {
            break;
        }
        if (c != '\n') {
            if (used < sizeof(line) - 1) {
                line[used++] = c;
            }
            continue;
        }
        line[used] = '\0';
        used = 0;
        if (strcmp(line, "IMAGE") == 0) {
            callback(env, "onUniaImageReady", 0);
        }
    }

    g_ended = 1;
    g_sock = -1;
    close(fd);
    if (!g_closing) {
        callback(env, "onDisconnect", 0);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t size)
{
    dst[0] = '\0';
    if (s != NULL) {
        const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(dst, size, "%s", utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
}

/* starts the connection thread with g_conn; returns once it is attached, since the attached thread
 * keeps the JVM alive after the Java threads have ended */
static int start_thread(void)
{
    pthread_t thread;

    g_closing = 0;
    if (pthread_create(&thread, NULL, connection_thread, NULL) != 0) {
        return 0;
    }
    pthread_detach(thread);
    sem_wait(&g_attached);
    return 1;
}

static void start_connection(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring token,
                             jstring gw_ip, jint gw_port, const char *mode)
{
    if (g_engine == NULL) {
        g_engine = (*env)->NewGlobalRef(env, thiz);
    }
    copy_jstring(env, ip, g_conn.host, sizeof(g_conn.host));
    copy_jstring(env, token, g_conn.token, sizeof(g_conn.token));
    copy_jstring(env, gw_ip, g_conn.gw_host, sizeof(g_conn.gw_host));
    snprintf(g_conn.mode, sizeof(g_conn.mode), "%s", mode);
    g_conn.port = port;
    g_conn.gw_port = gw_port;
    start_thread();
}

static void stop_connection(void)
{
    g_closing = 1;
    if (g_sock >= 0) {
        shutdown(g_sock, SHUT_RDWR);
    }
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_init(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    sem_init(&g_attached, 0, 0);
    return (*env)->GetJavaVM(env, &g_vm) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_deinit(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    stop_connection();
    if (g_engine != NULL) {
        (*env)->DeleteGlobalRef(env, g_engine);
        g_engine = NULL;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_initCtx(JNIEnv *env, jobject thiz,
        jint phone_wid, jint phone_hei, jint max_wid, jint max_hei)
{
    /* no screen to size: the stand-in draws nothing */
    (void) env; (void) thiz; (void) phone_wid; (void) phone_hei; (void) max_wid; (void) max_hei;
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_connect(JNIEnv *env, jobject thiz,
        jstring ip, jint port, jstring token, jstring gw_ip, jint gw_port, jint keep_alive_time)
{
    (void) keep_alive_time;
    start_connection(env, thiz, ip, port, token, gw_ip, gw_port, "rmx1");
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_rmxConnect(JNIEnv *env, jobject thiz,
        jstring ip, jint port, jstring token, jstring gw_ip, jint gw_port, jboolean chunk_encode)
{
    (void) chunk_encode;
    start_connection(env, thiz, ip, port, token, gw_ip, gw_port, "rmx2");
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_disconnect(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    stop_connection();
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_rmxDisconnect(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    stop_connection();
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_reconnect(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return g_engine != NULL && g_ended && start_thread() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_isEngineEnd(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return g_ended ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_writeData(JNIEnv *env, jobject thiz,
        jbyteArray data, jint size)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (void) thiz;
    send_all(bytes, size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_sendSettingMsg(JNIEnv *env, jclass cls,
        jstring settings)
{
    const char *utf = (*env)->GetStringUTFChars(env, settings, NULL);
    size_t len = strlen(utf);
    unsigned char *frame = malloc(5 + len);

    (void) cls;
    frame[0] = 203;
    frame[1] = (len >> 24) & 0xff;
    frame[2] = (len >> 16) & 0xff;
    frame[3] = (len >> 8) & 0xff;
    frame[4] = len & 0xff;
    memcpy(frame + 5, utf, len);
    send_all(frame, 5 + len);
    free(frame);
    (*env)->ReleaseStringUTFChars(env, settings, utf);
}

JNIEXPORT void JNICALL Java_com_pelsavio_virdroid_service_UniaEngine_sendKeyEvent(JNIEnv *env, jclass cls,
        jint key_code, jboolean down)
{
    unsigned char frame[8] = { 4, down ? 1 : 0, 0, 0,
        (key_code >> 24) & 0xff, (key_code >> 16) & 0xff, (key_code >> 8) & 0xff, key_code & 0xff };

    (void) env; (void) cls;
    send_all(frame, sizeof(frame));
}
