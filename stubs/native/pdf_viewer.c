/*
 * pdf_viewer: a plain stand-in for the native library of the PDF viewer core
 * (com.melvarex.viewer.core.PDFCore) and for the token getters of WebserviceProxy, Utils and
 * WebWidgetController.
 *
 * As a renderer it opens a PDF file (a file that doesn't start with %PDF gives a zero handle),
 * reads the page tree from the file's uncompressed objects (the pages in the order of the Kids
 * arrays, each page's size from its MediaBox, inherited from its parent Pages nodes, 612x792 when
 * none is given) and draws every page as a plain white page into the Bitmap it is given, through
 * the Bitmap's own Java method eraseColor. When no page object can be read (e.g. the pages sit
 * in compressed object streams) the document has one page of the default size. Search finds a
 * text in the strings that each page's uncompressed content streams draw with Tj (placed by BT,
 * Tf, Td, TD and Tm), case aside for ASCII letters, and answers a box per occurrence in page
 * coordinates, each character taken as half its font size wide; a page whose content is
 * compressed answers empty. Links and separations answer empty. A file whose trailer names an
 * /Encrypt dictionary needs a password, and any non-empty one opens it, since nothing is
 * decrypted; there is no JavaScript or gprf support. The state of an open document lives in a
 * struct whose address is PDFCore's long field "globals"; cookies are plain heap flags.
 *
 * The token getters return their arguments joined with '|' (null as an empty string), and the
 * MC URL secret is the decimal text of its protocol number: no secret, nothing decoded.
 *
 * Plain C and JNI only; built with gcc -shared -fPIC into target/native/libpdf_viewer.so.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int num; const char *start, *end; } Obj;

/* A string that a page draws with Tj: where its line starts, its font size and its bytes. */
typedef struct { int page; float x, y, size; char *text; int len; } Run;

typedef struct {
    char *data;
    long len;
    Obj *objs;
    int nobjs;
    float *sizes;   /* width, height of each page */
    int count, cap;
    int current;
    int encrypted;  /* the trailer names an /Encrypt dictionary */
    Run *runs;      /* the text of every page */
    int nruns, runcap;
} Doc;

static int is_space(char c) { return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0; }
static int is_delim(char c) { return strchr("()<>[]{}/%", c) != NULL; }
static int is_digit(char c) { return c >= '0' && c <= '9'; }

static const char *skip_space(const char *p, const char *end) {
    while (p < end && is_space(*p))
        p++;
    return p;
}

/* Reads an integer or real number; *ok tells whether one was there. */
static const char *read_number(const char *p, const char *end, double *out, int *ok) {
    double v = 0, scale = 1;
    int neg = 0, digits = 0;
    p = skip_space(p, end);
    if (p < end && (*p == '-' || *p == '+'))
        neg = *p++ == '-';
    for (; p < end && is_digit(*p); p++, digits++)
        v = v * 10 + (*p - '0');
    if (p < end && *p == '.')
        for (p++; p < end && is_digit(*p); p++, digits++)
            v += (*p - '0') * (scale /= 10);
    *out = neg ? -v : v;
    *ok = digits > 0;
    return p;
}

/* Reads an indirect reference "num gen R" at p; returns the object number or -1. */
static int read_ref(const char *p, const char *end, const char **after) {
    double num, gen;
    int ok1, ok2;
    p = read_number(p, end, &num, &ok1);
    p = read_number(p, end, &gen, &ok2);
    p = skip_space(p, end);
    if (!ok1 || !ok2 || p >= end || *p != 'R')
        return -1;
    if (after)
        *after = p + 1;
    return (int) num;
}

/* Finds every "num gen obj" and remembers where its dictionary lies (up to stream or endobj). */
static void scan_objects(Doc *d) {
    const char *buf = d->data, *end = buf + d->len, *p = buf;
    int cap = 0;
    while ((p = memmem(p, end - p, "obj", 3)) != NULL) {
        const char *q = p - 1, *obj_end, *stream;
        if (p == buf || !is_space(*q) || (p + 3 < end && !is_space(p[3]) && !is_delim(p[3]))) {
            p += 3;
            continue;
        }
        while (q > buf && is_space(*q)) q--;
        if (!is_digit(*q)) { p += 3; continue; }
        while (q > buf && is_digit(*q)) q--;
        if (!is_space(*q)) { p += 3; continue; }
        while (q > buf && is_space(*q)) q--;
        if (!is_digit(*q)) { p += 3; continue; }
        while (q > buf && is_digit(q[-1])) q--;
        if (d->nobjs == cap) {
            cap = cap ? cap * 2 : 64;
            d->objs = realloc(d->objs, cap * sizeof(Obj));
        }
        obj_end = memmem(p, end - p, "endobj", 6);
        if (!obj_end)
            obj_end = end;
        stream = memmem(p, obj_end - p, "stream", 6);
        d->objs[d->nobjs].num = atoi(q);
        d->objs[d->nobjs].start = p + 3;
        d->objs[d->nobjs].end = stream ? stream : obj_end;
        d->nobjs++;
        p = obj_end;
    }
}

/* The latest definition of object num, or NULL. */
static Obj *lookup(Doc *d, int num) {
    for (int i = d->nobjs - 1; i >= 0; i--)
        if (d->objs[i].num == num)
            return &d->objs[i];
    return NULL;
}

/* Skips a literal string "(...)" or hex string "<...>" starting at p. */
static const char *skip_string(const char *p, const char *end) {
    int depth = 0;
    if (*p == '<') {
        while (p < end && *p != '>') p++;
        return p + 1;
    }
    for (; p < end; p++) {
        if (*p == '\\') p++;
        else if (*p == '(') depth++;
        else if (*p == ')' && --depth == 0) return p + 1;
    }
    return end;
}

/* The value of key (e.g. "/Type") in the outermost dictionary of obj, or NULL. */
static const char *dict_get(Obj *obj, const char *key) {
    const char *p = obj->start, *end = obj->end;
    size_t klen = strlen(key);
    int depth = 0;
    while (p < end) {
        if (p + 1 < end && p[0] == '<' && p[1] == '<') { depth++; p += 2; }
        else if (p + 1 < end && p[0] == '>' && p[1] == '>') { depth--; p += 2; }
        else if (*p == '[') { depth++; p++; }
        else if (*p == ']') { depth--; p++; }
        else if (*p == '(' || *p == '<') p = skip_string(p, end);
        else if (*p == '/') {
            const char *n = p + 1;
            while (n < end && !is_space(*n) && !is_delim(*n)) n++;
            if (depth == 1 && (size_t) (n - p) == klen && memcmp(p, key, klen) == 0)
                return n;
            p = n;
        }
        else p++;
    }
    return NULL;
}

/* Whether the value of /Type in obj is the name given. */
static int has_type(Obj *obj, const char *name) {
    const char *v = dict_get(obj, "/Type"), *n;
    size_t len = strlen(name);
    if (!v)
        return 0;
    v = skip_space(v, obj->end);
    for (n = v + 1; n < obj->end && !is_space(*n) && !is_delim(*n); n++)
        ;
    return *v == '/' && (size_t) (n - v) == len && memcmp(v, name, len) == 0;
}

/* The start of the value of key, following an indirect reference to another object if needed. */
static const char *value_of(Doc *d, Obj *obj, const char *key, const char **end) {
    const char *v = dict_get(obj, key);
    int ref;
    *end = obj->end;
    if (v && (ref = read_ref(v, obj->end, NULL)) >= 0) {
        Obj *target = lookup(d, ref);
        if (!target)
            return NULL;
        *end = target->end;
        return target->start;
    }
    return v;
}

/* Reads a MediaBox [x1 y1 x2 y2] of obj into box; keeps box when there is none. */
static void read_box(Doc *d, Obj *obj, float *box) {
    const char *end, *p = value_of(d, obj, "/MediaBox", &end);
    double v[4];
    int ok = 1;
    if (!p || (p = skip_space(p, end)) >= end || *p != '[')
        return;
    p++;
    for (int i = 0; i < 4 && ok; i++)
        p = read_number(p, end, &v[i], &ok);
    if (ok) {
        box[0] = (float) (v[2] > v[0] ? v[2] - v[0] : v[0] - v[2]);
        box[1] = (float) (v[3] > v[1] ? v[3] - v[1] : v[1] - v[3]);
    }
}

static void add_page(Doc *d, const float *box) {
    if (d->count == d->cap) {
        d->cap = d->cap ? d->cap * 2 : 16;
        d->sizes = realloc(d->sizes, d->cap * 2 * sizeof(float));
    }
    d->sizes[d->count * 2] = box[0];
    d->sizes[d->count * 2 + 1] = box[1];
    d->count++;
}

/* The bytes of a literal string's body from p to end, its escapes undone. */
static char *decode_string(const char *p, const char *end, int *len) {
    char *out = malloc(end - p + 1);
    int n = 0;
    for (; p < end; p++) {
        if (*p != '\\' || p + 1 >= end) {
            out[n++] = *p;
        } else if (*++p >= '0' && *p <= '7') {
            int v = 0;
            for (int k = 0; k < 3 && p < end && *p >= '0' && *p <= '7'; k++, p++)
                v = v * 8 + (*p - '0');
            out[n++] = (char) v;
            p--;
        } else {
            out[n++] = *p == 'n' ? '\n' : *p == 'r' ? '\r' : *p == 't' ? '\t' : *p == 'b' ? '\b' : *p == 'f' ? '\f' : *p;
        }
    }
    *len = n;
    return out;
}

/*
 * Reads the operators of an uncompressed content stream that place and draw text: BT starts a
 * text object, Tf sets the font size, Td and TD move to the next line, Tm sets the line's start,
 * and each Tj string becomes a run of the page.
 */
static void read_content(Doc *d, const char *p, const char *end, int page) {
    double nums[6];
    int n = 0, slen = 0;
    float x = 0, y = 0, size = 0;
    char *str = NULL;
    while ((p = skip_space(p, end)) < end) {
        if (*p == '(') {
            const char *e = skip_string(p, end);
            free(str);
            str = decode_string(p + 1, e - 1, &slen);
            p = e;
        } else if (*p == '<' || *p == '/' || *p == '%' || *p == '[' || *p == ']' || *p == '>' || *p == '{' || *p == '}') {
            const char *q = *p == '<' ? skip_string(p, end) : p + 1;
            while (*p == '/' && q < end && !is_space(*q) && !is_delim(*q)) q++;
            while (*p == '%' && q < end && *q != '\n' && *q != '\r') q++;
            p = q;
        } else if (is_digit(*p) || *p == '-' || *p == '+' || *p == '.') {
            double v;
            int ok;
            const char *q = read_number(p, end, &v, &ok);
            p = q > p ? q : p + 1;
            if (ok) {
                if (n == 6)
                    memmove(nums, nums + 1, 5 * sizeof(double)), n = 5;
                nums[n++] = v;
            }
        } else {
            const char *op = p;
            while (p < end && !is_space(*p) && !is_delim(*p)) p++;
            if (p == op) p++;
            if (p - op == 2 && memcmp(op, "BT", 2) == 0) {
                x = y = 0;
            } else if (p - op == 2 && memcmp(op, "Tf", 2) == 0 && n >= 1) {
                size = (float) nums[n - 1];
            } else if (p - op == 2 && (memcmp(op, "Td", 2) == 0 || memcmp(op, "TD", 2) == 0) && n >= 2) {
                x += (float) nums[n - 2];
                y += (float) nums[n - 1];
            } else if (p - op == 2 && memcmp(op, "Tm", 2) == 0 && n >= 6) {
                x = (float) nums[4];
                y = (float) nums[5];
            } else if (p - op == 2 && memcmp(op, "Tj", 2) == 0 && str) {
                if (d->nruns == d->runcap) {
                    d->runcap = d->runcap ? d->runcap * 2 : 16;
                    d->runs = realloc(d->runs, d->runcap * sizeof(Run));
                }
                d->runs[d->nruns++] = (Run) { page, x, y, size, str, slen };
                str = NULL;
            }
            n = 0;
        }
    }
    free(str);
}

/* Reads the text of a page's uncompressed content streams (one reference, or an array of them). */
static void read_page_text(Doc *d, Obj *node, int page) {
    const char *p = dict_get(node, "/Contents"), *end = d->data + d->len;
    int ref;
    if (!p)
        return;
    p = skip_space(p, node->end);
    if (p < node->end && *p == '[')
        p++;
    while ((ref = read_ref(p, node->end, &p)) >= 0) {
        Obj *stream = lookup(d, ref);
        const char *body, *body_end;
        if (!stream || dict_get(stream, "/Filter") || stream->end + 6 > end || memcmp(stream->end, "stream", 6) != 0)
            continue;
        body = stream->end + 6;
        if (body < end && *body == '\r') body++;
        if (body < end && *body == '\n') body++;
        body_end = memmem(body, end - body, "endstream", 9);
        read_content(d, body, body_end ? body_end : end, page);
    }
}

/* Walks a page tree node: a Page is added, a Pages node passes its MediaBox on to its Kids. */
static void walk(Doc *d, Obj *node, const float *inherited, int depth) {
    float box[2] = { inherited[0], inherited[1] };
    const char *end, *p;
    int ref;
    if (!node || depth > 64)
        return;
    read_box(d, node, box);
    if (!has_type(node, "/Pages")) {
        add_page(d, box);
        read_page_text(d, node, d->count - 1);
        return;
    }
    p = value_of(d, node, "/Kids", &end);
    if (!p || (p = skip_space(p, end)) >= end || *p != '[')
        return;
    for (p++; (ref = read_ref(p, end, &p)) >= 0;)
        walk(d, lookup(d, ref), box, depth + 1);
}

static void read_pages(Doc *d) {
    static const float letter[2] = { 612, 792 };
    scan_objects(d);
    /* the root of the page tree is the latest Pages node without a Parent */
    for (int i = d->nobjs - 1; i >= 0; i--) {
        if (has_type(&d->objs[i], "/Pages") && !dict_get(&d->objs[i], "/Parent")) {
            walk(d, &d->objs[i], letter, 0);
            break;
        }
    }
    if (d->count == 0)
        add_page(d, letter);
}

/* the open document, or an empty one once the document is closed (a late thumbnail task may ask) */
static Doc *get_doc(JNIEnv *env, jobject thiz) {
    static Doc closed;
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "globals", "J");
    Doc *d = (Doc *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
    return d ? d : &closed;
}

JNIEXPORT jlong JNICALL
Java_com_melvarex_viewer_core_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring filename) {
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *f = fopen(name, "rb");
    Doc *d;
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (!f)
        return 0;
    d = calloc(1, sizeof(Doc));
    fseek(f, 0, SEEK_END);
    d->len = ftell(f);
    fseek(f, 0, SEEK_SET);
    d->data = malloc(d->len + 1);
    d->len = (long) fread(d->data, 1, d->len, f);
    d->data[d->len] = 0;
    fclose(f);
    if (d->len < 4 || memcmp(d->data, "%PDF", 4) != 0) {
        free(d->data);
        free(d);
        return 0;
    }
    read_pages(d);
    d->encrypted = memmem(d->data, d->len, "/Encrypt", 8) != NULL;
    /* only the page sizes are needed from here on */
    free(d->objs);
    free(d->data);
    d->objs = NULL;
    d->data = NULL;
    return (jlong) (intptr_t) d;
}

JNIEXPORT jlong JNICALL
Java_com_melvarex_viewer_core_PDFCore_openBuffer(JNIEnv *env, jobject thiz, jstring magic) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_melvarex_viewer_core_PDFCore_countPagesInternal(JNIEnv *env, jobject thiz) {
    return get_doc(env, thiz)->count;
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_gotoPageInternal(JNIEnv *env, jobject thiz, jint page) {
    Doc *d = get_doc(env, thiz);
    if (page > d->count - 1)
        page = d->count - 1;
    if (page < 0)
        page = 0;
    d->current = page;
}

JNIEXPORT jfloat JNICALL
Java_com_melvarex_viewer_core_PDFCore_getPageWidth(JNIEnv *env, jobject thiz) {
    Doc *d = get_doc(env, thiz);
    return d->count ? d->sizes[d->current * 2] : 0;
}

JNIEXPORT jfloat JNICALL
Java_com_melvarex_viewer_core_PDFCore_getPageHeight(JNIEnv *env, jobject thiz) {
    Doc *d = get_doc(env, thiz);
    return d->count ? d->sizes[d->current * 2 + 1] : 0;
}

/* Fills the whole bitmap with opaque white through Bitmap.eraseColor. */
static void draw_white(JNIEnv *env, jobject bm) {
    jmethodID erase = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bm), "eraseColor", "(I)V");
    (*env)->CallVoidMethod(env, bm, erase, (jint) 0xFFFFFFFF);
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_drawPage(JNIEnv *env, jobject thiz, jobject bm,
        jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH, jlong cookiePtr) {
    draw_white(env, bm);
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_updatePageInternal(JNIEnv *env, jobject thiz, jobject bm,
        jint page, jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH,
        jlong cookiePtr) {
    draw_white(env, bm);
}

static jobjectArray empty_array(JNIEnv *env, const char *cls) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, cls), NULL);
}

/* Whether the n bytes at a and b are the same letters, ASCII case aside. */
static int same_text(const char *a, const char *b, int n) {
    for (int i = 0; i < n; i++)
        if (tolower((unsigned char) a[i]) != tolower((unsigned char) b[i]))
            return 0;
    return 1;
}

/*
 * One box per occurrence of the text in the current page's runs, in page coordinates from the
 * top left. Each character is taken as half its font size wide, and a line from 0.2 of its size
 * below its baseline to 0.8 above. A text with a character beyond Latin-1, which the page strings
 * can't hold, is found nowhere.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_melvarex_viewer_core_PDFCore_searchPage(JNIEnv *env, jobject thiz, jstring text) {
    Doc *d = get_doc(env, thiz);
    jclass rect = (*env)->FindClass(env, "android/graphics/RectF");
    jmethodID init = (*env)->GetMethodID(env, rect, "<init>", "(FFFF)V");
    int n = (*env)->GetStringLength(env, text), found = 0;
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    char *needle = malloc(n + 1);
    jobjectArray boxes;
    for (int i = 0; i < n; i++) {
        if (chars[i] > 255)
            n = 0;
        else
            needle[i] = (char) chars[i];
    }
    (*env)->ReleaseStringChars(env, text, chars);
    for (int pass = 0; pass < 2; pass++) {
        boxes = pass ? (*env)->NewObjectArray(env, found, rect, NULL) : NULL;
        found = 0;
        for (int r = 0; n > 0 && r < d->nruns; r++) {
            Run *run = &d->runs[r];
            float height = d->sizes[run->page * 2 + 1], w = run->size / 2;
            for (int i = 0; run->page == d->current && i + n <= run->len; i++) {
                if (!same_text(run->text + i, needle, n))
                    continue;
                if (pass) {
                    jobject box = (*env)->NewObject(env, rect, init, run->x + i * w, height - run->y - run->size * 0.8f,
                            run->x + (i + n) * w, height - run->y + run->size * 0.2f);
                    (*env)->SetObjectArrayElement(env, boxes, found, box);
                    (*env)->DeleteLocalRef(env, box);
                }
                found++;
            }
        }
    }
    free(needle);
    return boxes;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melvarex_viewer_core_PDFCore_getPageLinksInternal(JNIEnv *env, jobject thiz, jint page) {
    return empty_array(env, "com/melvarex/viewer/core/LinkInfo");
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_viewer_core_PDFCore_fileFormatInternal(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "PDF");
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_isUnencryptedPDFInternal(JNIEnv *env, jobject thiz) {
    return !get_doc(env, thiz)->encrypted;
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_needsPasswordInternal(JNIEnv *env, jobject thiz) {
    return get_doc(env, thiz)->encrypted;
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_authenticatePasswordInternal(JNIEnv *env, jobject thiz,
        jstring password) {
    /* pages are drawn plain, nothing is decrypted: any given password opens the document */
    return password != NULL && (*env)->GetStringUTFLength(env, password) > 0;
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_gprfSupportedInternal(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_javascriptSupported(JNIEnv *env, jobject thiz) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_startAlertsInternal(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_stopAlertsInternal(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_destroying(JNIEnv *env, jobject thiz) {
    Doc *d = get_doc(env, thiz);
    if (d->count) {
        for (int r = 0; r < d->nruns; r++)
            free(d->runs[r].text);
        free(d->runs);
        free(d->sizes);
        free(d);
    }
}

/* A cookie is a heap flag that abortCookie raises. */
JNIEXPORT jlong JNICALL
Java_com_melvarex_viewer_core_PDFCore_createCookie(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_abortCookie(JNIEnv *env, jobject thiz, jlong cookie) {
    if (cookie)
        *(int *) (intptr_t) cookie = 1;
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_destroyCookie(JNIEnv *env, jobject thiz, jlong cookie) {
    free((void *) (intptr_t) cookie);
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_saveInternal(JNIEnv *env, jobject thiz) {
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_hasChangesInternal(JNIEnv *env, jobject thiz) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_viewer_core_PDFCore_startProofInternal(JNIEnv *env, jobject thiz, jint resolution) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_endProofInternal(JNIEnv *env, jobject thiz, jstring filename) {
}

JNIEXPORT jint JNICALL
Java_com_melvarex_viewer_core_PDFCore_getNumSepsOnPageInternal(JNIEnv *env, jobject thiz, jint page) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_melvarex_viewer_core_PDFCore_controlSepOnPageInternal(JNIEnv *env, jobject thiz, jint page,
        jint sep, jboolean hide) {
    return 0;
}

/* Joins the strings with '|'; a null string counts as empty. */
static jstring join(JNIEnv *env, int n, jstring *args) {
    const char *parts[8];
    size_t len = 1;
    char *out;
    jstring result;
    for (int i = 0; i < n; i++) {
        parts[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "";
        len += strlen(parts[i]) + 1;
    }
    out = malloc(len);
    out[0] = 0;
    for (int i = 0; i < n; i++) {
        if (i > 0)
            strcat(out, "|");
        strcat(out, parts[i]);
        if (args[i])
            (*env)->ReleaseStringUTFChars(env, args[i], parts[i]);
    }
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_WebserviceProxy_getWebServiceToken(JNIEnv *env, jclass cls, jstring url,
        jstring ts, jstring appID, jstring random) {
    jstring args[] = { url, ts, appID, random };
    return join(env, 4, args);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_Utils_getTokenForThumbnail(JNIEnv *env, jclass cls, jstring flippingBaseURL,
        jstring timeStamp, jstring appID, jstring contentID, jstring file) {
    jstring args[] = { flippingBaseURL, timeStamp, appID, contentID, file };
    return join(env, 5, args);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_controllers_WebWidgetController_getBaseToken(JNIEnv *env, jclass cls, jstring appid,
        jstring requestTimestamp, jstring randomString, jstring subscriptionType) {
    jstring args[] = { appid, requestTimestamp, randomString, subscriptionType };
    return join(env, 4, args);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_controllers_WebWidgetController_getMCURLSecret(JNIEnv *env, jclass cls,
        jint protocolUrl) {
    char text[16];
    snprintf(text, sizeof text, "%d", (int) protocolUrl);
    return (*env)->NewStringUTF(env, text);
}
