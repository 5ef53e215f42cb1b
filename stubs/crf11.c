/*
 * Stand-in for the native library crf11, which can't be had here. It implements with JNI the
 * natives of oracle.evc.io.lread that the client calls, as a line client over TCP to the server
 * named by the environment variable IPDOS_SERVER (host:port); the cnode name is not used. Each
 * lread object has its own connection and last error code. Built by the Maven build (pom.xml).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* lread's error codes */
enum { NOENV = 1, NCTX = 2, NCONN = 4, OBUF = 6, READF = 7, SENDF = 9, SUCC = 13, TIMEOUT = 14 };

static const char *texts[] = { "not initialized", "IPDOS_SERVER not set", "no connection context",
	"cannot create node", "cannot connect", "bad node name", "line too long", "read failed",
	"no newline", "send failed", "not the master", "no key", "data read failed", "success",
	"timed out" };

typedef struct {
	jweak self;         /* the lread object, NULL while the slot was never used */
	int fd;             /* -1 when not connected */
	int error;
	int timeout;        /* milliseconds, -1 waits without limit */
	char node[256];
	char buf[65536];    /* received bytes not yet returned by readLine */
	size_t len;
} conn_t;

#define SLOTS 64
static conn_t conns[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns the state of this lread object; with create, takes a free slot for it if it has none. */
static conn_t *find(JNIEnv *env, jobject self, int create)
{
	conn_t *found = NULL, *unused = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < SLOTS && !found; i++) {
		if (conns[i].self == NULL || (*env)->IsSameObject(env, conns[i].self, NULL)) {
			if (!unused) unused = &conns[i];
		} else if ((*env)->IsSameObject(env, conns[i].self, self)) {
			found = &conns[i];
		}
	}
	if (!found && create && unused) {
		if (unused->self) {    /* its lread was collected */
			if (unused->fd >= 0) close(unused->fd);
			(*env)->DeleteWeakGlobalRef(env, unused->self);
		}
		unused->self = (*env)->NewWeakGlobalRef(env, self);
		unused->fd = -1;
		unused->len = 0;
		found = unused;
	}
	pthread_mutex_unlock(&lock);
	return found;
}

/* Waits for a non-blocking connect; returns 1 once connected. */
static int wait_connect(conn_t *c, int fd)
{
	struct pollfd p = { fd, POLLOUT, 0 };
	int ready, failure = 0;
	socklen_t size = sizeof failure;
	while ((ready = poll(&p, 1, c->timeout)) < 0 && errno == EINTR);
	if (ready == 0) c->error = TIMEOUT;
	return ready > 0 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &failure, &size) == 0 && failure == 0;
}

static int send_all(int fd, const char *data, size_t size, int flags)
{
	while (size > 0) {
		ssize_t n = send(fd, data, size, flags | MSG_NOSIGNAL);
		if (n <= 0) return 0;
		data += n;
		size -= n;
	}
	return 1;
}

JNIEXPORT void JNICALL Java_oracle_evc_io_lread_disconnect(JNIEnv *env, jobject self)
{
	conn_t *c = find(env, self, 0);
	if (c && c->fd >= 0) {
		close(c->fd);
		c->fd = -1;
		c->len = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_oracle_evc_io_lread_connect__Ljava_lang_String_2I(JNIEnv *env,
	jobject self, jstring cnode, jint timeout)
{
	conn_t *c = find(env, self, 1);
	if (!c) return JNI_FALSE;
	Java_oracle_evc_io_lread_disconnect(env, self);
	c->timeout = timeout > 0 ? timeout * 1000 : -1;
	const char *server = getenv("IPDOS_SERVER");
	if (!server) {
		c->error = NOENV;
		return JNI_FALSE;
	}
	const char *colon = strrchr(server, ':');
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *list = NULL;
	c->error = NCONN;
	if (!colon || colon - server >= (long) sizeof c->node) return JNI_FALSE;
	memcpy(c->node, server, colon - server);
	c->node[colon - server] = 0;
	if (getaddrinfo(c->node, colon + 1, &hints, &list) != 0) return JNI_FALSE;
	for (struct addrinfo *a = list; a && c->fd < 0; a = a->ai_next) {
		int fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		c->error = NCONN;
		if (connect(fd, a->ai_addr, a->ai_addrlen) == 0 || (errno == EINPROGRESS && wait_connect(c, fd))) {
			fcntl(fd, F_SETFL, 0);
			c->fd = fd;
			c->error = SUCC;
		} else {
			close(fd);
		}
	}
	freeaddrinfo(list);
	return c->fd >= 0;
}

JNIEXPORT jstring JNICALL Java_oracle_evc_io_lread_readLine(JNIEnv *env, jobject self)
{
	conn_t *c = find(env, self, 0);
	char *newline;
	if (!c) return NULL;
	while (!(newline = memchr(c->buf, '\n', c->len))) {
		if (c->fd < 0 || c->len == sizeof c->buf) {
			c->error = c->fd < 0 ? READF : OBUF;
			return NULL;
		}
		struct pollfd p = { c->fd, POLLIN, 0 };
		int ready = poll(&p, 1, c->timeout);
		if (ready < 0 && errno == EINTR) continue;
		if (ready == 0) {
			c->error = TIMEOUT;
			return NULL;
		}
		ssize_t n = ready < 0 ? -1 : recv(c->fd, c->buf + c->len, sizeof c->buf - c->len, 0);
		if (n <= 0) {
			c->error = READF;
			return NULL;
		}
		c->len += n;
	}
	*newline = 0;
	jstring line = (*env)->NewStringUTF(env, c->buf);
	c->len -= newline + 1 - c->buf;
	memmove(c->buf, newline + 1, c->len);
	c->error = SUCC;
	return line;
}

JNIEXPORT jboolean JNICALL Java_oracle_evc_io_lread_send(JNIEnv *env, jobject self, jstring msg)
{
	conn_t *c = find(env, self, 0);
	if (!c) return JNI_FALSE;
	const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
	int sent = c->fd >= 0 && send_all(c->fd, text, strlen(text), MSG_MORE) && send_all(c->fd, "\n", 1, 0);
	(*env)->ReleaseStringUTFChars(env, msg, text);
	c->error = sent ? SUCC : SENDF;
	return sent;
}

JNIEXPORT jint JNICALL Java_oracle_evc_io_lread_getErrorCode(JNIEnv *env, jobject self)
{
	conn_t *c = find(env, self, 0);
	return c ? c->error : NCTX;
}

JNIEXPORT jstring JNICALL Java_oracle_evc_io_lread_getErrorText(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, texts[Java_oracle_evc_io_lread_getErrorCode(env, self)]);
}

JNIEXPORT jstring JNICALL Java_oracle_evc_io_lread_getNodeName(JNIEnv *env, jobject self)
{
	conn_t *c = find(env, self, 0);
	return (*env)->NewStringUTF(env, c ? c->node : "");
}
