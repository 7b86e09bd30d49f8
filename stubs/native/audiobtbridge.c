/*
 * Stand-in for the real native engine libaudiobtbridge (NativeBridge.kt). It moves no audio,
 * video or network traffic: it keeps what the app sets and reports it back, and it lets a test
 * play the PC's side through the extra Java_..._NativePeer_* hooks at the end (offer, sealed
 * frames in/out, media, mixer, server info). Nothing is canned: every getter reports what the
 * app or the test set, and is zero/empty/null until then. One pthread mutex guards all state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NB(name) Java_com_example_audiobtbridge_NativeBridge_##name
#define PEER(name) Java_com_example_audiobtbridge_NativePeer_##name

enum { ST_STATE = 0, ST_MIN_SLACK_MS = 3, ST_COUNT = 55 };
enum { AUDIO_ON = 1 };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

/* ---- small containers ---------------------------------------------------------------- */

typedef struct { jbyte *p; jsize n; int set; } Bytes;            /* set = 0 means null */
typedef struct { char **s; jsize n; int set; } Texts;            /* s[i] NULL = null element */
typedef struct Frame { struct Frame *next; jsize n; jbyte data[]; } Frame;
typedef struct { Frame *head, *tail; } Fifo;
typedef struct { jint *v; int n, cap; } IntLog;

static void bytes_free(Bytes *b) { free(b->p); memset(b, 0, sizeof *b); }
static void bytes_put(Bytes *b, const void *src, jsize n) {
    bytes_free(b);
    b->p = malloc(n > 0 ? n : 1);
    if (n > 0) memcpy(b->p, src, n);
    b->n = n; b->set = 1;
}
static void bytes_set(JNIEnv *e, Bytes *b, jbyteArray a) {
    bytes_free(b);
    if (!a) return;
    b->n = (*e)->GetArrayLength(e, a);
    b->p = malloc(b->n > 0 ? b->n : 1);
    (*e)->GetByteArrayRegion(e, a, 0, b->n, b->p);
    b->set = 1;
}
static jbyteArray bytes_new(JNIEnv *e, const Bytes *b) {
    if (!b->set) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, b->n);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, b->n, b->p);
    return a;
}

static char *str_dup(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *d = c ? strdup(c) : NULL;
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return d;
}
static void str_set(JNIEnv *e, char **dst, jstring s) { free(*dst); *dst = str_dup(e, s); }

static void texts_free(Texts *t) {
    for (jsize i = 0; i < t->n; i++) free(t->s[i]);
    free(t->s); memset(t, 0, sizeof *t);
}
static void texts_set(JNIEnv *e, Texts *t, jobjectArray a) {
    texts_free(t);
    if (!a) return;
    t->n = (*e)->GetArrayLength(e, a);
    t->s = calloc(t->n > 0 ? t->n : 1, sizeof(char *));
    for (jsize i = 0; i < t->n; i++) {
        jstring s = (*e)->GetObjectArrayElement(e, a, i);
        t->s[i] = str_dup(e, s);
        if (s) (*e)->DeleteLocalRef(e, s);
    }
    t->set = 1;
}
static jobjectArray texts_new(JNIEnv *e, const Texts *t) {
    if (!t->set) return NULL;
    jclass cs = (*e)->FindClass(e, "java/lang/String");
    jobjectArray a = cs ? (*e)->NewObjectArray(e, t->n, cs, NULL) : NULL;
    for (jsize i = 0; a && i < t->n; i++) {
        if (!t->s[i]) continue;
        jstring s = (*e)->NewStringUTF(e, t->s[i]);
        (*e)->SetObjectArrayElement(e, a, i, s);
        (*e)->DeleteLocalRef(e, s);
    }
    return a;
}

static void fifo_push(JNIEnv *e, Fifo *q, jbyteArray a) {
    jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
    Frame *f = malloc(sizeof(Frame) + (n > 0 ? n : 1));
    f->next = NULL; f->n = n;
    if (n > 0) (*e)->GetByteArrayRegion(e, a, 0, n, f->data);
    if (q->tail) q->tail->next = f; else q->head = f;
    q->tail = f;
}
static jbyteArray fifo_pop(JNIEnv *e, Fifo *q) {
    Frame *f = q->head;
    if (!f) return NULL;
    q->head = f->next;
    if (!q->head) q->tail = NULL;
    jbyteArray a = (*e)->NewByteArray(e, f->n);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, f->n, f->data);
    free(f);
    return a;
}
static void fifo_free(Fifo *q) {
    while (q->head) { Frame *f = q->head; q->head = f->next; free(f); }
    q->tail = NULL;
}

static void log_add(IntLog *l, jint a, jint b, jint c, int k) {
    if (l->n + k > l->cap) { l->cap = (l->cap + k) * 2; l->v = realloc(l->v, l->cap * sizeof(jint)); }
    jint x[3] = { a, b, c };
    for (int i = 0; i < k; i++) l->v[l->n++] = x[i];
}
/* Hands the whole log over as an int array and empties it. */
static jintArray log_take(JNIEnv *e, IntLog *l) {
    jintArray a = (*e)->NewIntArray(e, l->n);
    if (a && l->n) (*e)->SetIntArrayRegion(e, a, 0, l->n, l->v);
    l->n = 0;
    return a;
}

/* ---- state ----------------------------------------------------------------------------- */

typedef struct {
    const char *kind;                                  /* "start" or "set"; NULL = none yet */
    jint codec, frameCode, bitrate, complexity, flags;
    jfloat minSafetyMs, maxSafetyMs, maxPpm;
    jint outputBursts;
    char *manualIp;
} Config;

/* Diagnostic recorder: one row of D_COLS floats every 100 ms of the window (DiagReport.COLUMNS
 * order), events of 4 floats [t_ms, code, a, b], D_HISTS histograms of D_BINS ints each. */
#define D_COLS 39
#define D_HISTS 3
#define D_BINS 400
#define D_MAX_EVENTS 2048
#define D_MAX_SECONDS 600
#define D_STEP_MS 100
/* Stats slot of each column; -2 = t_ms, -1 = measured only by the real engine (written 0). */
static const signed char D_MAP[D_COLS] = {
    -2, 0, 1, 2, 3, 4, 5, 6, 18,        /* t_ms state buffer safety min_slack ppm rtt out_lat out_buf */
    17, 7, 8, 9, 10, 11,                /* xruns plc recovered late underruns packets */
    -1, -1, -1, -1, -1,                 /* cb_int_max cb_frames render_max net_jit_max net_gap_max */
    24, 25, 26, 12, 27, 33, 31,         /* srv_cb_max srv_proc_max srv_send_err frame srv_cb_avg lookahead net_loss */
    36, 37, 38, 39, 40, 41,             /* cam_active cam_fps cam_lost cam_keyreq cam_kbps thermal */
    42, 44, 45, 46, 53, 54,             /* mic_active mic_buf mic_lost mic_level wifi_rssi app_state */
};

typedef struct {
    int state;                  /* 0 nothing captured, 1 recording, 2 ended (window full or stopped) */
    int interrupted, seconds, n, cap, next, nev, dropped;
    int64_t t0;
    float *samples;
    float ev[D_MAX_EVENTS * 4];
    jint hist[D_HISTS * D_BINS];
} Diag;

static struct {
    float st[ST_COUNT];
    int running;
    Config cfg;
    char *appVersion, *serverName;
    Bytes pairDevice, pairList;
    int micEnabled, micAlways, micMode, micMuted;
    float micGain;
    int spkPhone, spkMic, outputOn, muted, audio;
    int paRunning, paBitrate, paPushes;
    int64_t paFrames;
    int cam[6];                 /* enabled width height fps mirror rotation */
    int vFrames, vKeys;
    int64_t vBytes;
    Bytes csd, keyFrame;
    int offer;
    jbyte pcId[16], nonce[16];
    Fifo inbox, outbox;         /* inbox: PC -> app (pollSealed); outbox: app -> PC (sendRaw) */
    jlong media[8];
    Texts mediaTexts;
    int mediaVer, artId;
    Bytes art;
    IntLog mediaCmds, volCmds;
    int volReqs, volVer;
    jint *vol; jsize volN;
    Texts volNames;
    int srvSet;
    jlong srv[7];
    Texts srvTexts;
    Bytes apkSha;
    Diag d;
} S = { .micMode = -1, .micGain = 1.0f };

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Writes every 100 ms row due by now from the current stats. Stats only change in setStat,
 * which calls this first, so the rows equal what a 10 Hz sampler thread would have taken. */
static void diag_catch_up(void) {
    Diag *d = &S.d;
    if (d->state != 1) return;
    int64_t el = now_ms() - d->t0, win = (int64_t)d->seconds * 1000;
    int64_t lim = el < win ? el : win;
    while ((int64_t)d->next * D_STEP_MS <= lim && d->n < d->cap) {
        float *row = d->samples + (size_t)d->n * D_COLS;
        for (int c = 0; c < D_COLS; c++)
            row[c] = D_MAP[c] == -2 ? (float)(d->next * D_STEP_MS) : D_MAP[c] < 0 ? 0.f : S.st[D_MAP[c]];
        /* Only the playout-slack histogram (0.5 ms bins) has a source here: slot 3 while
         * streaming. Network jitter and callback intervals need the real engine and stay 0. */
        if (S.st[ST_STATE] >= 3.f) {
            int b = (int)(S.st[ST_MIN_SLACK_MS] / 0.5f);
            d->hist[D_BINS + (b < 0 ? 0 : b >= D_BINS ? D_BINS - 1 : b)]++;
        }
        d->n++; d->next++;
    }
    if (el >= win) d->state = 2;
}

static void store_config(JNIEnv *e, const char *kind, jint codec, jint frameCode, jint bitrate,
                         jint complexity, jint flags, jfloat minS, jfloat maxS, jfloat ppm,
                         jint bursts, jstring ip) {
    char *manualIp = str_dup(e, ip);
    LOCK();
    free(S.cfg.manualIp);
    S.cfg = (Config){ kind, codec, frameCode, bitrate, complexity, flags, minS, maxS, ppm, bursts, manualIp };
    UNLOCK();
}

/* ---- NativeBridge: engine, config, stats ---------------------------------------------- */

JNIEXPORT jboolean JNICALL NB(start)(JNIEnv *e, jobject o, jint codec, jint frameCode, jint bitrate,
        jint complexity, jint flags, jfloat minS, jfloat maxS, jfloat ppm, jint bursts, jstring ip) {
    store_config(e, "start", codec, frameCode, bitrate, complexity, flags, minS, maxS, ppm, bursts, ip);
    LOCK(); S.running = 1; UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL NB(setConfig)(JNIEnv *e, jobject o, jint codec, jint frameCode, jint bitrate,
        jint complexity, jint flags, jfloat minS, jfloat maxS, jfloat ppm, jint bursts, jstring ip) {
    store_config(e, "set", codec, frameCode, bitrate, complexity, flags, minS, maxS, ppm, bursts, ip);
}

/* A stopped engine has no connection: the state slot goes back to 0 (the callers read <= 1 as
 * "no connection"). Everything else stays as set. */
JNIEXPORT void JNICALL NB(stop)(JNIEnv *e, jobject o) {
    LOCK(); diag_catch_up(); S.running = 0; S.st[ST_STATE] = 0.f; UNLOCK();
}

JNIEXPORT jstring JNICALL NB(serverIp)(JNIEnv *e, jobject o) {
    LOCK();
    jstring r = (*e)->NewStringUTF(e, S.running && S.cfg.manualIp ? S.cfg.manualIp : "");
    UNLOCK();
    return r;
}

JNIEXPORT jstring JNICALL NB(serverName)(JNIEnv *e, jobject o) {
    LOCK(); jstring r = (*e)->NewStringUTF(e, S.serverName ? S.serverName : ""); UNLOCK();
    return r;
}

JNIEXPORT void JNICALL NB(setAppVersion)(JNIEnv *e, jobject o, jstring v) {
    char *s = str_dup(e, v);
    LOCK(); free(S.appVersion); S.appVersion = s; UNLOCK();
}

JNIEXPORT void JNICALL NB(setPairings)(JNIEnv *e, jobject o, jbyteArray dev, jbyteArray list) {
    LOCK(); bytes_set(e, &S.pairDevice, dev); bytes_set(e, &S.pairList, list); UNLOCK();
}

JNIEXPORT void JNICALL NB(setStat)(JNIEnv *e, jobject o, jint i, jfloat v) {
    LOCK();
    diag_catch_up();
    if (i >= 0 && i < ST_COUNT) S.st[i] = v;
    UNLOCK();
}

JNIEXPORT void JNICALL NB(getStats)(JNIEnv *e, jobject o, jfloatArray out) {
    if (!out) return;
    jsize n = (*e)->GetArrayLength(e, out);
    LOCK();
    diag_catch_up();
    (*e)->SetFloatArrayRegion(e, out, 0, n < ST_COUNT ? n : ST_COUNT, S.st);
    UNLOCK();
}

/* ---- audio, output, mic, phone audio ---------------------------------------------------- */

JNIEXPORT jint JNICALL NB(audioState)(JNIEnv *e, jobject o) { LOCK(); jint r = S.audio; UNLOCK(); return r; }
JNIEXPORT void JNICALL NB(audioSet)(JNIEnv *e, jobject o, jboolean on) {
    LOCK(); S.audio = on ? (S.audio | AUDIO_ON) : (S.audio & ~AUDIO_ON); UNLOCK();
}
JNIEXPORT void JNICALL NB(setMuted)(JNIEnv *e, jobject o, jboolean m) { LOCK(); S.muted = m; UNLOCK(); }
JNIEXPORT jboolean JNICALL NB(outputEnable)(JNIEnv *e, jobject o, jboolean on) {
    LOCK(); S.outputOn = on; UNLOCK();
    return JNI_TRUE;
}
JNIEXPORT void JNICALL NB(setSpeakerMutedForPhoneAudio)(JNIEnv *e, jobject o, jboolean m) { LOCK(); S.spkPhone = m; UNLOCK(); }
JNIEXPORT void JNICALL NB(setSpeakerMutedForMic)(JNIEnv *e, jobject o, jboolean m) { LOCK(); S.spkMic = m; UNLOCK(); }

JNIEXPORT void JNICALL NB(micConfig)(JNIEnv *e, jobject o, jboolean enabled, jboolean always) {
    LOCK(); S.micEnabled = enabled; S.micAlways = always; UNLOCK();
}
/* Succeeds only while micConfig has the mic enabled; the mode is kept until micStop. */
JNIEXPORT jboolean JNICALL NB(micStart)(JNIEnv *e, jobject o, jint mode) {
    LOCK();
    int ok = S.micEnabled;
    if (ok) S.micMode = mode;
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL NB(micStop)(JNIEnv *e, jobject o) { LOCK(); S.micMode = -1; UNLOCK(); }
JNIEXPORT void JNICALL NB(micSetGain)(JNIEnv *e, jobject o, jfloat g) { LOCK(); S.micGain = g; UNLOCK(); }
JNIEXPORT void JNICALL NB(micSetMuted)(JNIEnv *e, jobject o, jboolean m) { LOCK(); S.micMuted = m; UNLOCK(); }

JNIEXPORT jboolean JNICALL NB(paStart)(JNIEnv *e, jobject o, jint bitrate) {
    LOCK(); S.paRunning = 1; S.paBitrate = bitrate; UNLOCK();
    return JNI_TRUE;
}
JNIEXPORT void JNICALL NB(paPush)(JNIEnv *e, jobject o, jshortArray pcm, jint frames) {
    LOCK(); S.paPushes++; S.paFrames += frames > 0 ? frames : 0; UNLOCK();
}
JNIEXPORT void JNICALL NB(paStop)(JNIEnv *e, jobject o) { LOCK(); S.paRunning = 0; UNLOCK(); }

/* ---- camera / video --------------------------------------------------------------------- */

JNIEXPORT void JNICALL NB(camConfig)(JNIEnv *e, jobject o, jboolean enabled, jint w, jint h, jint fps,
                                     jboolean mirror, jint rotation) {
    LOCK();
    int c[6] = { enabled, w, h, fps, mirror, rotation };
    memcpy(S.cam, c, sizeof c);
    UNLOCK();
}

/* out: [0] enabled [1] width [2] height [3] fps [4] mirror [5] rotation (last camConfig),
 * [6] frames sent [7] key frames sent [8] bytes sent (capped at Int.MAX) [9] codec-config bytes. */
JNIEXPORT void JNICALL NB(camState)(JNIEnv *e, jobject o, jintArray out) {
    if (!out) return;
    LOCK();
    jint v[10] = { S.cam[0], S.cam[1], S.cam[2], S.cam[3], S.cam[4], S.cam[5], S.vFrames, S.vKeys,
                   S.vBytes > INT32_MAX ? INT32_MAX : (jint)S.vBytes, S.csd.n };
    UNLOCK();
    jsize n = (*e)->GetArrayLength(e, out);
    (*e)->SetIntArrayRegion(e, out, 0, n < 10 ? n : 10, v);
}

/* The bytes at buf[offset, offset+size) of a direct buffer, or NULL (heap buffer, bad range). */
static const jbyte *direct_at(JNIEnv *e, jobject buf, jint off, jint size) {
    if (!buf || off < 0 || size < 0) return NULL;
    jbyte *p = (*e)->GetDirectBufferAddress(e, buf);
    jlong cap = (*e)->GetDirectBufferCapacity(e, buf);
    return p && (jlong)off + size <= cap ? p + off : NULL;
}

JNIEXPORT void JNICALL NB(videoSend)(JNIEnv *e, jobject o, jobject buf, jint off, jint size, jboolean key) {
    const jbyte *p = direct_at(e, buf, off, size);
    LOCK();
    S.vFrames++;
    S.vBytes += size > 0 ? size : 0;
    if (key) {
        S.vKeys++;
        if (p) bytes_put(&S.keyFrame, p, size); else bytes_free(&S.keyFrame);
    }
    UNLOCK();
}

JNIEXPORT void JNICALL NB(videoCsd)(JNIEnv *e, jobject o, jobject buf, jint off, jint size) {
    const jbyte *p = direct_at(e, buf, off, size);
    LOCK();
    if (p) bytes_put(&S.csd, p, size); else { bytes_free(&S.csd); S.csd.n = size > 0 ? size : 0; }
    UNLOCK();
}

/* ---- sealed channel --------------------------------------------------------------------- */

/* 35 bytes: [0] = 1 when the PC made an offer, [1..3) = 0, [3..19) pcId, [19..35) nonce. */
JNIEXPORT jbyteArray JNICALL NB(offerInfo)(JNIEnv *e, jobject o) {
    jbyte b[35] = { 0 };
    LOCK();
    if (S.offer) { b[0] = 1; memcpy(b + 3, S.pcId, 16); memcpy(b + 19, S.nonce, 16); }
    UNLOCK();
    jbyteArray a = (*e)->NewByteArray(e, 35);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, 35, b);
    return a;
}

JNIEXPORT jbyteArray JNICALL NB(pollSealed)(JNIEnv *e, jobject o) {
    LOCK(); jbyteArray r = fifo_pop(e, &S.inbox); UNLOCK();
    return r;
}

JNIEXPORT void JNICALL NB(sendRaw)(JNIEnv *e, jobject o, jbyteArray packet) {
    LOCK(); fifo_push(e, &S.outbox, packet); UNLOCK();
}

/* ---- PC media, cover, mixer ------------------------------------------------------------- */

/* nums (PcMedia): [0] status [1] caps [2] posMs [3] durMs [4] art id [5] ms to add to posMs
 * [6] shuffle [7] repeat; returns [app, title, artist, album] or null before any snapshot. */
JNIEXPORT jobjectArray JNICALL NB(mediaFetch)(JNIEnv *e, jobject o, jlongArray nums) {
    LOCK();
    if (nums) {
        jsize n = (*e)->GetArrayLength(e, nums);
        (*e)->SetLongArrayRegion(e, nums, 0, n < 8 ? n : 8, S.media);
    }
    jobjectArray r = texts_new(e, &S.mediaTexts);
    UNLOCK();
    return r;
}
JNIEXPORT jint JNICALL NB(mediaVersion)(JNIEnv *e, jobject o) { LOCK(); jint v = S.mediaVer; UNLOCK(); return v; }
JNIEXPORT jint JNICALL NB(artId)(JNIEnv *e, jobject o) { LOCK(); jint v = S.artId; UNLOCK(); return v; }
JNIEXPORT jbyteArray JNICALL NB(artFetch)(JNIEnv *e, jobject o) {
    LOCK(); jbyteArray r = bytes_new(e, &S.art); UNLOCK();
    return r;
}
JNIEXPORT void JNICALL NB(mediaCommand)(JNIEnv *e, jobject o, jint cmd, jint pos) {
    LOCK(); log_add(&S.mediaCmds, cmd, pos, 0, 2); UNLOCK();
}

/* nums: [0] master level [1] master mute, then pid/level/mute per app at 2+3i, 3+3i, 4+3i;
 * the rest of nums is zeroed. Returns one name per app, or null before any snapshot. */
JNIEXPORT jobjectArray JNICALL NB(volumeFetch)(JNIEnv *e, jobject o, jintArray nums) {
    LOCK();
    if (nums) {
        jsize n = (*e)->GetArrayLength(e, nums), k = n < S.volN ? n : S.volN;
        if (k) (*e)->SetIntArrayRegion(e, nums, 0, k, S.vol);
        for (jsize i = k; i < n; i++) { jint z = 0; (*e)->SetIntArrayRegion(e, nums, i, 1, &z); }
    }
    jobjectArray r = texts_new(e, &S.volNames);
    UNLOCK();
    return r;
}
JNIEXPORT jint JNICALL NB(volumeVersion)(JNIEnv *e, jobject o) { LOCK(); jint v = S.volVer; UNLOCK(); return v; }
JNIEXPORT void JNICALL NB(volumeRequest)(JNIEnv *e, jobject o) { LOCK(); S.volReqs++; UNLOCK(); }
JNIEXPORT void JNICALL NB(volumeSet)(JNIEnv *e, jobject o, jint target, jint vol, jint mute) {
    LOCK(); log_add(&S.volCmds, target, vol, mute, 3); UNLOCK();
}

/* ---- server / update announcement ------------------------------------------------------- */

/* nums (UpdateManager): [0] != 0 server info present, [2] != 0 APK announced, [3] APK version
 * code, [4] APK size; texts[1] = version name. Zeros and null until the test side sets them. */
JNIEXPORT jobjectArray JNICALL NB(serverInfo)(JNIEnv *e, jobject o, jlongArray nums) {
    LOCK();
    if (nums) {
        jsize n = (*e)->GetArrayLength(e, nums);
        (*e)->SetLongArrayRegion(e, nums, 0, n < 7 ? n : 7, S.srv);
    }
    jobjectArray r = S.srvSet ? texts_new(e, &S.srvTexts) : NULL;
    UNLOCK();
    return r;
}
JNIEXPORT jbyteArray JNICALL NB(apkSha)(JNIEnv *e, jobject o) {
    LOCK(); jbyteArray r = bytes_new(e, &S.apkSha); UNLOCK();
    return r;
}

/* ---- diagnostic recorder ---------------------------------------------------------------- */

/* Arms a capture of `seconds` (1..600); false while one is recording. The previous capture is
 * discarded and row 0 (t_ms 0) is taken at once. */
JNIEXPORT jboolean JNICALL NB(diagStart)(JNIEnv *e, jobject o, jint seconds) {
    LOCK();
    Diag *d = &S.d;
    diag_catch_up();
    int ok = d->state != 1 && seconds > 0;
    if (ok) {
        if (seconds > D_MAX_SECONDS) seconds = D_MAX_SECONDS;
        free(d->samples);
        memset(d, 0, sizeof *d);
        d->seconds = seconds;
        d->cap = seconds * (1000 / D_STEP_MS) + 1;
        d->samples = calloc((size_t)d->cap * D_COLS, sizeof(float));
        d->t0 = now_ms();
        d->state = 1;
        diag_catch_up();
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

static void diag_event(float type, float a, float b) {
    Diag *d = &S.d;
    diag_catch_up();
    if (d->state != 1) return;
    if (d->nev >= D_MAX_EVENTS) { d->dropped++; return; }
    float *v = d->ev + d->nev++ * 4;
    v[0] = (float)(now_ms() - d->t0); v[1] = type; v[2] = a; v[3] = b;
}

JNIEXPORT void JNICALL NB(diagEvent)(JNIEnv *e, jobject o, jint type, jfloat a, jfloat b) {
    LOCK(); diag_event((float)type, a, b); UNLOCK();
}
/* A user mark: event 18 ("user_mark" in DiagReport.EVENTS). */
JNIEXPORT void JNICALL NB(diagMark)(JNIEnv *e, jobject o) { LOCK(); diag_event(18.f, 0.f, 0.f); UNLOCK(); }

JNIEXPORT void JNICALL NB(diagStop)(JNIEnv *e, jobject o, jboolean interrupted) {
    LOCK();
    diag_catch_up();
    if (S.d.state == 1) { S.d.state = 2; S.d.interrupted = interrupted; }
    UNLOCK();
}

/* 0 = nothing captured, elapsed/window in [0, 1) while recording, 2 = capture ended (window
 * full or diagStop) and ready to read. */
JNIEXPORT jfloat JNICALL NB(diagProgress)(JNIEnv *e, jobject o) {
    LOCK();
    diag_catch_up();
    float p = S.d.state == 2 ? 2.f : S.d.state == 0 ? 0.f
            : (float)(now_ms() - S.d.t0) / (S.d.seconds * 1000.f);
    UNLOCK();
    return p >= 1.f && p < 2.f ? 0.999f : p;   /* still recording: stays below 1 */
}

/* out: [0] samples [1] columns [2] events [3] events dropped [4] bins per histogram
 * [5] histograms [6] requested seconds [7] state (0 none, 1 recording, 2 ended) [8] interrupted. */
JNIEXPORT void JNICALL NB(diagInfo)(JNIEnv *e, jobject o, jintArray out) {
    if (!out) return;
    LOCK();
    diag_catch_up();
    Diag *d = &S.d;
    jint v[9] = { d->n, D_COLS, d->nev, d->dropped, D_BINS, D_HISTS, d->seconds, d->state, d->interrupted };
    UNLOCK();
    jsize n = (*e)->GetArrayLength(e, out);
    (*e)->SetIntArrayRegion(e, out, 0, n < 9 ? n : 9, v);
}

/* Copies samples (row-major, samples * columns), events (events * 4) and, when hist is given,
 * the histograms (histograms * bins). False when nothing was captured or an array is shorter
 * than diagInfo's counts require. */
JNIEXPORT jboolean JNICALL NB(diagRead)(JNIEnv *e, jobject o, jfloatArray samples, jfloatArray events,
                                        jintArray hist) {
    LOCK();
    diag_catch_up();
    Diag *d = &S.d;
    jsize ns = d->n * D_COLS, ne = d->nev * 4, nh = D_HISTS * D_BINS;
    int ok = d->state != 0 && samples && events
          && (*e)->GetArrayLength(e, samples) >= ns && (*e)->GetArrayLength(e, events) >= ne
          && (!hist || (*e)->GetArrayLength(e, hist) >= nh);
    if (ok) {
        (*e)->SetFloatArrayRegion(e, samples, 0, ns, d->samples);
        (*e)->SetFloatArrayRegion(e, events, 0, ne, d->ev);
        if (hist) (*e)->SetIntArrayRegion(e, hist, 0, nh, d->hist);
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ==== NativePeer: the test playing the PC (and reading what the app set) ================= */

JNIEXPORT void JNICALL PEER(reset)(JNIEnv *e, jobject o) {
    LOCK();
    free(S.cfg.manualIp); free(S.appVersion); free(S.serverName);
    Bytes *bs[] = { &S.pairDevice, &S.pairList, &S.csd, &S.keyFrame, &S.art, &S.apkSha };
    for (size_t i = 0; i < sizeof bs / sizeof *bs; i++) bytes_free(bs[i]);
    texts_free(&S.mediaTexts); texts_free(&S.volNames); texts_free(&S.srvTexts);
    fifo_free(&S.inbox); fifo_free(&S.outbox);
    free(S.mediaCmds.v); free(S.volCmds.v); free(S.vol); free(S.d.samples);
    memset(&S, 0, sizeof S);
    S.micMode = -1; S.micGain = 1.0f;
    UNLOCK();
}

JNIEXPORT void JNICALL PEER(offer)(JNIEnv *e, jobject o, jbyteArray pcId, jbyteArray nonce) {
    jsize np = pcId ? (*e)->GetArrayLength(e, pcId) : 0, nn = nonce ? (*e)->GetArrayLength(e, nonce) : 0;
    LOCK();
    memset(S.pcId, 0, 16); memset(S.nonce, 0, 16);
    if (np) (*e)->GetByteArrayRegion(e, pcId, 0, np < 16 ? np : 16, S.pcId);
    if (nn) (*e)->GetByteArrayRegion(e, nonce, 0, nn < 16 ? nn : 16, S.nonce);
    S.offer = 1;
    UNLOCK();
}
JNIEXPORT void JNICALL PEER(clearOffer)(JNIEnv *e, jobject o) { LOCK(); S.offer = 0; UNLOCK(); }

JNIEXPORT void JNICALL PEER(pushSealed)(JNIEnv *e, jobject o, jbyteArray f) { LOCK(); fifo_push(e, &S.inbox, f); UNLOCK(); }
JNIEXPORT jbyteArray JNICALL PEER(takeSent)(JNIEnv *e, jobject o) {
    LOCK(); jbyteArray r = fifo_pop(e, &S.outbox); UNLOCK();
    return r;
}

JNIEXPORT jstring JNICALL PEER(config)(JNIEnv *e, jobject o) {
    char buf[512];
    LOCK();
    const Config *c = &S.cfg;
    int has = c->kind != NULL;
    if (has) snprintf(buf, sizeof buf, "%s %d %d %d %d %d %g %g %g %d %s", c->kind, c->codec,
                          c->frameCode, c->bitrate, c->complexity, c->flags, c->minSafetyMs,
                          c->maxSafetyMs, c->maxPpm, c->outputBursts, c->manualIp ? c->manualIp : "");
    UNLOCK();
    return has ? (*e)->NewStringUTF(e, buf) : NULL;
}
JNIEXPORT jboolean JNICALL PEER(running)(JNIEnv *e, jobject o) { LOCK(); int r = S.running; UNLOCK(); return r ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT void JNICALL PEER(setServerName)(JNIEnv *e, jobject o, jstring name) { LOCK(); str_set(e, &S.serverName, name); UNLOCK(); }
JNIEXPORT void JNICALL PEER(setAudioState)(JNIEnv *e, jobject o, jint bits) { LOCK(); S.audio = bits; UNLOCK(); }

JNIEXPORT void JNICALL PEER(setMedia)(JNIEnv *e, jobject o, jlongArray nums, jobjectArray texts) {
    jsize n = nums ? (*e)->GetArrayLength(e, nums) : 0;
    LOCK();
    memset(S.media, 0, sizeof S.media);
    if (n) (*e)->GetLongArrayRegion(e, nums, 0, n < 8 ? n : 8, S.media);
    texts_set(e, &S.mediaTexts, texts);
    S.mediaVer++;
    UNLOCK();
}
JNIEXPORT void JNICALL PEER(setArt)(JNIEnv *e, jobject o, jint id, jbyteArray bytes) {
    LOCK(); S.artId = id; bytes_set(e, &S.art, bytes); UNLOCK();
}
JNIEXPORT jintArray JNICALL PEER(takeMediaCommands)(JNIEnv *e, jobject o) {
    LOCK(); jintArray r = log_take(e, &S.mediaCmds); UNLOCK();
    return r;
}

JNIEXPORT void JNICALL PEER(setVolume)(JNIEnv *e, jobject o, jintArray nums, jobjectArray names) {
    jsize n = nums ? (*e)->GetArrayLength(e, nums) : 0;
    LOCK();
    free(S.vol);
    S.vol = malloc((n > 0 ? n : 1) * sizeof(jint));
    S.volN = n;
    if (n) (*e)->GetIntArrayRegion(e, nums, 0, n, S.vol);
    texts_set(e, &S.volNames, names);
    S.volVer++;
    UNLOCK();
}
JNIEXPORT jintArray JNICALL PEER(takeVolumeCommands)(JNIEnv *e, jobject o) {
    LOCK(); jintArray r = log_take(e, &S.volCmds); UNLOCK();
    return r;
}
JNIEXPORT jint JNICALL PEER(takeVolumeRequests)(JNIEnv *e, jobject o) {
    LOCK(); jint r = S.volReqs; S.volReqs = 0; UNLOCK();
    return r;
}

JNIEXPORT void JNICALL PEER(setServerInfo)(JNIEnv *e, jobject o, jlongArray nums, jobjectArray texts) {
    jsize n = nums ? (*e)->GetArrayLength(e, nums) : 0;
    LOCK();
    memset(S.srv, 0, sizeof S.srv);
    if (n) (*e)->GetLongArrayRegion(e, nums, 0, n < 7 ? n : 7, S.srv);
    texts_set(e, &S.srvTexts, nums ? texts : NULL);
    S.srvSet = nums != NULL;
    UNLOCK();
}
JNIEXPORT void JNICALL PEER(setApkSha)(JNIEnv *e, jobject o, jbyteArray sha) { LOCK(); bytes_set(e, &S.apkSha, sha); UNLOCK(); }

/* [0] enabled [1] always [2] running mode (-1 = stopped) [3] muted [4] gain in percent. */
JNIEXPORT jintArray JNICALL PEER(micState)(JNIEnv *e, jobject o) {
    LOCK();
    jint v[5] = { S.micEnabled, S.micAlways, S.micMode, S.micMuted, (jint)(S.micGain * 100.f + (S.micGain < 0 ? -.5f : .5f)) };
    UNLOCK();
    jintArray a = (*e)->NewIntArray(e, 5);
    if (a) (*e)->SetIntArrayRegion(e, a, 0, 5, v);
    return a;
}
/* [0] outputEnable [1] setMuted [2] speaker muted for phone audio [3] speaker muted for mic
 * [4] phone audio running [5] its bitrate [6] paPush calls [7] frames pushed (capped). */
JNIEXPORT jintArray JNICALL PEER(outputs)(JNIEnv *e, jobject o) {
    LOCK();
    jint v[8] = { S.outputOn, S.muted, S.spkPhone, S.spkMic, S.paRunning, S.paBitrate, S.paPushes,
                  S.paFrames > INT32_MAX ? INT32_MAX : (jint)S.paFrames };
    UNLOCK();
    jintArray a = (*e)->NewIntArray(e, 8);
    if (a) (*e)->SetIntArrayRegion(e, a, 0, 8, v);
    return a;
}
JNIEXPORT jbyteArray JNICALL PEER(keyFrame)(JNIEnv *e, jobject o) { LOCK(); jbyteArray r = bytes_new(e, &S.keyFrame); UNLOCK(); return r; }
JNIEXPORT jbyteArray JNICALL PEER(csd)(JNIEnv *e, jobject o) { LOCK(); jbyteArray r = bytes_new(e, &S.csd); UNLOCK(); return r; }
JNIEXPORT jstring JNICALL PEER(appVersion)(JNIEnv *e, jobject o) {
    LOCK(); jstring r = S.appVersion ? (*e)->NewStringUTF(e, S.appVersion) : NULL; UNLOCK();
    return r;
}
/* [deviceId, list] as last given to setPairings, or null before the first call. */
JNIEXPORT jobjectArray JNICALL PEER(pairings)(JNIEnv *e, jobject o) {
    LOCK();
    jobjectArray r = NULL;
    if (S.pairDevice.set || S.pairList.set) {
        jclass bc = (*e)->FindClass(e, "[B");
        r = bc ? (*e)->NewObjectArray(e, 2, bc, NULL) : NULL;
        if (r) {
            (*e)->SetObjectArrayElement(e, r, 0, bytes_new(e, &S.pairDevice));
            (*e)->SetObjectArrayElement(e, r, 1, bytes_new(e, &S.pairList));
        }
    }
    UNLOCK();
    return r;
}
