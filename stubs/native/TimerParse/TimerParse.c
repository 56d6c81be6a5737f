/*
 * Stand-in for the native timer codec library TimerParse (can't be had). Timer frames (kind
 * KIND_TIMER, layout in frame.h; a period body is a PeriodInfo's fields):
 *   TIMER_QUERY [arg 0]                   ask for the task list
 *   TIMER_LIST  [arg n] + n period bodies  the device's list (its reply to query/add/edit/delete)
 *   PERIOD_ADD / PERIOD_EDIT [arg 1] + one period body (edit names the task by its index)
 *   TASK_DELETE / TASK_QUERY [arg type] + one byte task id
 *   TASK_CMD    [arg id] + one byte n + n bytes of the task's command (the reply to TASK_QUERY)
 *   TIMER_ADD / TIMER_EDIT [arg type] + the TimerInfo's fields (the device does not support them)
 */
#include "frame.h"

static jbyteArray simple(JNIEnv *env, int cmd, int arg, int id) {
	out_t o = { 0 };
	header(&o, KIND_TIMER, cmd, arg);
	if (id >= 0) {
		put(&o, id);
	}
	return to_array(env, &o);
}

static jbyteArray with_object(JNIEnv *env, int cmd, int arg, jobject obj) {
	out_t o = { 0 };
	header(&o, KIND_TIMER, cmd, arg);
	if (obj != NULL) {
		fields(env, obj, &o, NULL);
	}
	return to_array(env, &o);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_queryAllTimerList(JNIEnv *env, jobject self) {
	return simple(env, CMD_TIMER_QUERY, 0, -1);
}

/* Reads a TIMER_LIST frame (or the task of a PERIOD_ADD / PERIOD_EDIT frame) into a new
 * AllTimerListResult; NULL for any other or malformed frame. */
JNIEXPORT jobject JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_parseAllTimerList(JNIEnv *env, jobject self, jbyteArray buf) {
	in_t in;
	jobject result, list;
	int i, n;
	if (!open_frame(env, buf, &in, KIND_TIMER, -1)) {
		return NULL;
	}
	if (in.p[2] != CMD_TIMER_LIST && in.p[2] != CMD_PERIOD_ADD && in.p[2] != CMD_PERIOD_EDIT) {
		in.bad = 1;
	}
	result = new_object(env, "com/norvidor/sdk/timerparse/AllTimerListResult");
	list = (*env)->CallObjectMethod(env, result, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result),
			"getPeriodList", "()Ljava/util/ArrayList;"));
	jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/ArrayList"), "add", "(Ljava/lang/Object;)Z");
	for (i = 0, n = in.p[3]; i < n && !in.bad; i++) {
		jobject p = new_object(env, "com/norvidor/sdk/timerparse/PeriodInfo");
		fields(env, p, NULL, &in);
		(*env)->CallBooleanMethod(env, list, add, p);
		(*env)->DeleteLocalRef(env, p);
	}
	return close_frame(env, buf, &in) ? result : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_addTimerTask(JNIEnv *env, jobject self, jint type, jobject info) {
	return with_object(env, CMD_TIMER_ADD, type, info);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_editTimerTask(JNIEnv *env, jobject self, jint type, jobject info) {
	return with_object(env, CMD_TIMER_EDIT, type, info);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_deleteTask(JNIEnv *env, jobject self, jint type, jint id) {
	return simple(env, CMD_TASK_DELETE, type, id & 0xFF);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_queryTaskCmd(JNIEnv *env, jobject self, jint type, jint id) {
	return simple(env, CMD_TASK_QUERY, type, id & 0xFF);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_addPeriodTask(JNIEnv *env, jobject self, jobject info) {
	return info == NULL ? NULL : with_object(env, CMD_PERIOD_ADD, 1, info);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_sdk_timerparse_TimerParse_editPeriodTask(JNIEnv *env, jobject self, jobject info) {
	return info == NULL ? NULL : with_object(env, CMD_PERIOD_EDIT, 1, info);
}
