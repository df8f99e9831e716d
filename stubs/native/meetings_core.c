/*
 * meetings_core.c: a stand-in for the native meetings core (libmeetings_core.so), for tests and
 * the start under Robolectric. The real media and transport engine is not available, so this
 * small JNI library keeps the meeting state that NativeCore's live calls expose and talks to the
 * relay/host stand-in through a plain "channel" folder named in offer.json:
 *
 *   ended       exists -> the host ended the meeting (state "ended")
 *   dropped     exists -> the transport dropped (state "failed")
 *   direct_failed  exists -> a drop is a failure of the direct transport (direct_failed true)
 *   host_muted  exists -> the host muted this participant
 *   recording   a JSON object given verbatim as roster.recording
 *   document    the absolute path of an image being shared (mode "document")
 *   movie       exists -> a movie with shared audio is being shared (mode "video")
 *   chat.log    this engine appends "<name>: <text>" lines for the host to read
 *
 * No media is encoded or decoded: documents are served as the image file's bytes, movie audio is
 * a 440 Hz tone, speech playback is silence. File channel records are handed back to the app as a
 * peer would. One global mutex guards all state. Only the functions the Kotlin code calls exist.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(name) Java_com_synevex_meetings_NativeCore_##name
#define CHAT_MAX 50
#define QUEUE_MAX 4096
#define FILE_MAX (64L * 1024 * 1024)
#define PACKET_SAMPLES 960
#define TONE_PERIOD 1200 /* 440 Hz at 48 kHz repeats exactly every 1200 samples (11 cycles) */

enum { IDLE, CONNECTED, ENDED, FAILED };
enum { MODE_NONE, MODE_DOCUMENT, MODE_VIDEO };
static const char *const state_names[] = {"idle", "connected", "ended", "failed"};
static const char *const mode_names[] = {"none", "document", "video"};

typedef struct { int exists; long long sec, nsec, size; } stamp_t;
typedef struct { unsigned char *data; size_t len; } record_t;
typedef struct { char *from, *text; } chat_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int state, muted, host_muted, mode, self_volume, host_volume, acked, base_valid;
    char *dir, *channel, *name, *picture, *host_name, *host_id, *recording, *doc_path, *diagnostics;
    unsigned char *doc_data;
    size_t doc_len;
    int doc_w, doc_h;
    stamp_t doc_stamp, rec_stamp;
    long long epoch, doc_id, share_start_ns, next_seq, base_ms, base_epoch;
    long long packets, bytes, captured, played, diag_count;
    chat_t chat[CHAT_MAX];
    int chat_n;
    record_t queue[QUEUE_MAX];
    int q_head, q_n;
} S = {.muted = 1, .self_volume = 100, .host_volume = 100};
static short tone[TONE_PERIOD];
static int tone_ready;

/* ---- small helpers ---------------------------------------------------------------------- */

static long long now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static char *join(const char *dir, const char *name) {
    size_t a = strlen(dir), b = strlen(name);
    char *p = malloc(a + b + 2);
    if (!p) return NULL;
    memcpy(p, dir, a);
    p[a] = '/';
    memcpy(p + a + 1, name, b + 1);
    return p;
}

/* Reads a whole regular file of at most max bytes, NUL-terminated; NULL when unreadable. */
static char *read_all(const char *path, size_t *len, long max) {
    struct stat st;
    FILE *f = path ? fopen(path, "rb") : NULL;
    char *buf = NULL;
    if (f && fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode) && st.st_size <= max &&
        (buf = malloc((size_t)st.st_size + 1)) != NULL) {
        size_t n = fread(buf, 1, (size_t)st.st_size, f);
        buf[n] = 0;
        if (len) *len = n;
    }
    if (f) fclose(f);
    return buf;
}

static stamp_t stamp_of(const char *path) {
    struct stat st;
    stamp_t s = {0, 0, 0, 0};
    if (path && stat(path, &st) == 0) {
        s.exists = 1;
        s.sec = (long long)st.st_mtim.tv_sec;
        s.nsec = (long long)st.st_mtim.tv_nsec;
        s.size = (long long)st.st_size;
    }
    return s;
}

static int same_stamp(stamp_t a, stamp_t b) {
    return a.exists == b.exists && a.sec == b.sec && a.nsec == b.nsec && a.size == b.size;
}

static int channel_has(const char *name) {
    char *path = join(S.channel, name);
    int exists = stamp_of(path).exists;
    free(path);
    return exists;
}

/* ---- JSON output ------------------------------------------------------------------------ */

typedef struct { char *p; size_t n, cap; } sb_t;

static void sb_add(sb_t *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + len + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}

static void sb_puts(sb_t *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_printf(sb_t *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) sb_add(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

static const char *tf(int v) { return v ? "true" : "false"; }

/*
 * Writes a JSON string. Everything outside printable ASCII is written as \uXXXX (with surrogate
 * pairs above U+FFFF), so the result is plain ASCII and always valid for NewStringUTF.
 */
static void sb_str(sb_t *b, const char *s) {
    const unsigned char *p = (const unsigned char *)(s ? s : "");
    char tmp[32];
    sb_add(b, "\"", 1);
    while (*p) {
        unsigned c = *p++, cp;
        int extra;
        if (c < 0x80) {
            tmp[0] = '\\';
            tmp[1] = (char)c;
            if (c < 0x20 || c == 0x7f) snprintf(tmp, sizeof tmp, "\\u%04x", c);
            else if (c == '"' || c == '\\') tmp[2] = 0;
            else tmp[0] = (char)c, tmp[1] = 0;
            sb_puts(b, tmp);
            continue;
        }
        if (c >= 0xf8 || c < 0xc0) { cp = 0xfffd; extra = 0; }
        else if (c >= 0xf0) { cp = c & 7; extra = 3; }
        else if (c >= 0xe0) { cp = c & 15; extra = 2; }
        else { cp = c & 31; extra = 1; }
        for (int i = 0; i < extra; i++) {
            if ((*p & 0xc0) != 0x80) { cp = 0xfffd; break; }
            cp = (cp << 6) | (*p++ & 0x3f);
        }
        if (cp >= 0x110000) cp = 0xfffd;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            snprintf(tmp, sizeof tmp, "\\u%04x\\u%04x", 0xd800 + (cp >> 10), 0xdc00 + (cp & 0x3ff));
        } else {
            snprintf(tmp, sizeof tmp, "\\u%04x", cp);
        }
        sb_puts(b, tmp);
    }
    sb_add(b, "\"", 1);
}

static jstring sb_result(JNIEnv *env, sb_t *b) {
    jstring out = (*env)->NewStringUTF(env, b->p ? b->p : "{}");
    free(b->p);
    return out;
}

/* ---- tiny JSON input -------------------------------------------------------------------- */

static const char *skip_ws(const char *p) {
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

/* Finds "key" followed by a colon and returns the start of its value, or NULL. */
static const char *find_key(const char *json, const char *key) {
    size_t k = strlen(key);
    for (const char *p = json; p && (p = strchr(p, '"')) != NULL; p++) {
        if (strncmp(p + 1, key, k) == 0 && p[k + 1] == '"') {
            const char *v = skip_ws(p + k + 2);
            if (*v == ':') return skip_ws(v + 1);
        }
    }
    return NULL;
}

/* Appends a code point as UTF-8; the lead byte prefix is 0xc0, 0xe0 or 0xf0 for 2, 3 or 4 bytes. */
static void put_utf8(sb_t *b, unsigned cp) {
    char u[4];
    int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
    for (int i = n - 1; i > 0; i--, cp >>= 6) u[i] = (char)(0x80 | (cp & 0x3f));
    u[0] = (char)(n == 1 ? cp : (0xf00u >> n & 0xff) | cp);
    sb_add(b, u, (size_t)n);
}

static int hex4(const char *p, unsigned *out) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        int c = p[i] | 32;
        v <<= 4;
        if (p[i] >= '0' && p[i] <= '9') v |= (unsigned)(p[i] - '0');
        else if (c >= 'a' && c <= 'f') v |= (unsigned)(c - 'a' + 10);
        else return 0;
    }
    *out = v;
    return 1;
}

/* Returns the string value of "key" decoded to UTF-8 (malloc'd), or NULL. */
static char *json_string(const char *json, const char *key) {
    const char *p = json ? find_key(json, key) : NULL;
    if (!p || *p != '"') return NULL;
    sb_t b = {0};
    sb_add(&b, "", 0);
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') { sb_add(&b, p, 1); continue; }
        unsigned cp, low;
        switch (*++p) {
        case 0: p--; break;
        case 'n': sb_add(&b, "\n", 1); break;
        case 't': sb_add(&b, "\t", 1); break;
        case 'r': sb_add(&b, "\r", 1); break;
        case 'b': sb_add(&b, "\b", 1); break;
        case 'f': sb_add(&b, "\f", 1); break;
        case 'u':
            if (!hex4(p + 1, &cp)) { sb_add(&b, "u", 1); break; }
            p += 4;
            if (cp >= 0xd800 && cp < 0xdc00 && p[1] == '\\' && p[2] == 'u' && hex4(p + 3, &low) &&
                low >= 0xdc00 && low < 0xe000) {
                cp = 0x10000 + ((cp - 0xd800) << 10) + (low - 0xdc00);
                p += 6;
            }
            put_utf8(&b, cp);
            break;
        default: sb_add(&b, p, 1); break; /* \" \\ \/ */
        }
    }
    return b.p;
}

/* Copies the object starting at p (which must be '{') by brace matching. */
static char *json_object(const char *p) {
    int depth = 0, in_str = 0;
    if (!p || *p != '{') return NULL;
    for (const char *q = p; *q; q++) {
        if (in_str) {
            if (*q == '\\' && q[1]) q++;
            else if (*q == '"') in_str = 0;
        } else if (*q == '"') in_str = 1;
        else if (*q == '{') depth++;
        else if (*q == '}' && --depth == 0) return strndup(p, (size_t)(q - p + 1));
    }
    return NULL;
}

/* ---- JNI argument helpers --------------------------------------------------------------- */

static char *jstr(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!c) return NULL;
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static char *jbytes(JNIEnv *env, jbyteArray a, jsize *length) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = malloc((size_t)n + 1);
    if (!s) return NULL;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    if (length) *length = n;
    return s;
}

/* ---- state ------------------------------------------------------------------------------ */

static void reset_state(void) {
    char **strings[] = {&S.dir, &S.channel, &S.name, &S.picture, &S.host_name, &S.host_id,
                        &S.recording, &S.doc_path, &S.diagnostics};
    for (size_t i = 0; i < sizeof strings / sizeof strings[0]; i++) free(*strings[i]);
    free(S.doc_data);
    for (int i = 0; i < S.chat_n; i++) { free(S.chat[i].from); free(S.chat[i].text); }
    for (int i = 0; i < S.q_n; i++) free(S.queue[(S.q_head + i) % QUEUE_MAX].data);
    memset(&S, 0, sizeof S);
    S.state = IDLE;
    S.muted = 1;
    S.self_volume = S.host_volume = 100;
}

static void image_size(const unsigned char *d, size_t n, int *w, int *h) {
    *w = *h = 0;
    if (n >= 24 && memcmp(d, "\x89PNG\r\n\x1a\n", 8) == 0) {
        *w = (int)((unsigned)d[16] << 24 | (unsigned)d[17] << 16 | (unsigned)d[18] << 8 | d[19]);
        *h = (int)((unsigned)d[20] << 24 | (unsigned)d[21] << 16 | (unsigned)d[22] << 8 | d[23]);
        return;
    }
    if (n < 4 || d[0] != 0xff || d[1] != 0xd8) return;
    size_t i = 2;
    while (i + 9 < n) {
        unsigned m = d[i + 1];
        if (d[i] != 0xff || m == 0xff) { i++; continue; }
        if (m == 0x01 || (m >= 0xd0 && m <= 0xd8)) { i += 2; continue; }
        if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
            *h = d[i + 5] << 8 | d[i + 6];
            *w = d[i + 7] << 8 | d[i + 8];
            return;
        }
        i += 2 + (size_t)(d[i + 2] << 8 | d[i + 3]);
    }
}

static void load_document(const char *pointer) {
    size_t n = 0;
    char *text = read_all(pointer, &n, 65536);
    free(S.doc_path);
    free(S.doc_data);
    S.doc_path = NULL;
    S.doc_data = NULL;
    S.doc_len = 0;
    S.doc_w = S.doc_h = 0;
    if (!text) return;
    while (n > 0 && (text[n - 1] == '\n' || text[n - 1] == '\r' || text[n - 1] == ' ')) text[--n] = 0;
    S.doc_path = text;
    S.doc_data = (unsigned char *)read_all(S.doc_path, &S.doc_len, FILE_MAX);
    if (S.doc_data) image_size(S.doc_data, S.doc_len, &S.doc_w, &S.doc_h);
}

/* Looks at the channel folder the host stand-in writes into and updates the meeting state. */
static void poll_channel(void) {
    if (S.state != CONNECTED || !S.channel || !*S.channel) return;
    if (channel_has("ended")) { S.state = ENDED; return; }
    if (channel_has("dropped")) { S.state = FAILED; return; }
    S.host_muted = channel_has("host_muted");
    if (S.host_muted) S.muted = 1;

    char *path = join(S.channel, "recording");
    stamp_t st = stamp_of(path);
    if (!same_stamp(st, S.rec_stamp)) {
        S.rec_stamp = st;
        free(S.recording);
        S.recording = NULL;
        char *text = st.exists ? read_all(path, NULL, 65536) : NULL;
        if (text) S.recording = json_object(skip_ws(text));
        free(text);
    }
    free(path);

    path = join(S.channel, "document");
    st = stamp_of(path);
    int changed = st.exists && !same_stamp(st, S.doc_stamp);
    if (changed) load_document(path);
    free(path);
    S.doc_stamp = st;
    int mode = st.exists ? MODE_DOCUMENT : channel_has("movie") ? MODE_VIDEO : MODE_NONE;
    if (mode != S.mode || changed) {
        S.epoch++;
        S.mode = mode;
        S.share_start_ns = now_ns();
        S.next_seq = 0;
        S.base_valid = 0;
        if (mode == MODE_DOCUMENT) { S.doc_id++; S.acked = 0; }
    }
}

static int started(void) { return S.state != IDLE; }

/* ---- start and stop --------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL FN(liveStart)(JNIEnv *env, jobject thiz, jstring directory) {
    static const char *const names[] = {"session.json", "offer.json", "keyset.bin",
                                        "profile.json", "decoder.json", "admission.json"};
    char *data[6] = {0};
    char *dir = jstr(env, directory);
    sb_t b = {0};
    for (int i = 0; i < 6; i++) {
        char *path = dir ? join(dir, names[i]) : NULL;
        data[i] = read_all(path, NULL, FILE_MAX);
        free(path);
        if (!data[i]) {
            sb_puts(&b, "{\"error\":");
            char message[64];
            snprintf(message, sizeof message, "Cannot read %s", names[i]);
            sb_str(&b, message);
            sb_puts(&b, "}");
            for (int j = 0; j < i; j++) free(data[j]);
            free(dir);
            return sb_result(env, &b);
        }
    }
    char *host = json_object(find_key(data[1], "host"));
    char *keyset = json_string(data[0], "keyset");
    char *decoder = json_object(skip_ws(data[4]));

    pthread_mutex_lock(&lock);
    reset_state();
    S.dir = dir;
    S.channel = json_string(host, "channel");
    S.host_name = json_string(host, "name");
    S.host_id = json_string(host, "id");
    S.name = json_string(data[3], "name");
    S.picture = json_string(data[3], "picture");
    S.state = CONNECTED;
    sb_puts(&b, "{\"application\":\"AudioDemo-8\",\"version\":1,\"type\":\"answer\",\"name\":");
    sb_str(&b, S.name);
    sb_puts(&b, ",\"keyset\":");
    sb_str(&b, keyset);
    sb_puts(&b, ",\"decoder\":");
    sb_puts(&b, decoder ? decoder : "{}");
    sb_puts(&b, "}");
    pthread_mutex_unlock(&lock);

    free(host);
    free(keyset);
    free(decoder);
    for (int i = 0; i < 6; i++) free(data[i]);
    return sb_result(env, &b);
}

JNIEXPORT void JNICALL FN(liveStop)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (S.dir) {
        sb_t b = {0};
        if (S.state == ENDED) sb_puts(&b, "{\"state\":\"ended\",\"shutdown\":{\"outcome\":\"host_requested\"}}\n");
        else if (S.state == FAILED) sb_puts(&b, "{\"state\":\"failed\",\"shutdown\":{\"outcome\":\"transport_failed\"}}\n");
        else sb_puts(&b, "{\"shutdown\":{\"outcome\":\"local_stop\"}}\n");
        char *path = join(S.dir, "live-result.json");
        FILE *f = path ? fopen(path, "wb") : NULL;
        if (f) {
            if (b.p) fputs(b.p, f);
            fclose(f);
        }
        free(path);
        free(b.p);
    }
    reset_state();
    pthread_mutex_unlock(&lock);
}

/* ---- status, roster, controls ----------------------------------------------------------- */

JNIEXPORT jstring JNICALL FN(liveStatus)(JNIEnv *env, jobject thiz) {
    sb_t b = {0};
    pthread_mutex_lock(&lock);
    poll_channel();
    int w = 0, h = 0, fps = 0;
    if (S.mode == MODE_DOCUMENT) { w = S.doc_w; h = S.doc_h; }
    else if (S.mode == MODE_VIDEO) { w = 1280; h = 720; fps = 30; }
    sb_printf(&b, "{\"state\":\"%s\",\"path\":\"direct\",\"direct_failed\":%s,"
              "\"authenticated_packets\":%lld,\"authenticated_bytes\":%lld,",
              state_names[S.state], tf(S.state == FAILED && channel_has("direct_failed")), S.packets, S.bytes);
    sb_printf(&b, "\"speech\":{\"muted\":%s,\"host_muted\":%s,\"captured_frames\":%lld,"
              "\"played_frames\":%lld,\"receiver\":{\"concealed\":0,\"late_arrival\":0}},",
              tf(S.muted), tf(S.host_muted), S.captured, S.played);
    sb_printf(&b, "\"media\":{\"mode\":\"%s\",\"epoch\":%lld,\"width\":%d,\"height\":%d,\"fps\":%d,"
              "\"missing_frames\":0,\"overflow\":0,\"movie\":{\"concealed\":0,\"late_arrival\":0}},",
              mode_names[S.mode], S.epoch, w, h, fps);
    sb_printf(&b, "\"share_video\":true,\"diagnostics_received\":%lld}", S.diag_count);
    pthread_mutex_unlock(&lock);
    return sb_result(env, &b);
}

JNIEXPORT jstring JNICALL FN(liveUi)(JNIEnv *env, jobject thiz) {
    sb_t b = {0};
    pthread_mutex_lock(&lock);
    poll_channel();
    sb_puts(&b, "{\"roster\":{\"participants\":[");
    if (started()) {
        sb_puts(&b, "{\"id\":\"self\",\"name\":");
        sb_str(&b, S.name);
        sb_puts(&b, ",\"picture\":");
        sb_str(&b, S.picture);
        sb_printf(&b, ",\"volume\":%d,\"self\":true}", S.self_volume);
        if (S.host_id && *S.host_id) {
            sb_puts(&b, ",{\"id\":");
            sb_str(&b, S.host_id);
            sb_puts(&b, ",\"name\":");
            sb_str(&b, S.host_name);
            sb_printf(&b, ",\"volume\":%d,\"host\":true}", S.host_volume);
        }
    }
    sb_puts(&b, "],\"recording\":");
    sb_puts(&b, S.recording ? S.recording : "{\"state\":\"stopped\"}");
    sb_puts(&b, "},\"chat\":[");
    for (int i = 0; i < S.chat_n; i++) {
        sb_puts(&b, i ? ",{\"from\":" : "{\"from\":");
        sb_str(&b, S.chat[i].from);
        sb_puts(&b, ",\"text\":");
        sb_str(&b, S.chat[i].text);
        sb_puts(&b, "}");
    }
    sb_puts(&b, "]}");
    pthread_mutex_unlock(&lock);
    return sb_result(env, &b);
}

JNIEXPORT void JNICALL FN(liveMute)(JNIEnv *env, jobject thiz, jboolean muted) {
    pthread_mutex_lock(&lock);
    if (started() && (muted || !S.host_muted)) S.muted = muted ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(liveChat)(JNIEnv *env, jobject thiz, jbyteArray bytes) {
    char *text = jbytes(env, bytes, NULL);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (text && S.state == CONNECTED) {
        if (S.chat_n == CHAT_MAX) {
            free(S.chat[0].from);
            free(S.chat[0].text);
            memmove(S.chat, S.chat + 1, sizeof S.chat[0] * (CHAT_MAX - 1));
            S.chat_n--;
        }
        S.chat[S.chat_n].from = strdup(S.name ? S.name : "");
        S.chat[S.chat_n].text = strdup(text);
        S.chat_n++;
        char *path = S.channel && *S.channel ? join(S.channel, "chat.log") : NULL;
        FILE *f = path ? fopen(path, "ab") : NULL;
        if (f) {
            for (char *c = text; *c; c++) if (*c == '\n' || *c == '\r') *c = ' ';
            fprintf(f, "%s: %s\n", S.name ? S.name : "", text);
            fclose(f);
        }
        free(path);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(liveSpeechVolume)(JNIEnv *env, jobject thiz, jbyteArray id, jint percent) {
    char *who = jbytes(env, id, NULL);
    int value = percent < 0 ? 0 : percent > 200 ? 200 : (int)percent;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (who && started()) {
        if (strcmp(who, "self") == 0) { S.self_volume = value; ok = JNI_TRUE; }
        else if (S.host_id && *S.host_id && strcmp(who, S.host_id) == 0) { S.host_volume = value; ok = JNI_TRUE; }
    }
    pthread_mutex_unlock(&lock);
    free(who);
    return ok;
}

JNIEXPORT void JNICALL FN(liveDiagnostics)(JNIEnv *env, jobject thiz, jstring playback) {
    char *text = jstr(env, playback);
    pthread_mutex_lock(&lock);
    free(S.diagnostics);
    S.diagnostics = text;
    S.diag_count++;
    pthread_mutex_unlock(&lock);
}

/* ---- file channel: records come back to the app as a peer would send them ------------- */

JNIEXPORT jboolean JNICALL FN(liveFileSend)(JNIEnv *env, jobject thiz, jbyteArray record) {
    jsize n = 0;
    char *copy = jbytes(env, record, &n);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (copy && S.state == CONNECTED && S.q_n < QUEUE_MAX) {
        record_t *r = &S.queue[(S.q_head + S.q_n) % QUEUE_MAX];
        r->data = (unsigned char *)copy;
        r->len = (size_t)n;
        S.q_n++;
        S.packets++;
        S.bytes += n;
        copy = NULL;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    free(copy);
    return ok;
}

JNIEXPORT jbyteArray JNICALL FN(liveFileReceive)(JNIEnv *env, jobject thiz) {
    record_t r = {NULL, 0};
    pthread_mutex_lock(&lock);
    if (S.q_n > 0) {
        r = S.queue[S.q_head];
        S.queue[S.q_head].data = NULL;
        S.q_head = (S.q_head + 1) % QUEUE_MAX;
        S.q_n--;
    }
    pthread_mutex_unlock(&lock);
    if (!r.data) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize)r.len);
    if (out && r.len) (*env)->SetByteArrayRegion(env, out, 0, (jsize)r.len, (const jbyte *)r.data);
    free(r.data);
    return out;
}

JNIEXPORT jboolean JNICALL FN(liveFileBackgroundReady)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jboolean ready = S.state == CONNECTED ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return ready;
}

/* ---- shared media ----------------------------------------------------------------------- */

static long long share_ms(void) { return (now_ns() - S.share_start_ns) / 1000000LL; }

JNIEXPORT jstring JNICALL FN(livePlaybackState)(JNIEnv *env, jobject thiz) {
    sb_t b = {0};
    pthread_mutex_lock(&lock);
    poll_channel();
    sb_printf(&b, "{\"epoch\":%lld,\"audio_epoch\":%lld,\"mode\":\"%s\",\"shared_audio\":%s,"
              "\"playback_position_ms\":%lld,\"movie_jitter_ms\":0}",
              S.epoch, S.epoch, mode_names[S.mode], tf(S.mode == MODE_VIDEO),
              S.mode != MODE_NONE ? share_ms() : -1LL);
    pthread_mutex_unlock(&lock);
    return sb_result(env, &b);
}

static void put_be(unsigned char *p, unsigned long long v, int bytes) {
    for (int i = bytes - 1; i >= 0; i--, v >>= 8) p[i] = (unsigned char)(v & 0xff);
}

JNIEXPORT jbyteArray JNICALL FN(liveVideoFrame)(JNIEnv *env, jobject thiz, jlong epoch, jlong maxMs) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    if (S.state == CONNECTED && S.mode == MODE_DOCUMENT && epoch == S.epoch && !S.acked && S.doc_data) {
        unsigned char header[48];
        put_be(header, (unsigned long long)S.epoch, 8);       /* epoch */
        put_be(header + 8, (unsigned long long)S.epoch, 8);   /* generation */
        put_be(header + 16, 0, 8);                            /* pts */
        put_be(header + 24, 1, 4);                            /* key frame */
        put_be(header + 28, (unsigned)S.doc_w, 4);
        put_be(header + 32, (unsigned)S.doc_h, 4);
        put_be(header + 36, 1, 4);                            /* document */
        put_be(header + 40, (unsigned long long)S.doc_id, 8); /* document id */
        out = (*env)->NewByteArray(env, (jsize)(48 + S.doc_len));
        if (out) {
            (*env)->SetByteArrayRegion(env, out, 0, 48, (const jbyte *)header);
            (*env)->SetByteArrayRegion(env, out, 48, (jsize)S.doc_len, (const jbyte *)S.doc_data);
            S.packets++;
            S.bytes += 48 + (long long)S.doc_len;
        }
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL FN(liveDocumentAck)(JNIEnv *env, jobject thiz, jlong epoch, jlong sequence) {
    pthread_mutex_lock(&lock);
    if (S.mode == MODE_DOCUMENT && epoch == S.epoch && sequence == S.doc_id) S.acked = 1;
    pthread_mutex_unlock(&lock);
}

/* sin(x) for x in [0, 2*pi) without libm: range reduction and a Taylor series. */
static double tone_sin(double x) {
    const double pi = 3.14159265358979323846;
    if (x > pi) x -= 2 * pi;
    if (x > pi / 2) x = pi - x;
    if (x < -pi / 2) x = -pi - x;
    double x2 = x * x;
    return x * (1 - x2 / 6 * (1 - x2 / 20 * (1 - x2 / 42 * (1 - x2 / 72 * (1 - x2 / 110)))));
}

JNIEXPORT jlong JNICALL FN(liveMoviePlayback)(JNIEnv *env, jobject thiz, jlong epoch, jshortArray samples,
                                               jlongArray timing) {
    jshort pcm[PACKET_SAMPLES];
    jlong seq = -1;
    if (!samples || !timing || (*env)->GetArrayLength(env, samples) < PACKET_SAMPLES ||
        (*env)->GetArrayLength(env, timing) < 3) return -1;
    pthread_mutex_lock(&lock);
    if (!tone_ready) {
        for (int i = 0; i < TONE_PERIOD; i++)
            tone[i] = (short)(8192.0 * tone_sin(2 * 3.14159265358979323846 * i / TONE_PERIOD));
        tone_ready = 1;
    }
    /* Packet n covers [20n, 20n + 20) ms of the share; none may run more than 100 ms ahead. */
    if (S.state == CONNECTED && S.mode == MODE_VIDEO && epoch == S.epoch &&
        S.next_seq * 20 <= share_ms() + 100) {
        seq = S.next_seq++;
        for (int i = 0; i < PACKET_SAMPLES; i++)
            pcm[i] = tone[((seq * PACKET_SAMPLES + i) * 11) % TONE_PERIOD];
        S.packets++;
        S.bytes += PACKET_SAMPLES * 2;
    }
    pthread_mutex_unlock(&lock);
    if (seq >= 0) {
        jlong count = PACKET_SAMPLES;
        (*env)->SetShortArrayRegion(env, samples, 0, PACKET_SAMPLES, pcm);
        (*env)->SetLongArrayRegion(env, timing, 2, 1, &count);
    }
    return seq;
}

JNIEXPORT jlong JNICALL FN(liveMovieClock)(JNIEnv *env, jobject thiz, jlong epoch, jlong played,
                                            jlong sequence, jint samples, jboolean reset) {
    jlong result = -1;
    pthread_mutex_lock(&lock);
    if (samples > 0) {
        /* A packet registration; a reset anchors the track's sample 0 (base_played = 0). */
        if (reset && epoch == S.epoch) {
            S.base_ms = sequence * 20;
            S.base_epoch = epoch;
            S.base_valid = 1;
        }
        if (S.base_valid && S.base_epoch == epoch) result = S.base_ms;
    } else if (S.base_valid && S.base_epoch == epoch && epoch == S.epoch) {
        result = S.base_ms + played * 1000 / 48000;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* ---- speech audio ----------------------------------------------------------------------- */

JNIEXPORT jint JNICALL FN(livePlayback)(JNIEnv *env, jobject thiz, jshortArray samples, jlong played,
                                         jlong deviceNs) {
    static const jshort silence[1024];
    jsize n = samples ? (*env)->GetArrayLength(env, samples) : 0;
    pthread_mutex_lock(&lock);
    int connected = S.state == CONNECTED;
    if (connected) S.played += n;
    pthread_mutex_unlock(&lock);
    if (!connected) return 0;
    /* No remote talkers in the stand-in: the meeting's speech is silence. */
    for (jsize at = 0; at < n; at += 1024)
        (*env)->SetShortArrayRegion(env, samples, at, n - at < 1024 ? n - at : 1024, silence);
    return n;
}

JNIEXPORT void JNICALL FN(liveCapture)(JNIEnv *env, jobject thiz, jshortArray samples) {
    jsize n = samples ? (*env)->GetArrayLength(env, samples) : 0;
    pthread_mutex_lock(&lock);
    if (S.state == CONNECTED && !S.muted && n > 0) {
        S.captured += n;
        S.packets++;
        S.bytes += (long long)n * 2;
    }
    pthread_mutex_unlock(&lock);
}

/* ---- keysets ---------------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL FN(validateKeyset)(JNIEnv *env, jobject thiz, jstring path) {
    char *file = jstr(env, path);
    const char *result = "PASS";
    unsigned char head[5];
    struct stat st;
    FILE *f = file ? fopen(file, "rb") : NULL;
    if (!f || fstat(fileno(f), &st) != 0 || !S_ISREG(st.st_mode)) result = "FAIL: Keyset file unreadable";
    else if (st.st_size < 76 || st.st_size > 2097152) result = "FAIL: Keyset size out of range";
    else if (fread(head, 1, 5, f) != 5) result = "FAIL: Keyset file unreadable";
    else if (memcmp(head, "MEKS", 4) != 0) result = "FAIL: Keyset format not recognised";
    else if (head[4] != 1) result = "FAIL: Keyset version not supported";
    if (f) fclose(f);
    free(file);
    return (*env)->NewStringUTF(env, result);
}
