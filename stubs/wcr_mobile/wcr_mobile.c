/*
 * Stand-in for the native station core wcr_mobile, used by the app's UniFFI bindings
 * (uniffi.wcr_mobile, loaded by JNA) in the tests and on a desktop JVM. It speaks the same C ABI:
 * contract version 30, the API checksums, RustBuffer alloc/free and every exported function.
 * It is a plain station with no radio: it keeps its setup, chats, mail folders, the mail waiting
 * at the gateway, traffic, heard stations and a log in memory and answers the JSON that LiveRadio
 * and LiveJson read. A line or mail to your own call or address comes back as if heard on the air.
 * At start it asks the app's radio link (127.0.0.1:radioPort) for its one status byte.
 * Build: gcc -shared -fPIC -O2 -o libwcr_mobile.so wcr_mobile.c -lcjson -lm
 */
#include <arpa/inet.h>
#include <cjson/cJSON.h>
#include <ctype.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* ---- the ABI: contract, checksums, buffers ---- */

uint32_t ffi_wcr_mobile_uniffi_contract_version(void) { return 30; }

#define SUM(name, v) uint16_t uniffi_wcr_mobile_checksum_func_##name(void) { return v; }
SUM(airtime_seconds, 25493) SUM(bt_vhf_fast_warning, 22343) SUM(calling_freqs, 12531)
SUM(core_version, 54237) SUM(describe_frequency, 58791) SUM(frequency_warning, 9019)
SUM(grid_from_location, 65095) SUM(presets, 24011) SUM(chat_clear, 50294)
SUM(chat_remove, 53923) SUM(chat_report, 33248) SUM(chat_send, 29242)
SUM(chat_send_file, 4388) SUM(chat_snapshot, 63740) SUM(radio_setting, 18253)
SUM(start_station, 12467) SUM(station_call, 20905) SUM(station_log, 38488)
SUM(station_status, 1482)

RustBuffer ffi_wcr_mobile_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    (void)st;
    RustBuffer b = { size, size, calloc(size ? size : 1, 1) };
    return b;
}

void ffi_wcr_mobile_rustbuffer_free(RustBuffer b, RustCallStatus *st) { (void)st; free(b.data); }

/* Writing an answer: big-endian numbers, strings as i32 length + UTF-8. */
typedef struct { uint8_t *p; size_t n, cap; } Out;

static void put(Out *o, const void *b, size_t n) {
    if (o->n + n > o->cap) { o->cap = (o->n + n) * 2 + 16; o->p = realloc(o->p, o->cap); }
    memcpy(o->p + o->n, b, n);
    o->n += n;
}
static void put_u8(Out *o, uint8_t v) { put(o, &v, 1); }
static void put_u32(Out *o, uint32_t v) { uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v }; put(o, b, 4); }
static void put_str(Out *o, const char *s) { put_u32(o, strlen(s)); put(o, s, strlen(s)); }
static RustBuffer done(Out *o) {
    if (!o->p) o->p = malloc(1);
    RustBuffer b = { o->n, o->n, o->p };
    return b;
}
/* A plain String answer fills the buffer; an Option<String> is a 0/1 byte, then the string. */
static RustBuffer text(const char *s) { Out o = { 0 }; put(&o, s, strlen(s)); return done(&o); }
static RustBuffer opt(const char *s) {
    Out o = { 0 };
    put_u8(&o, s != NULL);
    if (s) put_str(&o, s);
    return done(&o);
}
static RustBuffer json(cJSON *j) { char *s = cJSON_PrintUnformatted(j); RustBuffer b = text(s); free(s); cJSON_Delete(j); return b; }

/* Reading arguments: a top-level string is the whole buffer, which we own and free. */
static char *arg(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}
typedef struct { const uint8_t *p; size_t n, i; } In;
static uint32_t get_u32(In *r) {
    if (r->i + 4 > r->n) return 0;
    const uint8_t *p = r->p + r->i;
    r->i += 4;
    return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}
static char *get_str(In *r) {
    uint32_t n = get_u32(r);
    if (n > r->n - r->i) n = r->n - r->i;
    char *s = strndup((const char *)r->p + r->i, n);
    r->i += n;
    return s;
}

/* ---- the pure functions ---- */

static const struct { const char *name, *what; int tnc, bps; } PRESETS[] = {
    { "vhf-fm", "VHF/UHF FM, clean local links · QPSK 1/2", 0, 2400 },
    { "vhf-fast", "Strong local links · QAM16", 0, 4800 },
    { "afsk-1200", "The radio's own TNC · 1200 bd packet", 1, 1200 },
    { "hf-good", "Good HF SSB path · 8PSK 1/2", 0, 1200 },
    { "hf-poor", "Fading HF, NVIS · RDM-600S", 0, 600 },
    { "hf-weak", "Very weak HF · RDM-300S", 0, 300 },
    { "hf-deep", "Deep-fade HF backup · MFSK-32R", 0, 60 },
};
#define NPRESETS (int)(sizeof PRESETS / sizeof *PRESETS)
static int preset_at(const char *name) {
    for (int i = 0; i < NPRESETS; i++) if (!strcmp(PRESETS[i].name, name)) return i;
    return -1;
}

static const struct { double lo, hi; const char *name, *group; } BANDS[] = {
    { 1.81, 2.0, "160 m", "HF" }, { 3.5, 3.8, "80 m", "HF" }, { 5.351, 5.367, "60 m", "HF" },
    { 7.0, 7.2, "40 m", "HF" }, { 10.1, 10.15, "30 m", "HF" }, { 14.0, 14.35, "20 m", "HF" },
    { 18.068, 18.168, "17 m", "HF" }, { 21.0, 21.45, "15 m", "HF" }, { 24.89, 24.99, "12 m", "HF" },
    { 26.965, 27.405, "CB", "CB" }, { 28.0, 29.7, "10 m", "HF" }, { 50.0, 52.0, "6 m", "VHF / UHF" },
    { 144.0, 146.0, "2 m", "VHF / UHF" }, { 430.0, 440.0, "70 cm", "VHF / UHF" },
    { 446.0, 446.2, "PMR446", "Licence-free" }, { 1240.0, 1300.0, "23 cm", "VHF / UHF" },
};
static int band_at(double mhz) {
    for (int i = 0; i < (int)(sizeof BANDS / sizeof *BANDS); i++)
        if (mhz >= BANDS[i].lo && mhz <= BANDS[i].hi) return i;
    return -1;
}
/* MHz text to a number, or NAN when it is not one. */
static double mhz_of(const char *s) {
    char *end;
    double v = strtod(s, &end);
    while (*end == ' ') end++;
    return end == s || *end || !(v > 0) ? NAN : v;
}

static const struct { const char *mhz, *detail; } CALLING[] = {
    { "145.500", "2 m FM simplex · vhf-fm" },
    { "433.625", "70 cm FM simplex · vhf-fm or vhf-fast" },
    { "446.00625", "PMR446 channel 1 · handhelds only, 0.5 W" },
    { "446.09375", "PMR446 channel 8 · handhelds only, 0.5 W" },
    { "3.570", "Night-time NVIS · hf-poor" },
    { "7.040", "Daytime NVIS · hf-poor" },
    { "14.105", "Long distance by day · hf-good" },
    { "27.185", "CB channel 19 · check your rules for data" },
};

RustBuffer uniffi_wcr_mobile_fn_func_presets(RustCallStatus *st) {
    (void)st;
    Out o = { 0 };
    put_u32(&o, NPRESETS);
    for (int i = 0; i < NPRESETS; i++) {
        put_str(&o, PRESETS[i].name);
        put_str(&o, PRESETS[i].what);
        put_u8(&o, PRESETS[i].tnc);
    }
    return done(&o);
}

/* Group and label come from the band each frequency is in. */
RustBuffer uniffi_wcr_mobile_fn_func_calling_freqs(RustCallStatus *st) {
    (void)st;
    Out o = { 0 };
    int n = sizeof CALLING / sizeof *CALLING;
    put_u32(&o, n);
    for (int i = 0; i < n; i++) {
        int b = band_at(mhz_of(CALLING[i].mhz));
        char label[64];
        snprintf(label, sizeof label, "%s · %s", CALLING[i].mhz, BANDS[b].name);
        put_str(&o, BANDS[b].group);
        put_str(&o, CALLING[i].mhz);
        put_str(&o, label);
        put_str(&o, CALLING[i].detail);
    }
    return done(&o);
}

/* Seconds on the air: the bytes at the preset's bit rate, plus a second of preamble. */
RustBuffer uniffi_wcr_mobile_fn_func_airtime_seconds(RustBuffer preset, uint32_t bytes, RustCallStatus *st) {
    (void)st;
    char *p = arg(preset);
    int i = preset_at(p);
    free(p);
    Out o = { 0 };
    put_u8(&o, i >= 0);
    if (i >= 0) {
        double s = 1.0 + bytes * 8.0 / PRESETS[i].bps;
        uint64_t u;
        memcpy(&u, &s, 8);
        put_u32(&o, u >> 32);
        put_u32(&o, (uint32_t)u);
    }
    return done(&o);
}

RustBuffer uniffi_wcr_mobile_fn_func_describe_frequency(RustBuffer mhz, RustCallStatus *st) {
    (void)st;
    char *s = arg(mhz), out[160];
    double v = mhz_of(s);
    int b = isnan(v) ? -1 : band_at(v);
    if (b < 0) snprintf(out, sizeof out, "%s MHz, outside the amateur bands", s);
    else if (strcmp(BANDS[b].group, "HF") && strcmp(BANDS[b].group, "VHF / UHF"))
        snprintf(out, sizeof out, "%s MHz, %s (licence-free)", s, BANDS[b].name);
    else snprintf(out, sizeof out, "%s MHz, the %s amateur band", s, BANDS[b].name);
    RustBuffer r = opt(isnan(v) ? NULL : out);
    free(s);
    return r;
}

RustBuffer uniffi_wcr_mobile_fn_func_frequency_warning(RustBuffer mhz, RustCallStatus *st) {
    (void)st;
    char *s = arg(mhz), out[200];
    double v = mhz_of(s);
    int b = isnan(v) ? -1 : band_at(v);
    const char *w = out;
    if (isnan(v)) w = NULL;
    else if (b < 0)
        snprintf(out, sizeof out, "%s MHz is outside the amateur bands. Do not transmit there.", s);
    else if (!strcmp(BANDS[b].group, "Licence-free"))
        w = "PMR446 is licence-free: only handhelds with a fixed antenna and 0.5 W are allowed there. Check your rules before you transmit.";
    else if (!strcmp(BANDS[b].group, "CB"))
        w = "CB is licence-free, but many countries allow no data there. Check your rules before you transmit.";
    else w = NULL;
    RustBuffer r = opt(w);
    free(s);
    return r;
}

RustBuffer uniffi_wcr_mobile_fn_func_bt_vhf_fast_warning(RustCallStatus *st) {
    (void)st;
    return text("Experimental, untested over Bluetooth: QAM16 needs a clean audio path end to end.");
}

RustBuffer uniffi_wcr_mobile_fn_func_core_version(RustCallStatus *st) {
    (void)st;
    return text("0.1.0 (stand-in, no radio)");
}

/* Maidenhead locator, six characters, of the square the position is in. */
RustBuffer uniffi_wcr_mobile_fn_func_grid_from_location(double lat, double lon, RustCallStatus *st) {
    (void)st;
    if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) return opt(NULL);
    double x = fmin(lon + 180, 359.9999), y = fmin(lat + 90, 179.9999);
    char g[7] = {
        'A' + (int)(x / 20), 'A' + (int)(y / 10),
        '0' + (int)(fmod(x, 20) / 2), '0' + (int)fmod(y, 10),
        'A' + (int)(fmod(x, 2) * 12), 'A' + (int)(fmod(y, 1) * 24), 0,
    };
    return opt(g);
}

/* ---- the station ---- */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int started, tnc_ok, fd, bt_fast, accepted, enc_default;
    char *home, *call, *grid, *mode, *preset, tnc[160], gw_line[120];
    unsigned freq_khz;
    long seq, mail_seq;
} S = { .fd = -1 };
static cJSON *convs, *heard, *traffic, *mails, *gateway, *waiting, *getst, *enc_chats, *enc_swaps, *logs;

static const char *stamp(void) {
    static char b[24];
    time_t t = time(NULL);
    strftime(b, sizeof b, "%Y-%m-%d %H:%M", localtime(&t));
    return b;
}

static void note(const char *fmt, ...) {
    char t[16], b[480];
    time_t now = time(NULL);
    strftime(t, sizeof t, "%H:%M:%S ", localtime(&now));
    strcpy(b, t);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(b + strlen(t), sizeof b - strlen(t), fmt, ap);
    va_end(ap);
    cJSON_AddItemToArray(logs, cJSON_CreateString(b));
    if (cJSON_GetArraySize(logs) > 300) cJSON_DeleteItemFromArray(logs, 0);
}

static cJSON *item(cJSON *o, const char *k) { return cJSON_GetObjectItemCaseSensitive(o, k); }
static const char *str(cJSON *o, const char *k) { cJSON *v = item(o, k); return cJSON_IsString(v) ? v->valuestring : ""; }
static void set(cJSON *o, const char *k, cJSON *v) {
    if (item(o, k)) cJSON_ReplaceItemInObjectCaseSensitive(o, k, v);
    else cJSON_AddItemToObject(o, k, v);
}

static cJSON *conv(const char *id, int make) {
    cJSON *c;
    cJSON_ArrayForEach(c, convs) if (!strcmp(str(c, "id"), id)) return c;
    if (!make) return NULL;
    c = cJSON_CreateObject();
    cJSON_AddStringToObject(c, "id", id);
    cJSON_AddArrayToObject(c, "lines");
    cJSON_AddItemToArray(convs, c);
    return c;
}

static void setup(void) {
    if (convs) return;
    convs = cJSON_CreateArray(), heard = cJSON_CreateArray(), traffic = cJSON_CreateArray();
    mails = cJSON_CreateArray(), gateway = cJSON_CreateArray(), waiting = cJSON_CreateArray();
    enc_chats = cJSON_CreateObject(), enc_swaps = cJSON_CreateObject(), logs = cJSON_CreateArray();
    conv("#bulletin", 1);
}

static void line(const char *to, const char *nick, const char *txt, int mine, const char *ticks) {
    cJSON *l = cJSON_CreateObject();
    cJSON_AddNumberToObject(l, "seq", ++S.seq);
    cJSON_AddStringToObject(l, "when", stamp());
    cJSON_AddStringToObject(l, "nick", nick);
    cJSON_AddStringToObject(l, "text", txt);
    cJSON_AddBoolToObject(l, "mine", mine);
    cJSON_AddBoolToObject(l, "sys", 0);
    cJSON_AddStringToObject(l, "via", "rf");
    cJSON_AddStringToObject(l, "ticks", ticks);
    cJSON_AddNumberToObject(l, "tries", mine);
    cJSON_AddItemToArray(item(conv(to, 1), "lines"), l);
}

static void row(const char *dir, const char *kind, const char *from, const char *to, const char *txt, size_t bytes) {
    cJSON *r = cJSON_CreateObject();
    cJSON_AddNumberToObject(r, "seq", ++S.seq);
    cJSON_AddNumberToObject(r, "ts", time(NULL));
    cJSON_AddStringToObject(r, "dir", dir);
    cJSON_AddStringToObject(r, "via", "rf");
    cJSON_AddStringToObject(r, "kind", kind);
    cJSON_AddStringToObject(r, "from", from);
    cJSON_AddStringToObject(r, "to", to);
    cJSON_AddStringToObject(r, "text", txt);
    cJSON_AddNullToObject(r, "snr");
    cJSON_AddNumberToObject(r, "bytes", bytes);
    cJSON_AddItemToArray(traffic, r);
    if (cJSON_GetArraySize(traffic) > 500) cJSON_DeleteItemFromArray(traffic, 0);
}

/* Our own transmission, heard back: the heard list gets our call. */
static void hear_self(void) {
    cJSON *h, *me = NULL;
    cJSON_ArrayForEach(h, heard) if (!strcasecmp(str(h, "callsign"), S.call)) me = h;
    if (!me) cJSON_AddItemToArray(heard, me = cJSON_CreateObject());
    int b = band_at(S.freq_khz / 1000.0);
    set(me, "callsign", cJSON_CreateString(S.call));
    set(me, "band", cJSON_CreateString(b < 0 ? "" : BANDS[b].name));
    set(me, "medium", cJSON_CreateString("rf"));
    set(me, "last_heard", cJSON_CreateNumber(time(NULL)));
    set(me, "snr", cJSON_CreateNull());
    set(me, "grid", cJSON_CreateString(S.grid));
    set(me, "mode", cJSON_CreateString(S.mode));
}

/* Sends a line; one to our own call comes back as an incoming line, `back` if given. */
static const char *send_line(const char *to, const char *txt, const char *kind, const char *back) {
    if (!S.started) return "the station is not running";
    if (!*to) return "no chat to send to";
    if (!*txt) return "nothing to send";
    int self = !strcasecmp(to, S.call);
    line(to, S.call, txt, 1, self ? "[ok]" : "[tx]");
    row("sent", kind, S.call, to, txt, strlen(txt));
    note("%s to %s: %s", kind, to, txt);
    if (self) {
        line(to, S.call, back ? back : txt, 0, "");
        row("recv", kind, S.call, to, back ? back : txt, strlen(txt));
        hear_self();
    }
    return NULL;
}

static int save(const char *sub, const char *name, const void *data, size_t n, char *path, size_t cap) {
    const char *base = strrchr(name, '/') ? strrchr(name, '/') + 1 : name;
    snprintf(path, cap, "%s/%s", S.home, sub);
    mkdir(S.home, 0700);
    mkdir(path, 0700);
    snprintf(path, cap, "%s/%s/%s", S.home, sub, base);
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    size_t w = fwrite(data, 1, n, f);
    return fclose(f) || w != n ? -1 : 0;
}

static void link_radio(unsigned port) {
    if (S.fd >= 0) close(S.fd);
    S.fd = -1;
    S.tnc_ok = 0;
    if (!port) { snprintf(S.tnc, sizeof S.tnc, "no radio link set"); return; }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    struct timeval tv = { 10, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    unsigned char b = 0;
    if (connect(fd, (struct sockaddr *)&a, sizeof a) < 0) {
        snprintf(S.tnc, sizeof S.tnc, "cannot reach the radio link on 127.0.0.1:%u", port);
    } else if (read(fd, &b, 1) != 1 || b != 1) {
        snprintf(S.tnc, sizeof S.tnc, "the radio link opened no radio");
    } else {
        snprintf(S.tnc, sizeof S.tnc, "radio linked on 127.0.0.1:%u", port);
        S.tnc_ok = 1;
        S.fd = fd;
    }
    if (S.fd != fd) close(fd);
    note("%s", S.tnc);
}

RustBuffer uniffi_wcr_mobile_fn_func_start_station(RustBuffer b, RustCallStatus *st) {
    (void)st;
    In r = { b.data, b.len, 0 };
    char *f[6];
    for (int i = 0; i < 4; i++) f[i] = get_str(&r);
    unsigned khz = get_u32(&r);
    f[4] = get_str(&r);
    free(get_str(&r));                       /* modem73: the stand-in runs no modem */
    unsigned port = r.i + 2 <= r.n ? (r.p[r.i] << 8 | r.p[r.i + 1]) : 0;
    r.i += 2;
    f[5] = get_str(&r);
    int fast = r.i < r.n && r.p[r.i];
    free(b.data);
    const char *err = NULL;
    if (!*f[1]) err = "no callsign set";
    else if (preset_at(f[4]) < 0) err = "unknown preset";
    pthread_mutex_lock(&mu);
    setup();
    if (!err) {
        free(S.home), free(S.call), free(S.grid), free(S.mode), free(S.preset);
        S.home = f[0], S.call = f[1], S.grid = f[2], S.mode = f[3], S.preset = f[4];
        S.freq_khz = khz, S.bt_fast = fast, S.started = 1;
        note("station %s %s started: %s, %.3f MHz, radio %s", S.call, S.grid, S.preset, khz / 1000.0, f[5]);
        link_radio(port);
    } else {
        note("station did not start: %s", err);
        for (int i = 0; i < 5; i++) free(f[i]);
    }
    free(f[5]);
    pthread_mutex_unlock(&mu);
    return opt(err);
}

RustBuffer uniffi_wcr_mobile_fn_func_station_status(RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    setup();
    cJSON *j = cJSON_CreateObject();
    if (!S.started) {
        cJSON_AddStringToObject(j, "stopped", "the station was not started");
    } else {
        cJSON_AddStringToObject(j, "preset", S.preset);
        cJSON_AddNumberToObject(j, "freq_khz", S.freq_khz);
        cJSON_AddNumberToObject(j, "audio_in_db", -90);
        cJSON_AddNumberToObject(j, "audio_out_db", -90);
        cJSON_AddNumberToObject(j, "snr", 0);
        cJSON_AddNumberToObject(j, "occupancy_pct", 0);
        cJSON_AddNumberToObject(j, "queue_out", 0);
        cJSON_AddNumberToObject(j, "retries", 0);
        cJSON_AddStringToObject(j, "tnc", S.tnc);
        cJSON_AddBoolToObject(j, "tnc_ok", S.tnc_ok);
        cJSON_AddBoolToObject(j, "hub_ok", 0);
        cJSON_AddBoolToObject(j, "ptt_on", 0);
        cJSON_AddItemToObject(j, "heard", cJSON_Duplicate(heard, 1));
        cJSON_AddBoolToObject(j, "encrypt_accepted", S.accepted);
        cJSON_AddBoolToObject(j, "encrypt_default", S.enc_default);
        cJSON_AddItemToObject(j, "encrypt_chats", cJSON_Duplicate(enc_chats, 1));
        cJSON_AddItemToObject(j, "encrypt_swaps", cJSON_Duplicate(enc_swaps, 1));
        cJSON_AddNumberToObject(cJSON_AddObjectToObject(j, "bt_rx_frames"), "0x09", 0);
    }
    RustBuffer r = json(j);
    pthread_mutex_unlock(&mu);
    return r;
}

RustBuffer uniffi_wcr_mobile_fn_func_chat_snapshot(RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    setup();
    cJSON *j = cJSON_CreateObject();
    cJSON_AddItemToObject(j, "convs", cJSON_Duplicate(convs, 1));
    RustBuffer r = json(j);
    pthread_mutex_unlock(&mu);
    return r;
}

RustBuffer uniffi_wcr_mobile_fn_func_chat_send(RustBuffer to, RustBuffer txt, RustCallStatus *st) {
    (void)st;
    char *t = arg(to), *x = arg(txt);
    pthread_mutex_lock(&mu);
    setup();
    RustBuffer r = opt(send_line(t, x, "chat", NULL));
    pthread_mutex_unlock(&mu);
    free(t), free(x);
    return r;
}

RustBuffer uniffi_wcr_mobile_fn_func_chat_report(RustBuffer to, RustCallStatus *st) {
    (void)st;
    char *t = arg(to);
    pthread_mutex_lock(&mu);
    setup();
    RustBuffer r = opt(send_line(t, "SNR?", "report", NULL));
    pthread_mutex_unlock(&mu);
    free(t);
    return r;
}

/* A file to our own call is received too: saved under home/files, its line says where. */
RustBuffer uniffi_wcr_mobile_fn_func_chat_send_file(RustBuffer to, RustBuffer name, RustBuffer data, RustCallStatus *st) {
    (void)st;
    char *t = arg(to), *n = arg(name), x[300], back[700], path[512];
    uint32_t len = data.len >= 4 ? get_u32(&(In){ data.data, data.len, 0 }) : 0;
    if (len && len > data.len - 4) len = data.len - 4;
    const char *err = NULL;
    snprintf(x, sizeof x, "\xF0\x9F\x93\x8E %s (%u bytes)", n, len);
    pthread_mutex_lock(&mu);
    setup();
    if (!*n) err = "no file name";
    else if (!len) err = "the file is empty";
    else if (S.started && !strcasecmp(t, S.call) && save("files", n, data.data + 4, len, path, sizeof path) == 0)
        snprintf(back, sizeof back, "\xF0\x9F\x93\x8E %s saved to %s", n, path);
    else snprintf(back, sizeof back, "%s", x);
    if (!err) err = send_line(t, x, "file", back);
    RustBuffer r = opt(err);
    pthread_mutex_unlock(&mu);
    free(t), free(n), free(data.data);
    return r;
}

static RustBuffer chat_drop(RustBuffer id, int remove) {
    char *c = arg(id), err[160];
    pthread_mutex_lock(&mu);
    setup();
    cJSON *cv = conv(c, 0);
    err[0] = 0;
    if (!cv) snprintf(err, sizeof err, "no chat named %s", c);
    else if (!remove) set(cv, "lines", cJSON_CreateArray());
    else if (!strcmp(c, "#bulletin")) snprintf(err, sizeof err, "the default room stays");
    else cJSON_Delete(cJSON_DetachItemViaPointer(convs, cv));
    if (!err[0]) note("%s %s", remove ? "removed" : "cleared", c);
    pthread_mutex_unlock(&mu);
    free(c);
    return opt(err[0] ? err : NULL);
}
RustBuffer uniffi_wcr_mobile_fn_func_chat_clear(RustBuffer c, RustCallStatus *st) { (void)st; return chat_drop(c, 0); }
RustBuffer uniffi_wcr_mobile_fn_func_chat_remove(RustBuffer c, RustCallStatus *st) { (void)st; return chat_drop(c, 1); }

/* The words of LiveRadio.encrypt: accept, default on|off, <call> retry, <call> on|off. */
static int encrypt_words(const char *v) {
    char a[64] = "", b[16] = "", c[4];
    int n = sscanf(v, "%63s %15s %3s", a, b, c);
    for (char *p = a; *p; p++) *p = toupper((unsigned char)*p);
    if (n == 1 && !strcmp(a, "ACCEPT")) S.accepted = 1;
    else if (n != 2 || (strcmp(b, "on") && strcmp(b, "off") && strcmp(b, "retry"))) return -1;
    else if (!strcmp(a, "DEFAULT")) S.enc_default = !strcmp(b, "on");
    else if (!strcmp(b, "retry")) {
        cJSON *s = cJSON_CreateObject();
        cJSON_AddStringToObject(s, "state", "asking");
        cJSON_AddNumberToObject(s, "tries", 1);
        cJSON_AddNumberToObject(s, "of", 3);
        cJSON_AddNumberToObject(s, "next_at", time(NULL) + 60);
        cJSON_AddNumberToObject(s, "since", time(NULL));
        set(enc_swaps, a, s);
    } else {
        set(enc_chats, a, cJSON_CreateBool(!strcmp(b, "on")));
        if (!strcmp(b, "off")) cJSON_DeleteItemFromObjectCaseSensitive(enc_swaps, a);
    }
    return 0;
}

RustBuffer uniffi_wcr_mobile_fn_func_radio_setting(RustBuffer what, RustBuffer value, RustCallStatus *st) {
    (void)st;
    char *w = arg(what), *v = arg(value), err[200];
    err[0] = 0;
    pthread_mutex_lock(&mu);
    setup();
    if (!S.started) snprintf(err, sizeof err, "the station is not running");
    else if (!strcmp(w, "freq")) {
        double m = mhz_of(v);
        if (isnan(m) || m < 1 || m > 1300) snprintf(err, sizeof err, "not a frequency in MHz: %s", v);
        else S.freq_khz = (unsigned)lround(m * 1000);
    } else if (!strcmp(w, "preset")) {
        if (preset_at(v) < 0) snprintf(err, sizeof err, "unknown preset %s", v);
        else if (!strcmp(v, "vhf-fast") && !S.bt_fast) snprintf(err, sizeof err, "vhf-fast is off on the Bluetooth link");
        else free(S.preset), S.preset = strdup(v);
    } else if (!strcmp(w, "bt_vhf_fast")) {
        if (strcmp(v, "on") && strcmp(v, "off")) snprintf(err, sizeof err, "bt_vhf_fast takes on or off");
        else S.bt_fast = !strcmp(v, "on");
    } else if (!strcmp(w, "encrypt")) {
        if (encrypt_words(v)) snprintf(err, sizeof err, "cannot read encrypt %s", v);
    } else snprintf(err, sizeof err, "unknown setting %s", w);
    note("%s %s: %s", w, v, err[0] ? err : "ok");
    pthread_mutex_unlock(&mu);
    free(w), free(v);
    return opt(err[0] ? err : NULL);
}

RustBuffer uniffi_wcr_mobile_fn_func_station_log(uint32_t lines, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    setup();
    Out o = { 0 };
    int n = cJSON_GetArraySize(logs);
    for (int i = n > (int)lines ? n - (int)lines : 0; i < n; i++) {
        const char *s = cJSON_GetArrayItem(logs, i)->valuestring;
        put(&o, s, strlen(s));
        if (i < n - 1) put(&o, "\n", 1);
    }
    pthread_mutex_unlock(&mu);
    return done(&o);
}

/* ---- mail and traffic, as station_call paths ---- */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static unsigned char *unbase64(const char *s, size_t *n) {
    unsigned char *o = malloc(strlen(s) * 3 / 4 + 3);
    unsigned v = 0;
    int bits = 0;
    for (*n = 0; *s; s++) {
        const char *p = strchr(B64, *s);
        if (!p) continue;
        v = v << 6 | (unsigned)(p - B64);
        if ((bits += 6) >= 8) o[(*n)++] = v >> (bits -= 8);
    }
    return o;
}

static char *address(void) {
    static char a[128];
    snprintf(a, sizeof a, "%s@mail.radio-chat.example", S.call ? S.call : "");
    return a;
}

static void mail_status(cJSON *m, const char *folder, const char *state, const char *label, const char *mark) {
    set(m, "folder", cJSON_CreateString(folder));
    set(m, "state", cJSON_CreateString(state));
    cJSON *s = cJSON_CreateObject();
    cJSON_AddStringToObject(s, "label", label);
    cJSON_AddStringToObject(s, "key", state);
    cJSON_AddStringToObject(s, "mark", mark);
    cJSON_AddStringToObject(s, "reason", "");
    cJSON_AddBoolToObject(s, "retry", 0);
    set(m, "status", s);
}

static cJSON *new_mail(const char *to, const char *subj, const char *body, int unread) {
    char id[24];
    snprintf(id, sizeof id, "m%ld", ++S.mail_seq);
    cJSON *m = cJSON_CreateObject();
    cJSON_AddStringToObject(m, "id", id);
    cJSON_AddStringToObject(m, "from_addr", address());
    cJSON_AddStringToObject(m, "to_addr", to);
    cJSON_AddStringToObject(m, "subject", subj);
    cJSON_AddStringToObject(m, "body", body);
    cJSON_AddNumberToObject(m, "ts", time(NULL));
    cJSON_AddBoolToObject(m, "unread", unread);
    cJSON_AddArrayToObject(m, "files");
    return m;
}

/* Our mail reaches the gateway at once and is sent on, but one to our own address waits
 * there, in our outbox, until we get it. */
static void to_gateway(cJSON *sent) {
    int bytes = strlen(str(sent, "body"));
    row("sent", "mail", S.call, str(sent, "to_addr"), str(sent, "subject"), bytes);
    note("mail %s to %s at the gateway", str(sent, "id"), str(sent, "to_addr"));
    if (strcasecmp(str(sent, "to_addr"), address())) {
        mail_status(sent, "sent", "sent", "sent on by the gateway", "[ok]");
        return;
    }
    mail_status(sent, "outbox", "gateway", "at the gateway", "[gw]");
    cJSON *m = new_mail(address(), str(sent, "subject"), str(sent, "body"), 1);
    mail_status(m, "inbox", "", "", "");
    set(m, "files", cJSON_Duplicate(item(sent, "files"), 1));
    cJSON *f;
    cJSON_ArrayForEach(f, item(m, "files")) bytes += item(f, "size")->valueint;
    cJSON_AddNumberToObject(m, "bytes", bytes);
    cJSON_AddStringToObject(m, "of", str(sent, "id"));
    cJSON_AddItemToArray(gateway, m);
}

static cJSON *find(cJSON *list, const char *id) {
    cJSON *m;
    cJSON_ArrayForEach(m, list) if (!strcmp(str(m, "id"), id)) return m;
    return NULL;
}

static int fail(char **out, int code, const char *fmt, const char *what) {
    cJSON *j = cJSON_CreateObject();
    char b[240];
    snprintf(b, sizeof b, fmt, what);
    cJSON_AddStringToObject(j, "error", b);
    *out = cJSON_PrintUnformatted(j);
    cJSON_Delete(j);
    return code;
}
static int ok(char **out, cJSON *j) { *out = cJSON_PrintUnformatted(j); cJSON_Delete(j); return 200; }

static int route(const char *m, const char *path, const char *body, cJSON *req, char **out) {
    int get = !strcmp(m, "GET"), post = !strcmp(m, "POST");
    const char *id = req ? str(req, "id") : "";
    cJSON *x;
    if (post && !req) return fail(out, 400, "the body is not JSON: %s", body);
    if (get && !strncmp(path, "/mail/list?folder=", 18)) {
        const char *f = path + 18;
        if (strcmp(f, "inbox") && strcmp(f, "outbox") && strcmp(f, "sent")) return fail(out, 400, "no folder %s", f);
        cJSON *list = cJSON_CreateArray();
        cJSON_ArrayForEach(x, mails) if (!strcmp(str(x, "folder"), f)) cJSON_AddItemToArray(list, cJSON_Duplicate(x, 1));
        return ok(out, list);
    }
    if (get && !strcmp(path, "/mail/waiting")) return ok(out, cJSON_Duplicate(waiting, 1));
    if (get && !strcmp(path, "/mail/tab")) {
        cJSON *t = cJSON_CreateObject();
        int unread = 0;
        cJSON_ArrayForEach(x, mails) unread += cJSON_IsTrue(item(x, "unread"));
        cJSON_AddStringToObject(t, "address", address());
        cJSON_AddNumberToObject(t, "unread", unread);
        cJSON_AddNullToObject(t, "block");
        cJSON_AddStringToObject(t, "gateway_line", S.gw_line);
        if (getst) cJSON_AddItemToObject(t, "get", cJSON_Duplicate(getst, 1));
        return ok(out, t);
    }
    if (get && !strncmp(path, "/mail/open?id=", 14)) {
        if (!(x = find(mails, path + 14))) return fail(out, 404, "no mail %s", path + 14);
        set(x, "unread", cJSON_CreateFalse());
        return ok(out, cJSON_Duplicate(x, 1));
    }
    if (get && !strncmp(path, "/traffic?since=", 15)) {
        long since = atol(path + 15);
        cJSON *page = cJSON_CreateObject(), *rows = cJSON_AddArrayToObject(page, "rows");
        cJSON_ArrayForEach(x, traffic) if (item(x, "seq")->valuedouble > since) cJSON_AddItemToArray(rows, cJSON_Duplicate(x, 1));
        cJSON_AddNumberToObject(page, "last", S.seq);
        return ok(out, page);
    }
    if (!post) return fail(out, 404, "no such path: %s", path);
    if (!strcmp(path, "/mail/compose")) {
        const char *to = str(req, "to");
        if (!strchr(to, '@')) return fail(out, 400, "not a mail address: %s", to);
        if (!S.started) return fail(out, 503, "%s", "the station is not running");
        x = new_mail(to, str(req, "subject"), str(req, "body"), 0);
        cJSON *f, *files = item(x, "files");
        cJSON_ArrayForEach(f, item(req, "files")) {
            size_t n;
            char path2[512], sub[32];
            unsigned char *data = unbase64(str(f, "data"), &n);
            snprintf(sub, sizeof sub, "mail-%s", str(x, "id"));
            cJSON *e = cJSON_CreateObject();
            cJSON_AddStringToObject(e, "name", str(f, "name"));
            cJSON_AddNumberToObject(e, "size", n);
            cJSON_AddStringToObject(e, "path", save(sub, str(f, "name"), data, n, path2, sizeof path2) ? "" : path2);
            cJSON_AddItemToArray(files, e);
            free(data);
        }
        cJSON_AddItemToArray(mails, x);
        to_gateway(x);
        return ok(out, cJSON_CreateObject());
    }
    if (!strcmp(path, "/mail/check")) {
        cJSON_Delete(waiting);
        waiting = cJSON_CreateArray();
        cJSON_ArrayForEach(x, gateway) {
            cJSON *w = cJSON_CreateObject();
            cJSON_AddStringToObject(w, "id", str(x, "id"));
            cJSON_AddStringToObject(w, "from_addr", str(x, "from_addr"));
            cJSON_AddStringToObject(w, "subject", str(x, "subject"));
            cJSON_AddNumberToObject(w, "bytes", item(x, "bytes")->valueint);
            cJSON_AddItemToArray(waiting, w);
        }
        snprintf(S.gw_line, sizeof S.gw_line, "%d waiting at the gateway", cJSON_GetArraySize(waiting));
        note("mail check: %s", S.gw_line);
        return ok(out, cJSON_CreateObject());
    }
    if (!strcmp(path, "/mail/get")) {
        cJSON *ids = item(req, "ids"), *i;
        int n = 0;
        if (!cJSON_GetArraySize(ids)) return fail(out, 400, "%s", "no ids to get");
        cJSON_ArrayForEach(i, ids) if (!cJSON_IsString(i) || !find(gateway, i->valuestring))
            return fail(out, 404, "not waiting at the gateway: %s", cJSON_IsString(i) ? i->valuestring : "?");
        cJSON_ArrayForEach(i, ids) {
            x = cJSON_DetachItemViaPointer(gateway, find(gateway, i->valuestring));
            if (find(waiting, i->valuestring)) cJSON_Delete(cJSON_DetachItemViaPointer(waiting, find(waiting, i->valuestring)));
            row("recv", "mail", "gateway", S.call, str(x, "subject"), item(x, "bytes")->valueint);
            cJSON_Delete(getst);
            getst = cJSON_CreateObject();
            cJSON_AddStringToObject(getst, "state", "done");
            cJSON_AddNumberToObject(getst, "got", ++n);
            cJSON_AddNumberToObject(getst, "total", cJSON_GetArraySize(ids));
            cJSON_AddStringToObject(getst, "detail", "");
            cJSON_AddStringToObject(getst, "subject", str(x, "subject"));
            cJSON_AddStringToObject(getst, "mail_id", str(x, "id"));
            cJSON *of = find(mails, str(x, "of"));
            if (of) mail_status(of, "sent", "sent", "delivered", "[ok]");
            cJSON_DeleteItemFromObjectCaseSensitive(x, "bytes");
            cJSON_DeleteItemFromObjectCaseSensitive(x, "of");
            cJSON_AddItemToArray(mails, x);
        }
        return ok(out, cJSON_CreateObject());
    }
    if (!strcmp(path, "/mail/delete")) {
        cJSON *list = find(mails, id) ? mails : find(gateway, id) ? gateway : NULL;
        if (!list) return fail(out, 404, "no mail %s", id);
        cJSON_Delete(cJSON_DetachItemViaPointer(list, find(list, id)));
        if (find(waiting, id)) cJSON_Delete(cJSON_DetachItemViaPointer(waiting, find(waiting, id)));
        return ok(out, cJSON_CreateObject());
    }
    if (!strcmp(path, "/mail/retry") || !strcmp(path, "/mail/cancel")) {
        int retry = path[6] == 'r';
        if (!(x = find(mails, id))) return fail(out, 404, "no mail %s", id);
        if (!strcmp(str(x, "folder"), "inbox")) return fail(out, 400, "%s is not one of your mails", id);
        if (!retry) return fail(out, 409, "%s has already reached the gateway", id);
        to_gateway(x);
        return ok(out, cJSON_CreateObject());
    }
    return fail(out, 404, "no such path: %s", path);
}

RustBuffer uniffi_wcr_mobile_fn_func_station_call(RustBuffer method, RustBuffer path, RustBuffer body, RustCallStatus *st) {
    (void)st;
    char *m = arg(method), *p = arg(path), *b = arg(body), *reply = NULL;
    cJSON *req = strcmp(m, "POST") ? NULL : cJSON_Parse(b);
    pthread_mutex_lock(&mu);
    setup();
    int code = route(m, p, b, req, &reply);
    pthread_mutex_unlock(&mu);
    cJSON_Delete(req);
    Out o = { 0 };
    uint8_t c[2] = { code >> 8, code };
    put(&o, c, 2);
    put_str(&o, reply);
    free(m), free(p), free(b), free(reply);
    return done(&o);
}
