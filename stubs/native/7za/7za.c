/*
 * Stand-in of the app's native library "7za" (lib7za.so, Java side decorder.scapDec.Un7Zip), doing
 * the work through Debian's libarchive. Only the native methods that the app calls are here.
 *
 * The app passes 7za command-line words, as its callers in archive2 show: a command ("x", "l",
 * "a"), switches "-p<password>", "-o<output dir>", "-t<type>", "-mx=<level>", "-v<size>[k|m]",
 * then the archive path and what follows it (a charset, or the "|"-separated file list and its
 * base folder). Results are Un7Zip's RESULT_K* codes.
 *
 * As 7-Zip does, the command "x" extracts the entries with their folders and "e" without them. The
 * mode (ArchiveBase) names the archive's kind: modeDefault a 7z, modeFlat a rar or a self-extracting
 * archive (SevenZipExtractor passes it with "x"), which libarchive recognises by itself; entries
 * picked out one by one with modeFlat land without their folders (the comic viewer reads a page by
 * its file name).
 *
 * libarchive reads and writes 7z and zip; it reads encrypted zip but neither reads nor writes
 * encrypted 7z: a password 7z is refused (RESULT_KFATAL_ERROR), one without a password asks for it
 * (RESULT_KNOPASSWORD_ERROR).
 */
#include "../common/arcjni.h"

static const struct codes C7 = { 0, 20, 21, 2, 2, 2, 2, 255 };

struct args { char *pw, *out, *type, *level, *vol, *pos[4]; int npos; char *all[8]; int n; };

static void parse(JNIEnv *env, struct args *g, int n, ...)
{
	va_list ap;
	memset(g, 0, sizeof *g);
	va_start(ap, n);
	for (int i = 0; i < n; i++) {
		char *s = g->all[g->n++] = jdup(env, va_arg(ap, jstring));
		if (i == 0)
			continue;  /* the command */
		if (strncmp(s, "-p", 2) == 0) g->pw = s + 2;
		else if (strncmp(s, "-o", 2) == 0) g->out = s + 2;
		else if (strncmp(s, "-t", 2) == 0) g->type = s + 2;
		else if (strncmp(s, "-mx=", 4) == 0) g->level = s + 4;
		else if (strncmp(s, "-v", 2) == 0) g->vol = s + 2;
		else if (*s && g->npos < 4) g->pos[g->npos++] = s;
	}
	va_end(ap);
	if (!g->pw) g->pw = "";
	if (!g->out) g->out = ".";
}

static void release(struct args *g)
{
	for (int i = 0; i < g->n; i++)
		free(g->all[i]);
}

#define ARCH (g.npos > 0 ? g.pos[0] : "")
#define CHARSET (g.npos > 1 ? g.pos[1] : NULL)
#define FLAT (strcmp(g.all[0], "e") == 0)

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extract7Zip(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jint mode)
{
	struct args g;
	(void)mode;
	parse(env, &g, 3, a1, a2, a3);
	int rc = extract_entries(env, cls, ARCH, g.pw, NULL, g.out, FLAT, NULL, 0, &C7);
	release(&g);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extract7ZipPassword(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4, jint mode)
{
	struct args g;
	(void)mode;
	parse(env, &g, 4, a1, a2, a3, a4);
	int rc = extract_entries(env, cls, ARCH, g.pw, NULL, g.out, FLAT, NULL, 0, &C7);
	release(&g);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_list7Zip(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jint mode)
{
	struct args g;
	(void)mode;
	parse(env, &g, 3, a1, a2, a3);
	int rc = list_entries(env, cls, ARCH, g.pw, NULL, 0, &C7);
	release(&g);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extractZip(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4)
{
	struct args g;
	parse(env, &g, 4, a1, a2, a3, a4);
	int rc = extract_entries(env, cls, ARCH, g.pw, CHARSET, g.out, FLAT, NULL, 0, &C7);
	release(&g);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_extractZipPassword2(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4, jstring a5)
{
	struct args g;
	parse(env, &g, 5, a1, a2, a3, a4, a5);
	int rc = extract_entries(env, cls, ARCH, g.pw, CHARSET, g.out, FLAT, NULL, 0, &C7);
	release(&g);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_listZip(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4)
{
	struct args g;
	parse(env, &g, 4, a1, a2, a3, a4);
	int rc = list_entries(env, cls, ARCH, g.pw, CHARSET, 0, &C7);
	release(&g);
	return rc;
}

static int sel_extract(JNIEnv *env, jclass cls, struct args *g, const char *charset, int flat,
                       jlongArray sel, jint count)
{
	jsize n = sel ? (*env)->GetArrayLength(env, sel) : 0;
	if (count < n)
		n = count;
	jlong *idx = sel ? (*env)->GetLongArrayElements(env, sel, NULL) : NULL;
	jlong none = -1;  /* no array: nothing is selected */
	int rc = extract_entries(env, cls, g->npos > 0 ? g->pos[0] : "", g->pw, charset, g->out, flat,
	                         idx ? idx : &none, idx ? n : 0, &C7);
	if (idx)
		(*env)->ReleaseLongArrayElements(env, sel, idx, JNI_ABORT);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_selArrExtract(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4, jint mode, jlongArray sel, jint count)
{
	struct args g;
	parse(env, &g, 4, a1, a2, a3, a4);
	int rc = sel_extract(env, cls, &g, NULL, FLAT || mode == 2, sel, count);
	release(&g);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_selArrZipExtract(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jlongArray sel, jint count)
{
	struct args g;
	parse(env, &g, 5, a1, a2, a3, a4, a5);
	int rc = sel_extract(env, cls, &g, CHARSET, FLAT, sel, count);
	release(&g);
	return rc;
}

/* Cuts the finished archive into 7-Zip volumes NAME.001, NAME.002 ... of size bytes each. */
static int split_volumes(const char *path, long long size)
{
	FILE *in = fopen(path, "rb");
	if (!in)
		return -1;
	char *buf = malloc(65536), *name = malloc(strlen(path) + 8);
	int part = 0, rc = 0;
	size_t len = 1;
	while (rc == 0 && len > 0) {
		long long left = size;
		FILE *out = NULL;
		while (left > 0 && (len = fread(buf, 1, left < 65536 ? (size_t)left : 65536, in)) > 0) {
			if (!out) {
				sprintf(name, "%s.%03d", path, ++part);
				if (!(out = fopen(name, "wb"))) {
					rc = -1;
					break;
				}
			}
			if (fwrite(buf, 1, len, out) != len)
				rc = -1;
			left -= (long long)len;
		}
		if (out && fclose(out) != 0)
			rc = -1;
	}
	fclose(in);
	free(buf);
	free(name);
	if (rc == 0)
		unlink(path);
	return rc;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_archive7ZipPassword2(JNIEnv *env, jclass cls,
	jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8)
{
	struct args g;
	parse(env, &g, 8, a1, a2, a3, a4, a5, a6, a7, a8);
	int zip = g.type && strcmp(g.type, "zip") == 0;
	if (g.npos < 3 || (*g.pw && !zip)) {
		if (*g.pw)
			fprintf(stderr, "7za: libarchive cannot write an encrypted 7z\n");
		release(&g);
		return C7.eopen;
	}
	char opts[128];
	int level = g.level ? atoi(g.level) : 5;
	if (zip)
		snprintf(opts, sizeof opts, "zip:compression-level=%d%s", level, *g.pw ? ",zip:encryption=aes256" : "");
	else if (level == 0)
		snprintf(opts, sizeof opts, "7zip:compression=store");
	else
		snprintf(opts, sizeof opts, "7zip:compression=lzma2,7zip:compression-level=%d", level > 9 ? 9 : level);
	int rc = write_archive(env, cls, 0, g.pos[0], zip ? "zip" : "7zip", opts, g.pw, g.pos[2], g.pos[1]);
	if (rc == 0 && g.vol && *g.vol) {
		long long size = atoll(g.vol);
		char unit = g.vol[strlen(g.vol) - 1];
		size *= unit == 'k' ? 1024LL : unit == 'm' ? 1048576LL : unit == 'g' ? 1073741824LL : 1;
		if (size > 0 && split_volumes(g.pos[0], size) != 0)
			rc = -1;
	}
	release(&g);
	return rc == 0 ? C7.ok : rc == 1 ? C7.cancel : C7.eopen;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_cancel(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	g_cancel = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_Un7Zip_getProgressValue(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	return g_progress < 0 ? 0 : g_progress;
}
