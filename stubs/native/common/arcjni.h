/*
 * Shared part of the stand-ins for the app's native archive libraries (lib7za, libunrar-jni,
 * libcreatezips). The app's own libraries are not in the tree and no registry serves them; these
 * do the work through Debian's libarchive. Each library includes this file once.
 *
 * Listing and extraction report through the wrapper class's static callbacks (onTotalFileCnt,
 * onFileStart, onFileEnd, onProgressUpdate, onFileInfoList), looked up on the class that declares
 * the native method.
 */
#pragma GCC diagnostic ignored "-Wunused-function"
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <stdarg.h>
#include <fcntl.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

/* Result codes of one library: success, no password, wrong password, cannot decrypt, open
 * failed, read failed, write failed, cancelled. */
struct codes { int ok, nopass, badpass, nocrypt, eopen, eread, ewrite, cancel; };

static volatile int g_cancel;
static volatile int g_progress;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm; (void)reserved;
	/* entry names reach the disk writer as multibyte strings: they need a UTF-8 locale */
	if (MB_CUR_MAX == 1)
		setlocale(LC_CTYPE, "C.UTF-8");
	return JNI_VERSION_1_6;
}

static char *jdup(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void cb_int(JNIEnv *env, jclass cls, const char *name, int v)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "(I)V");
	if (m)
		(*env)->CallStaticVoidMethod(env, cls, m, v);
	(*env)->ExceptionClear(env);
}

static void cb_file(JNIEnv *env, jclass cls, const char *name, const char *file, int v)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;I)V");
	jstring s = (*env)->NewStringUTF(env, file);
	if (m && s)
		(*env)->CallStaticVoidMethod(env, cls, m, s, v);
	(*env)->ExceptionClear(env);
	if (s)
		(*env)->DeleteLocalRef(env, s);
}

static void progress(JNIEnv *env, jclass cls, int percent)
{
	if (percent != g_progress) {
		g_progress = percent;
		cb_int(env, cls, "onProgressUpdate", percent);
	}
}

/* The one entry's name when the file opened is a compressed stream (else empty): 7-Zip shows
 * "x.bz2" and "x.tar.gz" as one file, "x" and "x.tar" (".tgz", ".tbz2" give ".tar"), without
 * looking inside the tar, and so do these. */
static char g_raw_name[4096];

static int compressed_stream(const char *path)
{
	struct archive *p = archive_read_new();
	struct archive_entry *e;
	archive_read_support_filter_all(p);
	archive_read_support_format_raw(p);
	int raw = archive_read_open_filename(p, path, 65536) == ARCHIVE_OK &&
	          archive_read_next_header(p, &e) == ARCHIVE_OK && archive_filter_count(p) > 1;
	archive_read_free(p);
	if (raw) {
		const char *base = strrchr(path, '/');
		snprintf(g_raw_name, sizeof g_raw_name, "%s", base ? base + 1 : path);
		char *dot = strrchr(g_raw_name, '.');
		if (dot && dot != g_raw_name)
			strcpy(dot, strcasecmp(dot, ".tgz") && strcasecmp(dot, ".tbz2") && strcasecmp(dot, ".tbz") &&
			             strcasecmp(dot, ".txz") ? "" : ".tar");
	}
	return raw;
}

/* A self-extracting .exe: the 7z archive that follows the program stub is read from its own
 * start, wherever it lies (libarchive looks for it only between 0x27000 and 0x60000), as 7-Zip
 * reads it. */
struct sfx { int fd; off_t base; char buf[65536]; };

static la_ssize_t sfx_read(struct archive *a, void *d, const void **buf)
{
	struct sfx *s = d;
	(void)a;
	*buf = s->buf;
	return read(s->fd, s->buf, sizeof s->buf);
}

static la_int64_t sfx_seek(struct archive *a, void *d, la_int64_t off, int whence)
{
	struct sfx *s = d;
	(void)a;
	off_t r = lseek(s->fd, whence == SEEK_SET ? s->base + off : off, whence);
	return r < 0 ? ARCHIVE_FATAL : r - s->base;
}

static int sfx_close(struct archive *a, void *d)
{
	struct sfx *s = d;
	(void)a;
	close(s->fd);
	free(s);
	return ARCHIVE_OK;
}

/* Where the 7z signature starts in a file that begins with "MZ" (a Windows program), else -1. */
static off_t sfx_offset(const char *path)
{
	static const unsigned char sig[] = { '7', 'z', 0xBC, 0xAF, 0x27, 0x1C };
	FILE *f = fopen(path, "rb");
	off_t pos = 2, at = -1;
	size_t m = 0;
	int c;
	if (f == NULL)
		return -1;
	if (fgetc(f) == 'M' && fgetc(f) == 'Z') {
		while (at < 0 && (c = fgetc(f)) != EOF) {
			pos++;
			m = c == sig[m] ? m + 1 : c == sig[0];
			if (m == sizeof sig)
				at = pos - m;
		}
	}
	fclose(f);
	return at;
}

/* Opens an archive for reading (a self-extracting one from base). A first volume "NAME.001" is
 * read with all its following parts. */
static struct archive *open_read_at(const char *path, const char *password, const char *charset, off_t base)
{
	struct archive *a = archive_read_new();
	archive_read_support_filter_all(a);
	g_raw_name[0] = 0;
	if (compressed_stream(path))
		archive_read_support_format_raw(a);
	else
		archive_read_support_format_all(a);
	if (password && *password)
		archive_read_add_passphrase(a, password);
	if (charset && *charset) {
		char opt[128];
		snprintf(opt, sizeof opt, "hdrcharset=%s", charset);
		archive_read_set_options(a, opt);  /* formats without the option ignore it */
	}
	size_t n = strlen(path);
	int r;
	if (n > 4 && strcmp(path + n - 4, ".001") == 0) {
		char *names[1000];
		int cnt = 0;
		for (; cnt < 999; cnt++) {
			names[cnt] = malloc(n + 8);
			memcpy(names[cnt], path, n - 4);
			sprintf(names[cnt] + n - 4, ".%03d", cnt + 1);
			if (access(names[cnt], R_OK) != 0) {
				free(names[cnt]);
				break;
			}
		}
		names[cnt] = NULL;
		r = archive_read_open_filenames(a, (const char **)names, 65536);
		for (int i = 0; i < cnt; i++)
			free(names[i]);
	} else if (base > 0) {
		struct sfx *s = malloc(sizeof *s);
		s->fd = open(path, O_RDONLY);
		s->base = base;
		lseek(s->fd, base, SEEK_SET);
		archive_read_set_read_callback(a, sfx_read);
		archive_read_set_seek_callback(a, sfx_seek);
		archive_read_set_close_callback(a, sfx_close);
		archive_read_set_callback_data(a, s);
		r = archive_read_open1(a);
	} else {
		r = archive_read_open_filename(a, path, 65536);
	}
	if (r != ARCHIVE_OK) {
		archive_read_free(a);
		return base == 0 && (base = sfx_offset(path)) > 0 ? open_read_at(path, password, charset, base) : NULL;
	}
	return a;
}

static struct archive *open_read(const char *path, const char *password, const char *charset)
{
	return open_read_at(path, password, charset, 0);
}

static int percent_of(struct archive *a, off_t total)
{
	if (total <= 0)
		return 0;
	long long done = archive_filter_bytes(a, -1);
	int p = (int)(done * 100 / total);
	return p > 100 ? 100 : p;
}

static off_t file_size(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 ? st.st_size : 0;
}

/* The code for an error at header level: an encrypted header needs a password. */
static int header_error(struct archive *a, const struct codes *c, const char *password)
{
	const char *msg = archive_error_string(a);
	if (msg && strstr(msg, "ncrypt"))
		return (password && *password) ? c->nocrypt : c->nopass;
	return c->eread;
}

/*
 * Lists every entry as one line "name|time(ms)|size|folder(1/0)|info|[locked|]index" (info empty;
 * the locked field only when rar_layout), and hands the array to onFileInfoList.
 */
static int list_entries(JNIEnv *env, jclass cls, const char *path, const char *password,
                        const char *charset, int rar_layout, const struct codes *c)
{
	g_cancel = 0;
	g_progress = -1;
	struct archive *a = open_read(path, password, charset);
	if (!a)
		return c->eopen;
	off_t total = file_size(path);
	size_t cap = 64, cnt = 0;
	char **lines = malloc(cap * sizeof *lines);
	struct archive_entry *e;
	int r, rc = c->ok;
	while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
		if (g_cancel) {
			rc = c->cancel;
			break;
		}
		const char *name = g_raw_name[0] ? g_raw_name : archive_entry_pathname_utf8(e);
		if (!name)
			name = archive_entry_pathname(e);
		if (!name)
			name = "";
		int dir = archive_entry_filetype(e) == AE_IFDIR;
		long long ms = (long long)archive_entry_mtime(e) * 1000 + archive_entry_mtime_nsec(e) / 1000000;
		int locked = archive_entry_is_encrypted(e) ? 1 : 0;
		char *line = malloc(strlen(name) + 128);
		if (rar_layout)
			sprintf(line, "%s|%lld|%lld|%d||%d|%zu", name, ms, (long long)archive_entry_size(e),
			        dir, locked, cnt);
		else
			sprintf(line, "%s|%lld|%lld|%d||%zu", name, ms, (long long)archive_entry_size(e),
			        dir, cnt);
		if (cnt == cap)
			lines = realloc(lines, (cap *= 2) * sizeof *lines);
		lines[cnt++] = line;
		progress(env, cls, percent_of(a, total));
	}
	if (r != ARCHIVE_EOF && rc == c->ok)
		rc = header_error(a, c, password);
	archive_read_free(a);
	if (rc == c->ok) {
		jclass scls = (*env)->FindClass(env, "java/lang/String");
		jobjectArray arr = (*env)->NewObjectArray(env, (jsize)cnt, scls, NULL);
		for (size_t i = 0; arr && i < cnt; i++) {
			jstring s = (*env)->NewStringUTF(env, lines[i]);
			(*env)->SetObjectArrayElement(env, arr, (jsize)i, s);
			(*env)->DeleteLocalRef(env, s);
		}
		cb_int(env, cls, "onTotalFileCnt", (int)cnt);
		jmethodID m = (*env)->GetStaticMethodID(env, cls, "onFileInfoList", "([Ljava/lang/String;)V");
		if (m && arr)
			(*env)->CallStaticVoidMethod(env, cls, m, arr);
		(*env)->ExceptionClear(env);
	}
	for (size_t i = 0; i < cnt; i++)
		free(lines[i]);
	free(lines);
	return rc;
}

static int selected(const jlong *sel, int nsel, long long idx)
{
	for (int i = 0; i < nsel; i++)
		if (sel[i] == idx)
			return 1;
	return 0;
}

/*
 * Extracts into dest every entry (or only those whose list index is in sel, when sel is not
 * NULL). flat: names lose their folders and folder entries are skipped. The number of entries it
 * will start goes first to onTotalFileCnt, as a listing reports it.
 */
static int extract_entries(JNIEnv *env, jclass cls, const char *path, const char *password,
                           const char *charset, const char *dest, int flat,
                           const jlong *sel, int nsel, const struct codes *c)
{
	g_cancel = 0;
	g_progress = -1;
	struct archive *a = open_read(path, password, charset);
	if (!a)
		return c->eopen;
	int can_decrypt = (archive_read_format_capabilities(a) & ARCHIVE_READ_FORMAT_CAPS_ENCRYPT_DATA) != 0;
	struct archive *w = archive_write_disk_new();
	archive_write_disk_set_options(w, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_SECURE_NODOTDOT |
	                               ARCHIVE_EXTRACT_SECURE_SYMLINKS);
	archive_write_disk_set_standard_lookup(w);
	mkdir(dest, 0777);
	off_t total = file_size(path);
	struct archive_entry *e;
	long long idx = 0;
	int r, rc = c->ok, cnt = 0;
	struct archive *n = open_read(path, password, charset);
	for (; n && ((r = archive_read_next_header(n, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN); idx++)
		cnt += (!sel || selected(sel, nsel, idx)) && !(flat && archive_entry_filetype(e) == AE_IFDIR);
	if (n)
		archive_read_free(n);
	cb_int(env, cls, "onTotalFileCnt", cnt);
	for (idx = 0; (r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN; idx++) {
		if (g_cancel) {
			rc = c->cancel;
			break;
		}
		if (sel && !selected(sel, nsel, idx))
			continue;
		const char *name = g_raw_name[0] ? g_raw_name : archive_entry_pathname_utf8(e);
		if (!name)
			name = archive_entry_pathname(e);
		if (!name || !*name)
			continue;
		int dir = archive_entry_filetype(e) == AE_IFDIR;
		if (flat && dir)
			continue;
		int enc = archive_entry_is_encrypted(e);
		if (enc && !(password && *password)) {
			rc = c->nopass;
			break;
		}
		if (enc && !can_decrypt) {
			rc = c->nocrypt;
			break;
		}
		const char *base = strrchr(name, '/');
		const char *rel = flat && base ? base + 1 : name;
		while (*rel == '/')
			rel++;
		char *full = malloc(strlen(dest) + strlen(rel) + 2);
		sprintf(full, "%s/%s", dest, rel);
		char *shown = strdup(name);
		archive_entry_set_pathname_utf8(e, full);
		cb_file(env, cls, "onFileStart", shown, (int)idx);
		if (archive_write_header(w, e) < ARCHIVE_WARN) {
			rc = c->ewrite;
		} else if (!dir) {
			const void *buf;
			size_t len;
			la_int64_t off;
			int d;
			while ((d = archive_read_data_block(a, &buf, &len, &off)) == ARCHIVE_OK) {
				if (archive_write_data_block(w, buf, len, off) < ARCHIVE_WARN) {
					rc = c->ewrite;
					break;
				}
				progress(env, cls, percent_of(a, total));
				if (g_cancel) {
					rc = c->cancel;
					break;
				}
			}
			if (rc == c->ok && d != ARCHIVE_EOF)
				rc = enc ? c->badpass : c->eread;
		}
		archive_write_finish_entry(w);
		if (rc != c->ok) {
			unlink(full);  /* no partial file is left behind */
		} else {
			cb_file(env, cls, "onFileEnd", shown, (int)idx);
		}
		free(full);
		free(shown);
		if (rc != c->ok)
			break;
	}
	if (rc == c->ok && r != ARCHIVE_EOF)
		rc = header_error(a, c, password);
	if (rc == c->ok)
		progress(env, cls, 100);
	archive_write_free(w);
	archive_read_free(a);
	return rc;
}

/* Writes the files named in list ("a|b|c", relative to base; folders with their content) into an
 * archive of the given libarchive format, with options (may be NULL) and passphrase (may be
 * empty). Returns 0, or -1 with a message on stderr, or 1 when cancelled. */
static int write_archive(JNIEnv *env, jclass cls, int fd, const char *out, const char *format,
                         const char *options, const char *password, const char *base, const char *list)
{
	g_cancel = 0;
	g_progress = -1;
	struct archive *w = archive_write_new();
	int rc = 0;
	if (archive_write_set_format_by_name(w, format) != ARCHIVE_OK ||
	    (options && archive_write_set_options(w, options) != ARCHIVE_OK) ||
	    (password && *password && archive_write_set_passphrase(w, password) != ARCHIVE_OK) ||
	    (fd > 0 ? archive_write_open_fd(w, fd) : archive_write_open_filename(w, out)) != ARCHIVE_OK) {
		fprintf(stderr, "archive %s: %s\n", out, archive_error_string(w));
		archive_write_free(w);
		return -1;
	}
	char *names = strdup(list);
	int count = 1, done = 0;
	for (char *p = names; *p; p++)
		count += *p == '|';
	char *save = NULL;
	for (char *n = strtok_r(names, "|", &save); n && rc == 0; n = strtok_r(NULL, "|", &save), done++) {
		char *src = malloc(strlen(base) + strlen(n) + 2);
		sprintf(src, "%s/%s", base, n);
		struct archive *disk = archive_read_disk_new();
		archive_read_disk_set_standard_lookup(disk);
		if (archive_read_disk_open(disk, src) != ARCHIVE_OK) {
			fprintf(stderr, "archive %s: %s\n", src, archive_error_string(disk));
			rc = -1;
		}
		struct archive_entry *e = archive_entry_new();
		size_t skip = strlen(base) + 1;
		int r;
		while (rc == 0 && ((r = archive_read_next_header2(disk, e)) == ARCHIVE_OK || r == ARCHIVE_WARN)) {
			if (g_cancel) {
				rc = 1;
				break;
			}
			archive_read_disk_descend(disk);
			const char *p = archive_entry_pathname(e);
			char *rel = strdup(strlen(p) > skip ? p + skip : p);
			archive_entry_set_pathname(e, rel);
			cb_file(env, cls, "onFileStart", rel, done);
			if (archive_write_header(w, e) < ARCHIVE_WARN) {
				rc = -1;
			} else if (archive_entry_filetype(e) == AE_IFREG) {
				int in = open(archive_entry_sourcepath(e), O_RDONLY);
				char buf[65536];
				ssize_t len;
				while (in >= 0 && (len = read(in, buf, sizeof buf)) > 0 && !g_cancel)
					if (archive_write_data(w, buf, (size_t)len) < 0) {
						rc = -1;
						break;
					}
				if (in < 0)
					rc = -1;
				else
					close(in);
			}
			if (rc < 0)
				fprintf(stderr, "archive %s: %s\n", rel, archive_error_string(w));
			cb_file(env, cls, "onFileEnd", rel, done);
			free(rel);
			archive_entry_clear(e);
		}
		archive_entry_free(e);
		archive_read_free(disk);
		free(src);
		progress(env, cls, (done + 1) * 100 / count);
	}
	free(names);
	if (archive_write_close(w) != ARCHIVE_OK && rc == 0)
		rc = -1;
	archive_write_free(w);
	if (fd > 0)
		close(fd);  /* the caller detached it: it is ours */
	else if (rc != 0)
		unlink(out);
	return rc;
}
