/*
 * Frame layout shared by the stand-ins for the device codec libraries (BLTclSplitAirconParse,
 * BLTclMoveAirconParse, BLTclDesiccantParse, TimerParse), which can't be had. The layout is our
 * own, defined here once:
 *   byte 0 FRAME_MAGIC, byte 1 kind, byte 2 command, byte 3 argument, then the body.
 * A body holds an object's non-static fields in declaration order: an int as a zigzag varint;
 * an int[], byte[] or String as a varint length (-1 for null) followed by its items (int[] items
 * as varints, byte[] as raw bytes, String as modified UTF-8). Fields of other types are left out.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

enum { FRAME_MAGIC = 0xA5, KIND_SPLIT = 1, KIND_MOVE, KIND_DESICCANT, KIND_TIMER };
/* Info frames: QUERY asks for the state; STATE carries every field (a control frame from the
 * phone, the status frame from the device). Timer frames: see TimerParse.c. */
enum { CMD_QUERY = 1, CMD_STATE,
	CMD_TIMER_LIST = 0x10, CMD_TIMER_QUERY, CMD_PERIOD_ADD, CMD_PERIOD_EDIT,
	CMD_TASK_DELETE, CMD_TASK_QUERY, CMD_TASK_CMD, CMD_TIMER_ADD, CMD_TIMER_EDIT };

typedef struct { unsigned char *p; int len, cap; } out_t;
typedef struct { const unsigned char *p; int len, pos, bad; } in_t;

static void put(out_t *o, int b) {
	if (o->len == o->cap) {
		o->cap = o->cap ? o->cap * 2 : 256;
		o->p = realloc(o->p, o->cap);
	}
	o->p[o->len++] = (unsigned char) b;
}

static void put_int(out_t *o, jint v) {
	unsigned int u = ((unsigned int) v << 1) ^ (unsigned int) (v >> 31);
	for (; u >= 0x80; u >>= 7) {
		put(o, (u & 0x7F) | 0x80);
	}
	put(o, u);
}

static int get(in_t *in) {
	if (in->pos >= in->len) {
		in->bad = 1;
		return 0;
	}
	return in->p[in->pos++];
}

static jint get_int(in_t *in) {
	unsigned int u = 0;
	int shift, b;
	for (shift = 0; shift < 35; shift += 7) {
		b = get(in);
		u |= (unsigned int) (b & 0x7F) << shift;
		if (!(b & 0x80)) {
			return (jint) ((u >> 1) ^ -(u & 1));
		}
	}
	in->bad = 1;
	return 0;
}

/* Reads a length for n items; -1 (null) is allowed, and no more items than bytes are left. */
static jint get_len(in_t *in) {
	jint n = get_int(in);
	if (n < -1 || n > in->len - in->pos) {
		in->bad = 1;
	}
	return in->bad ? -1 : n;
}

static void header(out_t *o, int kind, int cmd, int arg) {
	put(o, FRAME_MAGIC);
	put(o, kind);
	put(o, cmd);
	put(o, arg);
}

static jbyteArray to_array(JNIEnv *env, out_t *o) {
	jbyteArray a = (*env)->NewByteArray(env, o->len);
	(*env)->SetByteArrayRegion(env, a, 0, o->len, (const jbyte *) o->p);
	free(o->p);
	return a;
}

/* Writes obj's fields to o, or, when o is NULL, fills them from in (in->bad is set on a short or
 * malformed body). Fields are found through java.lang.Class.getDeclaredFields. */
static void fields(JNIEnv *env, jobject obj, out_t *o, in_t *in) {
	jclass cc = (*env)->FindClass(env, "java/lang/Class");
	jclass fc = (*env)->FindClass(env, "java/lang/reflect/Field");
	jmethodID declared = (*env)->GetMethodID(env, cc, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
	jmethodID name = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
	jmethodID mods = (*env)->GetMethodID(env, fc, "getModifiers", "()I");
	jmethodID type = (*env)->GetMethodID(env, fc, "getType", "()Ljava/lang/Class;");
	jclass oc = (*env)->GetObjectClass(env, obj);
	jobjectArray all = (*env)->CallObjectMethod(env, oc, declared);
	jsize i, k, count = (*env)->GetArrayLength(env, all);

	for (i = 0; i < count && !(in && in->bad); i++) {
		jobject f = (*env)->GetObjectArrayElement(env, all, i);
		jobject t = (*env)->CallObjectMethod(env, f, type);
		jstring tn = (*env)->CallObjectMethod(env, t, name);
		const char *s = (*env)->GetStringUTFChars(env, tn, NULL);
		jfieldID id = (*env)->FromReflectedField(env, f);
		jobject v = NULL;
		jint n;

		if ((*env)->CallIntMethod(env, f, mods) & 0x8) {
			/* static: not part of the frame */
		} else if (!strcmp(s, "int")) {
			if (o) {
				put_int(o, (*env)->GetIntField(env, obj, id));
			} else {
				(*env)->SetIntField(env, obj, id, get_int(in));
			}
		} else if (!strcmp(s, "[I") || !strcmp(s, "[B") || !strcmp(s, "java.lang.String")) {
			if (o) {
				v = (*env)->GetObjectField(env, obj, id);
				if (v == NULL) {
					put_int(o, -1);
				} else if (s[1] == 'I') {
					n = (*env)->GetArrayLength(env, v);
					jint *a = (*env)->GetIntArrayElements(env, v, NULL);
					put_int(o, n);
					for (k = 0; k < n; k++) {
						put_int(o, a[k]);
					}
					(*env)->ReleaseIntArrayElements(env, v, a, JNI_ABORT);
				} else {
					n = s[1] == 'B' ? (*env)->GetArrayLength(env, v) : (*env)->GetStringUTFLength(env, v);
					put_int(o, n);
					for (k = 0; k < n; k++) {
						put(o, 0);
					}
					if (s[1] == 'B') {
						(*env)->GetByteArrayRegion(env, v, 0, n, (jbyte *) o->p + o->len - n);
					} else {
						char *tmp = malloc(n + 1);
						(*env)->GetStringUTFRegion(env, v, 0, (*env)->GetStringLength(env, v), tmp);
						memcpy(o->p + o->len - n, tmp, n);
						free(tmp);
					}
				}
			} else if ((n = get_len(in)) >= 0) {
				if (s[1] == 'I') {
					v = (*env)->NewIntArray(env, n);
					for (k = 0; k < n; k++) {
						jint x = get_int(in);
						(*env)->SetIntArrayRegion(env, v, k, 1, &x);
					}
				} else if (s[1] == 'B') {
					v = (*env)->NewByteArray(env, n);
					(*env)->SetByteArrayRegion(env, v, 0, n, (const jbyte *) in->p + in->pos);
					in->pos += n;
				} else {
					char *tmp = malloc(n + 1);
					memcpy(tmp, in->p + in->pos, n);
					tmp[n] = 0;
					in->pos += n;
					v = (*env)->NewStringUTF(env, tmp);
					free(tmp);
				}
				(*env)->SetObjectField(env, obj, id, v);
			} else if (!in->bad) {
				(*env)->SetObjectField(env, obj, id, NULL);
			}
		}
		(*env)->ReleaseStringUTFChars(env, tn, s);
		(*env)->DeleteLocalRef(env, v);
		(*env)->DeleteLocalRef(env, tn);
		(*env)->DeleteLocalRef(env, t);
		(*env)->DeleteLocalRef(env, f);
	}
	(*env)->DeleteLocalRef(env, all);
	(*env)->DeleteLocalRef(env, oc);
	(*env)->DeleteLocalRef(env, fc);
	(*env)->DeleteLocalRef(env, cc);
}

/* Opens a frame for reading; 0 unless it has the header of the given kind and command. */
static int open_frame(JNIEnv *env, jbyteArray buf, in_t *in, int kind, int cmd) {
	if (buf == NULL || (in->len = (*env)->GetArrayLength(env, buf)) < 4) {
		return 0;
	}
	in->p = (const unsigned char *) (*env)->GetByteArrayElements(env, buf, NULL);
	in->pos = 4;
	in->bad = 0;
	if (in->p[0] == FRAME_MAGIC && in->p[1] == kind && (cmd < 0 || in->p[2] == cmd)) {
		return 1;
	}
	(*env)->ReleaseByteArrayElements(env, buf, (jbyte *) in->p, JNI_ABORT);
	return 0;
}

/* Closes a frame opened by open_frame; 1 when it was read whole and without error. */
static int close_frame(JNIEnv *env, jbyteArray buf, in_t *in) {
	(*env)->ReleaseByteArrayElements(env, buf, (jbyte *) in->p, JNI_ABORT);
	return !in->bad && in->pos == in->len;
}

static jobject new_object(JNIEnv *env, const char *cls) {
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

/* The three info codecs: the query frame, a state frame from an info object, and a new info
 * object from a state frame (NULL when the frame is not a whole state frame of this kind). */
static __attribute__((unused)) jbyteArray info_query(JNIEnv *env, int kind) {
	out_t o = { 0 };
	header(&o, kind, CMD_QUERY, 0);
	return to_array(env, &o);
}

static __attribute__((unused)) jbyteArray info_state(JNIEnv *env, int kind, jobject info) {
	out_t o = { 0 };
	if (info == NULL) {
		return NULL;
	}
	header(&o, kind, CMD_STATE, 0);
	fields(env, info, &o, NULL);
	return to_array(env, &o);
}

static __attribute__((unused)) jobject info_parse(JNIEnv *env, int kind, const char *cls, jbyteArray buf) {
	in_t in;
	jobject info;
	if (!open_frame(env, buf, &in, kind, CMD_STATE)) {
		return NULL;
	}
	info = new_object(env, cls);
	fields(env, info, NULL, &in);
	return close_frame(env, buf, &in) ? info : NULL;
}
