/*
 * Stand-in of the app's native library "unrar-jni" (libunrar-jni.so, Java side
 * decorder.scapDec.UnRar), doing the work through Debian's libarchive, which reads rar (v4 and
 * v5) but not encrypted rar. Only the native methods that the app calls are here.
 *
 * Arguments as the app's caller (archive2.RarArchive) passes them: output folder first, then the
 * archive. The last int (folder option, or the entry count) is not needed here. Results are
 * UnRar's ERAR_* codes; the list goes to onFileInfoList as "name|time|size|folder|info|locked|index".
 */
#include "../common/arcjni.h"

/* ok, missing password, bad password, unknown encryption, EOPEN, EREAD, EWRITE, cancel (unknown) */
static const struct codes CR = { 0, 22, 24, 14, 15, 18, 19, 21 };

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_extractRar(JNIEnv *env, jclass cls,
	jstring jdest, jstring jarc, jstring jpw, jint option)
{
	(void)option;
	char *dest = jdup(env, jdest), *arc = jdup(env, jarc), *pw = jdup(env, jpw);
	int rc = extract_entries(env, cls, arc, pw, NULL, dest, 0, NULL, 0, &CR);
	free(dest); free(arc); free(pw);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_selArrExtract(JNIEnv *env, jclass cls,
	jstring jdest, jstring jarc, jstring jpw, jlongArray sel, jint option)
{
	(void)option;
	char *dest = jdup(env, jdest), *arc = jdup(env, jarc), *pw = jdup(env, jpw);
	jsize n = sel ? (*env)->GetArrayLength(env, sel) : 0;
	jlong *idx = sel ? (*env)->GetLongArrayElements(env, sel, NULL) : NULL;
	jlong none = -1;
	int rc = extract_entries(env, cls, arc, pw, NULL, dest, 0, idx ? idx : &none, idx ? n : 0, &CR);
	if (idx)
		(*env)->ReleaseLongArrayElements(env, sel, idx, JNI_ABORT);
	free(dest); free(arc); free(pw);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_listRar(JNIEnv *env, jclass cls,
	jstring jarc, jstring jpw)
{
	char *arc = jdup(env, jarc), *pw = jdup(env, jpw);
	int rc = list_entries(env, cls, arc, pw, NULL, 1, &CR);
	free(arc); free(pw);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_cancel(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	g_cancel = 1;
	return 0;
}
