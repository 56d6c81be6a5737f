/*
 * Stand-in for the native codec library BLTclMoveAirconParse (can't be had): builds and reads the
 * frames of TCLMoveAirconInfo in the layout defined once in ../TimerParse/frame.h.
 */
#include "../TimerParse/frame.h"

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_parse_tclmoveac_BLTclMoveAirconParse_getMoveAirconInfoBytes(JNIEnv *env, jobject self) {
	return info_query(env, KIND_MOVE);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_parse_tclmoveac_BLTclMoveAirconParse_setMoveAirconInfo(JNIEnv *env, jobject self, jobject item) {
	return info_state(env, KIND_MOVE, item);
}

JNIEXPORT jobject JNICALL Java_com_norvidor_parse_tclmoveac_BLTclMoveAirconParse_parseMoveAirconInfo(JNIEnv *env, jobject self, jbyteArray buf) {
	return info_parse(env, KIND_MOVE, "com/norvidor/parse/tclmoveac/TCLMoveAirconInfo", buf);
}
