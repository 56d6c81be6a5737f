/*
 * Stand-in for the one-key Wi-Fi config library routerset (can't be had). routerSet plays the
 * phone's sending side and the device that receives the credentials: every STEP_MS it "sends"
 * them; a device of the simulated network that waits for Wi-Fi config (the BLNetwork stand-in's
 * joinWaitingDevice) takes them, joins the LAN and answers the phone with one UDP datagram (the
 * SSID it got) to ip:10000, where RouterSet.doOnkeyConfig listens; ip is the phone's numeric
 * address, as the native call takes it. With no device waiting it keeps sending until
 * routerSetCancel, or gives up after TRIES rounds. Nothing is sent after a cancel.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define STEP_MS 1000
#define TRIES 60
#define REPLY_PORT "10000"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static int cancelled;

static int join(JNIEnv *env) {
	jclass c = (*env)->FindClass(env, "cn/com/broadlink/blnetwork/BLNetwork");
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "joinWaitingDevice", "()Z") : NULL;
	jboolean joined = m ? (*env)->CallStaticBooleanMethod(env, c, m) : JNI_FALSE;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return joined;
}

static void answer(JNIEnv *env, jstring ssid, jstring ip) {
	struct addrinfo hints, *ai;
	const char *host = ip ? (*env)->GetStringUTFChars(env, ip, NULL) : NULL;
	const char *text = (*env)->GetStringUTFChars(env, ssid, NULL);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	hints.ai_flags = AI_NUMERICHOST;
	if (host && getaddrinfo(host, REPLY_PORT, &hints, &ai) == 0) {
		int s = socket(AF_INET, SOCK_DGRAM, 0);
		sendto(s, text, strlen(text), 0, ai->ai_addr, ai->ai_addrlen);
		close(s);
		freeaddrinfo(ai);
	}
	(*env)->ReleaseStringUTFChars(env, ssid, text);
	if (host) {
		(*env)->ReleaseStringUTFChars(env, ip, host);
	}
}

/* Returns 0 when a device took the credentials, -1 after a cancel or when none did. */
JNIEXPORT jint JNICALL Java_com_ralsadex_cloudhome_wifi_RouterSet_routerSet(JNIEnv *env, jobject self, jstring ssid, jstring passw, jstring ip) {
	int i, done = 0;
	struct timespec t;
	pthread_mutex_lock(&lock);
	cancelled = 0;
	for (i = 0; i < TRIES && !cancelled && !done; i++) {
		clock_gettime(CLOCK_REALTIME, &t);
		t.tv_sec += STEP_MS / 1000;
		t.tv_nsec += (STEP_MS % 1000) * 1000000L;
		if (t.tv_nsec >= 1000000000L) {
			t.tv_sec++;
			t.tv_nsec -= 1000000000L;
		}
		while (!cancelled && pthread_cond_timedwait(&cond, &lock, &t) != ETIMEDOUT) {
		}
		if (!cancelled && join(env)) {
			answer(env, ssid, ip);
			done = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return done ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_ralsadex_cloudhome_wifi_RouterSet_routerSetCancel(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	cancelled = 1;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}
