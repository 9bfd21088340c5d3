/*
 * Stand-in of the app's native library "createzips" (libcreatezips.so, Java side
 * decorder.scapDec.ZipNative), doing the work through Debian's libarchive. Only the native methods
 * that the app calls are here.
 *
 * As the callers (serviceback.ZipWorker, ZipProgressDialogEx) use it: OpenZipFile(target, level,
 * fd) prepares the zip (fd > 0: an open descriptor to write to, else the path) and answers 1;
 * Encrypt(target, "a|b", baseFolder, password, charset) writes the listed files and folders,
 * relative to baseFolder, with zip encryption when the password is not empty; Close ends it.
 * Cancel is not here: nothing calls it.
 */
#include "../common/arcjni.h"

static char *g_target;
static int g_level = 6, g_fd;

JNIEXPORT jint JNICALL Java_decorder_scapDec_ZipNative_OpenZipFile(JNIEnv *env, jclass cls,
	jstring jpath, jint level, jint fd)
{
	(void)cls;
	free(g_target);
	g_target = jdup(env, jpath);
	g_level = level < 0 ? 0 : level > 9 ? 9 : level;
	g_fd = fd;
	return 1;
}

JNIEXPORT jboolean JNICALL Java_decorder_scapDec_ZipNative_Encrypt(JNIEnv *env, jclass cls,
	jstring jtarget, jstring jlist, jstring jbase, jstring jpw, jstring jcharset)
{
	char *target = jdup(env, jtarget), *list = jdup(env, jlist), *base = jdup(env, jbase);
	char *pw = jdup(env, jpw), *charset = jdup(env, jcharset), opts[160];
	snprintf(opts, sizeof opts, "zip:compression-level=%d%s%s%s", g_level,
	         *pw ? ",zip:encryption=zipcrypt" : "", *charset ? ",zip:hdrcharset=" : "", charset);
	char *out = strdup(*target || !g_target ? target : g_target);  /* Close may run during the write */
	int rc = write_archive(env, cls, g_fd, out, "zip", opts, pw, base, list);
	g_fd = 0;
	free(out); free(target); free(list); free(base); free(pw); free(charset);
	return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ZipNative's CancelWrapper calls Close too (from the listeners, during Encrypt): it stops the
 * write, and the unfinished zip is removed. */
JNIEXPORT void JNICALL Java_decorder_scapDec_ZipNative_Close(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	g_cancel = 1;
	free(g_target);
	g_target = NULL;
}
