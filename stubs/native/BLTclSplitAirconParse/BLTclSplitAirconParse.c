/*
 * Stand-in for the native codec library BLTclSplitAirconParse (can't be had): builds and reads the
 * frames of TCLSplitAirconInfo in the layout defined once in ../TimerParse/frame.h.
 */
#include "../TimerParse/frame.h"

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_parse_tclsplitac_BLTclSplitAirconParse_getSplitAirconInfoBytes(JNIEnv *env, jobject self) {
	return info_query(env, KIND_SPLIT);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_parse_tclsplitac_BLTclSplitAirconParse_setSplitAirconInfo(JNIEnv *env, jobject self, jobject item) {
	return info_state(env, KIND_SPLIT, item);
}

JNIEXPORT jobject JNICALL Java_com_norvidor_parse_tclsplitac_BLTclSplitAirconParse_parseSplitAirconInfo(JNIEnv *env, jobject self, jbyteArray buf) {
	return info_parse(env, KIND_SPLIT, "com/norvidor/parse/tclsplitac/TCLSplitAirconInfo", buf);
}
