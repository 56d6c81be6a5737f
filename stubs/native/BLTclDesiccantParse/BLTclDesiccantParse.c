/*
 * Stand-in for the native codec library BLTclDesiccantParse (can't be had): builds and reads the
 * frames of TCLDesiccantInfo in the layout defined once in ../TimerParse/frame.h.
 */
#include "../TimerParse/frame.h"

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_parse_tcldesiccant_BLTclDesiccantParse_getDesiccantInfoBytes(JNIEnv *env, jobject self) {
	return info_query(env, KIND_DESICCANT);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvidor_parse_tcldesiccant_BLTclDesiccantParse_setDesiccantInfo(JNIEnv *env, jobject self, jobject item) {
	return info_state(env, KIND_DESICCANT, item);
}

JNIEXPORT jobject JNICALL Java_com_norvidor_parse_tcldesiccant_BLTclDesiccantParse_parseDesiccantInfo(JNIEnv *env, jobject self, jbyteArray buf) {
	return info_parse(env, KIND_DESICCANT, "com/norvidor/parse/tcldesiccant/TCLDesiccantInfo", buf);
}
