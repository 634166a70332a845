/*
 * Stand-in for the native PDF renderer libpdf (the seven native methods of
 * com.obnomex.pdf.engine.PDFCore). The real renderer is not available; this one reads the page
 * count and the page sizes (MediaBox) from the PDF file's objects and paints the requested part
 * of a page plainly: a white page with a grey outline on a light grey background.
 * It draws through the Java Bitmap API (setPixels), so it works with any Bitmap implementation.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Doc {
	jweak owner;      /* the PDFCore object this state belongs to */
	int count;
	int *width, *height;
	int selected;
	struct Doc *next;
} Doc;

static Doc *docs = NULL;

typedef struct {
	const char *buf;
	size_t len;
	long *objStart; /* offset of each object's body, by object number; -1 when absent */
	int objMax;
	int *w, *h;
	int count, cap;
	int depth;
} Pdf;

static Doc *findDoc(JNIEnv *env, jobject self) {
	for (Doc *d = docs; d; d = d->next)
		if ((*env)->IsSameObject(env, d->owner, self))
			return d;
	return NULL;
}

static void freeDoc(JNIEnv *env, jobject self) {
	Doc **p = &docs;
	while (*p) {
		Doc *d = *p;
		if ((*env)->IsSameObject(env, d->owner, self) || (*env)->IsSameObject(env, d->owner, NULL)) {
			*p = d->next;
			(*env)->DeleteWeakGlobalRef(env, d->owner);
			free(d->width);
			free(d->height);
			free(d);
		} else
			p = &d->next;
	}
}

/* finds needle in [from, to) */
static const char *find(const char *from, const char *to, const char *needle) {
	size_t n = strlen(needle);
	for (const char *p = from; p + n <= to; p++)
		if (*p == *needle && memcmp(p, needle, n) == 0)
			return p;
	return NULL;
}

static const char *skipWs(const char *p, const char *end) {
	while (p < end && (*p == ' ' || *p == '\r' || *p == '\n' || *p == '\t' || *p == '\f'))
		p++;
	return p;
}

/* end of the object whose body starts at p */
static const char *objEnd(Pdf *pdf, const char *p) {
	const char *end = pdf->buf + pdf->len;
	const char *e = find(p, end, "endobj");
	const char *s = find(p, e ? e : end, "stream");
	if (s && (!e || s < e))
		e = s; /* only the dictionary before a stream counts */
	return e ? e : end;
}

/* indexes "N G obj" headers */
static void indexObjects(Pdf *pdf) {
	const char *end = pdf->buf + pdf->len;
	pdf->objMax = 0;
	pdf->objStart = NULL;
	for (const char *p = pdf->buf; (p = find(p, end, " obj")) != NULL; p += 4) {
		const char *q = p - 1;
		while (q >= pdf->buf && *q >= '0' && *q <= '9') q--;   /* generation */
		while (q >= pdf->buf && (*q == ' ' || *q == '\r' || *q == '\n')) q--;
		const char *numEnd = q + 1;
		while (q >= pdf->buf && *q >= '0' && *q <= '9') q--;
		if (q + 1 >= numEnd)
			continue;
		int num = atoi(q + 1);
		if (num < 0 || num > 1000000)
			continue;
		if (num >= pdf->objMax) {
			int n = num + 64;
			pdf->objStart = realloc(pdf->objStart, n * sizeof(long));
			for (int i = pdf->objMax; i < n; i++) pdf->objStart[i] = -1;
			pdf->objMax = n;
		}
		pdf->objStart[num] = (p + 4) - pdf->buf;
	}
}

/* value after a key inside [p, e), e.g. "/Count" */
static const char *keyValue(const char *p, const char *e, const char *key) {
	size_t n = strlen(key);
	for (const char *k = p; (k = find(k, e, key)) != NULL; k += n) {
		char c = k + n < e ? k[n] : ' ';
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			continue; /* /Page vs /Pages */
		return skipWs(k + n, e);
	}
	return NULL;
}

static int isType(const char *p, const char *e, const char *type) {
	const char *v = keyValue(p, e, "/Type");
	if (!v) return 0;
	size_t n = strlen(type);
	if (v + n > e || memcmp(v, type, n) != 0) return 0;
	char c = v + n < e ? v[n] : ' ';
	return !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
}

/* reads "[a b c d]" into a width and height; 0 when absent */
static int mediaBox(const char *p, const char *e, int *w, int *h) {
	const char *v = keyValue(p, e, "/MediaBox");
	if (!v || *v != '[') return 0;
	double b[4];
	char *q = (char *) v + 1;
	for (int i = 0; i < 4; i++) {
		char *next;
		b[i] = strtod(q, &next);
		if (next == q) return 0;
		q = next;
	}
	*w = (int) (b[2] - b[0] + 0.5);
	*h = (int) (b[3] - b[1] + 0.5);
	if (*w < 0) *w = -*w;
	if (*h < 0) *h = -*h;
	return *w > 0 && *h > 0;
}

static void addPage(Pdf *pdf, int w, int h) {
	if (pdf->count == pdf->cap) {
		pdf->cap = pdf->cap ? pdf->cap * 2 : 16;
		pdf->w = realloc(pdf->w, pdf->cap * sizeof(int));
		pdf->h = realloc(pdf->h, pdf->cap * sizeof(int));
	}
	pdf->w[pdf->count] = w;
	pdf->h[pdf->count] = h;
	pdf->count++;
}

/* walks the page tree from object num; w/h are the inherited MediaBox */
static void walk(Pdf *pdf, int num, int w, int h) {
	if (num < 0 || num >= pdf->objMax || pdf->objStart[num] < 0 || pdf->depth > 64)
		return;
	const char *p = pdf->buf + pdf->objStart[num];
	const char *e = objEnd(pdf, p);
	mediaBox(p, e, &w, &h);
	if (isType(p, e, "/Pages")) {
		const char *k = keyValue(p, e, "/Kids");
		if (!k || *k != '[') return;
		const char *ke = find(k, e, "]");
		if (!ke) return;
		pdf->depth++;
		char *q = (char *) k + 1;
		while (q < ke) {
			char *next;
			long ref = strtol(q, &next, 10);
			if (next == q) break;
			strtol(next, &next, 10); /* generation */
			const char *r = skipWs(next, ke);
			if (r < ke && *r == 'R') r++;
			walk(pdf, (int) ref, w, h);
			q = (char *) r;
		}
		pdf->depth--;
	} else if (isType(p, e, "/Page")) {
		addPage(pdf, w, h);
	}
}

/* reads the pages of the PDF in buf; the count is in pdf->count */
static void readPages(Pdf *pdf) {
	const char *end = pdf->buf + pdf->len;
	indexObjects(pdf);
	/* the catalog names the page tree root */
	for (int i = 0; i < pdf->objMax && pdf->count == 0; i++) {
		if (pdf->objStart[i] < 0) continue;
		const char *p = pdf->buf + pdf->objStart[i];
		const char *e = objEnd(pdf, p);
		if (!isType(p, e, "/Catalog")) continue;
		const char *v = keyValue(p, e, "/Pages");
		if (v) walk(pdf, atoi(v), 612, 792);
	}
	if (pdf->count > 0) return;
	/* no usable tree: take the page objects in file order, as many as the largest /Count says */
	int count = 0, w = 612, h = 792;
	for (const char *p = pdf->buf; (p = find(p, end, "/Count")) != NULL; p += 6) {
		int c = atoi(skipWs(p + 6, end));
		if (c > count) count = c;
	}
	for (int i = 0; i < pdf->objMax; i++) {
		if (pdf->objStart[i] < 0) continue;
		const char *p = pdf->buf + pdf->objStart[i];
		const char *e = objEnd(pdf, p);
		if (isType(p, e, "/Pages"))
			mediaBox(p, e, &w, &h);
	}
	for (int i = 0; i < pdf->objMax; i++) {
		if (pdf->objStart[i] < 0) continue;
		const char *p = pdf->buf + pdf->objStart[i];
		const char *e = objEnd(pdf, p);
		if (isType(p, e, "/Page")) {
			int pw = w, ph = h;
			mediaBox(p, e, &pw, &ph);
			addPage(pdf, pw, ph);
		}
	}
	while (pdf->count < count)
		addPage(pdf, w, h);
	if (count > 0 && pdf->count > count)
		pdf->count = count;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject self, jstring filename, jint res) {
	freeDoc(env, self);
	if (filename == NULL)
		return 0;
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (!f)
		return 0;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *buf = len > 0 ? malloc(len) : NULL;
	if (!buf || fread(buf, 1, len, f) != (size_t) len || len < 5 || memcmp(buf, "%PDF-", 5) != 0) {
		fclose(f);
		free(buf);
		return 0;
	}
	fclose(f);

	Pdf pdf;
	memset(&pdf, 0, sizeof(pdf));
	pdf.buf = buf;
	pdf.len = len;
	readPages(&pdf);
	free(pdf.objStart);
	free(buf);
	if (pdf.count <= 0) {
		free(pdf.w);
		free(pdf.h);
		return 0;
	}

	Doc *d = calloc(1, sizeof(Doc));
	d->owner = (*env)->NewWeakGlobalRef(env, self);
	d->count = pdf.count;
	d->width = pdf.w;
	d->height = pdf.h;
	d->selected = -1;
	d->next = docs;
	docs = d;
	return d->count;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject self) {
	freeDoc(env, self);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject self, jint index) {
	Doc *d = findDoc(env, self);
	if (d && index >= 0 && index < d->count)
		d->selected = index;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject self, jint i) {
	Doc *d = findDoc(env, self);
	return d && i >= 0 && i < d->count ? d->width[i] : 0;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject self, jint i) {
	Doc *d = findDoc(env, self);
	return d && i >= 0 && i < d->count ? d->height[i] : 0;
}

/*
 * Paints the w x h part at (sx, sy) of the page scaled to pageW x pageH into the bitmap's top
 * left corner (clipped to the bitmap).
 */
static jboolean render(JNIEnv *env, Doc *d, int index, jobject bm, int sx, int sy, int w, int h, int pageW, int pageH) {
	if (!d || index < 0 || index >= d->count || bm == NULL || w <= 0 || h <= 0)
		return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, bm);
	jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	if (!getWidth || !getHeight || !setPixels)
		return JNI_FALSE;
	int bw = (*env)->CallIntMethod(env, bm, getWidth);
	int bh = (*env)->CallIntMethod(env, bm, getHeight);
	if (w > bw) w = bw;
	if (h > bh) h = bh;
	if (w <= 0 || h <= 0)
		return JNI_FALSE;
	int line = pageW > 600 ? pageW / 300 : 2;
	jint *px = malloc((size_t) w * h * sizeof(jint));
	if (!px)
		return JNI_FALSE;
	for (int y = 0; y < h; y++) {
		int py = y + sy;
		for (int x = 0; x < w; x++) {
			int pxx = x + sx;
			jint c;
			if (pxx < 0 || py < 0 || pxx >= pageW || py >= pageH)
				c = (jint) 0xffdddddd; /* outside the page */
			else if (pxx < line || py < line || pxx >= pageW - line || py >= pageH - line)
				c = (jint) 0xff808080; /* outline */
			else
				c = (jint) 0xffffffff;
			px[(size_t) y * w + x] = c;
		}
	}
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (!arr) {
		free(px);
		return JNI_FALSE;
	}
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	free(px);
	(*env)->CallVoidMethod(env, bm, setPixels, arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE; /* the exception reaches the Java caller */
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject self, jint index, jobject bm, jint sx, jint sy, jint w, jint h, jint bmW, jint bmH) {
	return render(env, findDoc(env, self), index, bm, sx, sy, w, h, bmW, bmH);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject self, jobject bm, jint sx, jint sy, jint w, jint h, jint bmW, jint bmH) {
	Doc *d = findDoc(env, self);
	return render(env, d, d ? d->selected : -1, bm, sx, sy, w, h, bmW, bmH);
}
