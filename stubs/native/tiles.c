/*
 * A plain stand-in for the app's native "tiles" renderer, not the real one. It implements every
 * native method of com.zenrenex.tiles.render.CRenderEngine so that drawing works:
 *
 * - The pixel buffer is the engine's int[] of width*height non-premultiplied ARGB colour ints, as
 *   Bitmap.createBitmap(DisplayMetrics, int[], ...) reads it. It is handed over on every call.
 * - A brush holds its colour, breadth (diameter) and feathering (width of the soft edge, as for
 *   BlurMaskFilter: half inside and half outside the breadth; zero or less gives a one pixel
 *   anti-aliased edge).
 * - moveTo wipes what the previous stroke left in the buffer and paints a round dab at the point.
 *   quadTo paints dabs along the quadratic curve at a spacing of a fifth of the radius. Within the
 *   buffer a pixel keeps the largest alpha painted onto it, so overlapping dabs of one colour do
 *   not darken each other, as when a Path is drawn with one Paint.
 * - renderStrokeRender finishes the stroke with a dab at its last point and hands the dirt to the
 *   caller, which copies it onto its canvas. The next painting call starts a fresh dirt record;
 *   until then another render reports the same dirt again, as when the editor renders an
 *   unfinished stroke onto the screen and then onto its bitmap.
 * - renderBlot wipes the buffer's painted area and paints one dab without brush or stroke.
 * - Dirt is kept as one bounding rectangle, inclusive bounds, so no pixel is copied twice onto the
 *   canvas. The buffer maps 1:1 onto the canvas, so the magnification factor is 1.
 *
 * Handles are pointers to the state below, passed as jlong; 0 means none.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

/* The buffer is copied 1:1 onto the canvas. */
#define MAG_FACTOR 1

/* Dab spacing as a fraction of the brush radius, and its lower bound in pixels. */
#define DAB_SPACING 0.2f
#define MIN_DAB_SPACING 0.5f

/* Inclusive pixel bounds; empty when right < left. */
typedef struct {
	int left, top, right, bottom;
} rect_t;

typedef struct {
	/* Painted since the record was started, reported by the dirty calls. */
	int has_dirt;
	rect_t dirt;
	/* Set by a render or blot: the next painting call starts a new dirt record. */
	int dirt_reported;
	/* Everything painted into the buffer since the last wipe. */
	int has_painted;
	rect_t painted;
	/* The current point, shared by strokes like the current point of a Path. */
	int has_pen;
	float pen_x, pen_y;
} globals_t;

typedef struct {
	int32_t col;
	float breadth, feathering;
} brush_t;

typedef struct {
	/* A copy, so that the stroke never reads a destroyed brush. */
	brush_t brush;
	/* Distance along the curve since the last dab. */
	float carry;
	/* Whether a dab sits at the current point. */
	int end_dabbed;
} stroke_t;

/* The pixel buffer of one call, pinned while it is painted. */
typedef struct {
	JNIEnv *env;
	jintArray array;
	uint32_t *px;
	int width, height;
} buf_t;

static int buf_open(buf_t *b, JNIEnv *env, jintArray pixels, jint width, jint height) {
	jsize len;

	b->env = env;
	b->array = pixels;
	b->px = NULL;
	b->width = b->height = 0;
	if (pixels == NULL || width <= 0 || height <= 0) {
		return 0;
	}
	len = (*env)->GetArrayLength(env, pixels);
	if ((jlong) width * height > len) {
		return 0;
	}
	b->px = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	if (b->px == NULL) {
		return 0;
	}
	b->width = width;
	b->height = height;
	return 1;
}

static void buf_close(buf_t *b) {
	if (b->px != NULL) {
		(*b->env)->ReleasePrimitiveArrayCritical(b->env, b->array, b->px, 0);
		b->px = NULL;
	}
}

static void rect_add(int *has, rect_t *r, const rect_t *add) {
	if (!*has) {
		*r = *add;
		*has = 1;
		return;
	}
	if (add->left < r->left) r->left = add->left;
	if (add->top < r->top) r->top = add->top;
	if (add->right > r->right) r->right = add->right;
	if (add->bottom > r->bottom) r->bottom = add->bottom;
}

static void dirt_clear(globals_t *g) {
	g->has_dirt = 0;
	g->dirt_reported = 0;
}

/* Clears the pixels painted since the last wipe, and the dirt with them. */
static void wipe(globals_t *g, buf_t *b) {
	int x, y, right, bottom;

	if (g->has_painted && b->px != NULL) {
		right = g->painted.right < b->width ? g->painted.right : b->width - 1;
		bottom = g->painted.bottom < b->height ? g->painted.bottom : b->height - 1;
		for (y = g->painted.top; y <= bottom; ++y) {
			for (x = g->painted.left; x <= right; ++x) {
				b->px[(size_t) y * b->width + x] = 0;
			}
		}
	}
	g->has_painted = 0;
	dirt_clear(g);
}

/* Puts colour rgb at alpha a (0..255) onto a non-premultiplied pixel. */
static uint32_t blend(uint32_t dst, uint32_t rgb, int a) {
	int da = (int) (dst >> 24);
	int oa, c, shift;
	uint32_t out;

	if (a <= 0) {
		return dst;
	}
	if (da == 0 || (dst & 0xffffffu) == rgb) {
		/* One colour keeps the largest alpha, so overlapping dabs do not darken. */
		return ((uint32_t) (a > da ? a : da) << 24) | rgb;
	}
	/* Another colour underneath: source over, in non-premultiplied form. */
	oa = a + da * (255 - a) / 255;
	out = (uint32_t) oa << 24;
	for (shift = 0; shift <= 16; shift += 8) {
		int sc = (int) ((rgb >> shift) & 0xff);
		int dc = (int) ((dst >> shift) & 0xff);
		c = (sc * a * 255 + dc * da * (255 - a)) / (oa * 255);
		out |= (uint32_t) (c > 255 ? 255 : c) << shift;
	}
	return out;
}

/* Paints one round dab centred on (cx, cy) and records its pixels as painted and dirty. */
static void dab(globals_t *g, buf_t *b, float cx, float cy, float breadth, float feathering,
		int32_t col) {
	float r = breadth * 0.5f;
	float half = feathering * 0.5f;
	float inner, outer, d, cov;
	int alpha = (int) (((uint32_t) col >> 24) & 0xff);
	uint32_t rgb = (uint32_t) col & 0xffffffu;
	int x, y, x0, y0, x1, y1, a;
	rect_t area;

	if (b->px == NULL || !isfinite(cx) || !isfinite(cy) || !isfinite(breadth)) {
		return;
	}
	if (!isfinite(half) || half < 0.5f) {
		half = 0.5f;
	}
	if (r < 0.5f) {
		r = 0.5f;
	}
	inner = r - half;
	outer = r + half;
	if (cx + outer < 0.0f || cy + outer < 0.0f || cx - outer > (float) b->width
			|| cy - outer > (float) b->height) {
		return;
	}

	x0 = (int) floorf(cx - outer);
	y0 = (int) floorf(cy - outer);
	x1 = (int) ceilf(cx + outer);
	y1 = (int) ceilf(cy + outer);
	if (x0 < 0) x0 = 0;
	if (y0 < 0) y0 = 0;
	if (x1 > b->width - 1) x1 = b->width - 1;
	if (y1 > b->height - 1) y1 = b->height - 1;
	if (x0 > x1 || y0 > y1) {
		return;
	}

	if (g->dirt_reported) {
		dirt_clear(g);
	}
	area.left = x0;
	area.top = y0;
	area.right = x1;
	area.bottom = y1;
	rect_add(&g->has_dirt, &g->dirt, &area);
	rect_add(&g->has_painted, &g->painted, &area);

	for (y = y0; y <= y1; ++y) {
		float dy = (float) y + 0.5f - cy;
		for (x = x0; x <= x1; ++x) {
			float dx = (float) x + 0.5f - cx;
			d = sqrtf(dx * dx + dy * dy);
			if (d >= outer) {
				continue;
			}
			if (d <= inner) {
				cov = 1.0f;
			} else {
				/* Smooth fall-off across the soft edge. */
				cov = (outer - d) / (outer - inner);
				cov = cov * cov * (3.0f - 2.0f * cov);
			}
			a = (int) (alpha * cov + 0.5f);
			b->px[(size_t) y * b->width + x] = blend(b->px[(size_t) y * b->width + x], rgb, a);
		}
	}
}

static float dab_spacing(const brush_t *brush) {
	float s = brush->breadth * 0.5f * DAB_SPACING;
	return s > MIN_DAB_SPACING ? s : MIN_DAB_SPACING;
}

/*
 * Narrows [*lo, *hi], a range of distances along a line from p with step d per unit of distance,
 * to where the line lies within [min, max] on one axis.
 */
static void clip_axis(double p, double d, double min, double max, double *lo, double *hi) {
	double a, b;

	if (d == 0.0) {
		if (p < min || p > max) {
			*hi = -1.0;
		}
		return;
	}
	a = (min - p) / d;
	b = (max - p) / d;
	if (a > b) {
		double swap = a;
		a = b;
		b = swap;
	}
	if (a > *lo) *lo = a;
	if (b < *hi) *hi = b;
}

/*
 * Dabs along the straight piece from the pen to (x, y), carrying the distance between dabs.
 * Only the part of the piece near the buffer is dabbed, so pieces far outside cost nothing.
 */
static void dab_line(globals_t *g, buf_t *b, stroke_t *s, float x, float y) {
	double dx = (double) x - g->pen_x;
	double dy = (double) y - g->pen_y;
	double len = sqrt(dx * dx + dy * dy);
	double spacing = dab_spacing(&s->brush);
	double reach = fmax(s->brush.breadth * 0.5, 0.5) + fmax(s->brush.feathering * 0.5, 0.5) + 1.0;
	double lo = 0.0, hi = len, first, k, n;
	long i;

	if (!isfinite(len) || len <= 0.0) {
		return;
	}
	clip_axis(g->pen_x, dx / len, -reach, b->width + reach, &lo, &hi);
	clip_axis(g->pen_y, dy / len, -reach, b->height + reach, &lo, &hi);
	/* Dabs lie at first, first + spacing, ... from the start of the piece. */
	first = spacing - s->carry;
	if (lo <= hi) {
		k = fmax(ceil((lo - first) / spacing), 0.0);
		/* Counted, since at large distances adding a step may no longer change a double. */
		n = fmin(floor((hi - first) / spacing) - k + 1.0, 1e7);
		for (i = 0; i < (long) n; ++i) {
			double t = (first + (k + (double) i) * spacing) / len;
			dab(g, b, (float) (g->pen_x + dx * t), (float) (g->pen_y + dy * t),
					s->brush.breadth, s->brush.feathering, s->brush.col);
		}
	}
	s->carry = (float) fmod(s->carry + len, spacing);
	s->end_dabbed = s->carry <= 0.0f;
	g->pen_x = x;
	g->pen_y = y;
}

static globals_t *globals(jlong p) {
	return (globals_t *) (intptr_t) p;
}

static brush_t *brush(jlong p) {
	return (brush_t *) (intptr_t) p;
}

static stroke_t *stroke(jlong p) {
	return (stroke_t *) (intptr_t) p;
}

JNIEXPORT jlong JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderInit(
		JNIEnv *env, jobject self, jint width, jint height, jfloat pixRatio) {
	/* The buffer comes with every call and the caller scales coordinates, so the sizes and pixel
	 * ratio are not kept. */
	globals_t *g = calloc(1, sizeof(globals_t));

	(void) env;
	(void) self;
	(void) width;
	(void) height;
	(void) pixRatio;
	return (jlong) (intptr_t) g;
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderDestroy(
		JNIEnv *env, jobject self, jlong globalPtr) {
	(void) env;
	(void) self;
	free(globals(globalPtr));
}

JNIEXPORT jlong JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderBrushInit(
		JNIEnv *env, jobject self, jint col, jfloat breadth, jfloat feathering,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	brush_t *br = malloc(sizeof(brush_t));

	(void) env;
	(void) self;
	(void) pixels;
	(void) bufWidth;
	(void) bufHeight;
	(void) globalPtr;
	if (br == NULL) {
		return 0;
	}
	br->col = col;
	br->breadth = breadth;
	br->feathering = feathering;
	return (jlong) (intptr_t) br;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderBrushCol(
		JNIEnv *env, jobject self, jlong brushPtr,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	(void) env;
	(void) self;
	(void) pixels;
	(void) bufWidth;
	(void) bufHeight;
	(void) globalPtr;
	return brushPtr != 0 ? brush(brushPtr)->col : 0;
}

JNIEXPORT jfloat JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderBrushBreadth(
		JNIEnv *env, jobject self, jlong brushPtr,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	(void) env;
	(void) self;
	(void) pixels;
	(void) bufWidth;
	(void) bufHeight;
	(void) globalPtr;
	return brushPtr != 0 ? brush(brushPtr)->breadth : 0.0f;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderBrushMagFactor(
		JNIEnv *env, jobject self, jlong brushPtr) {
	(void) env;
	(void) self;
	(void) brushPtr;
	return MAG_FACTOR;
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderBrushDestroy(
		JNIEnv *env, jobject self, jlong brushPtr,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	(void) env;
	(void) self;
	(void) pixels;
	(void) bufWidth;
	(void) bufHeight;
	(void) globalPtr;
	free(brush(brushPtr));
}

JNIEXPORT jlong JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStrokeInit(
		JNIEnv *env, jobject self, jlong brushPtr,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	stroke_t *s;

	(void) env;
	(void) self;
	(void) pixels;
	(void) bufWidth;
	(void) bufHeight;
	(void) globalPtr;
	if (brushPtr == 0) {
		return 0;
	}
	s = calloc(1, sizeof(stroke_t));
	if (s == NULL) {
		return 0;
	}
	s->brush = *brush(brushPtr);
	s->end_dabbed = 1;
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStrokeMoveTo(
		JNIEnv *env, jobject self, jlong strokePtr, jfloat x, jfloat y,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	globals_t *g = globals(globalPtr);
	stroke_t *s = stroke(strokePtr);
	buf_t b;

	(void) self;
	if (g == NULL || s == NULL) {
		return;
	}
	buf_open(&b, env, pixels, bufWidth, bufHeight);
	wipe(g, &b);
	g->pen_x = x;
	g->pen_y = y;
	g->has_pen = 1;
	dab(g, &b, x, y, s->brush.breadth, s->brush.feathering, s->brush.col);
	s->carry = 0.0f;
	s->end_dabbed = 1;
	buf_close(&b);
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStrokeQuadTo(
		JNIEnv *env, jobject self, jlong strokePtr, jfloat ctrlX, jfloat ctrlY, jfloat x, jfloat y,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	globals_t *g = globals(globalPtr);
	stroke_t *s = stroke(strokePtr);
	float x0, y0, hull;
	int n, i;
	buf_t b;

	(void) self;
	if (g == NULL || s == NULL) {
		return;
	}
	if (!g->has_pen) {
		/* Like Path.quadTo without moveTo: the curve starts at the origin. */
		g->pen_x = 0.0f;
		g->pen_y = 0.0f;
		g->has_pen = 1;
	}
	buf_open(&b, env, pixels, bufWidth, bufHeight);
	x0 = g->pen_x;
	y0 = g->pen_y;
	/* The curve is cut into straight pieces of at most about two pixels of its hull. */
	hull = hypotf(ctrlX - x0, ctrlY - y0) + hypotf(x - ctrlX, y - ctrlY);
	n = !isfinite(hull) ? 1 : hull > 8192.0f ? 4096 : (int) ceilf(hull * 0.5f);
	if (n < 1) n = 1;
	for (i = 1; i <= n; ++i) {
		float t = (float) i / (float) n;
		float u = 1.0f - t;
		dab_line(g, &b, s,
				u * u * x0 + 2.0f * u * t * ctrlX + t * t * x,
				u * u * y0 + 2.0f * u * t * ctrlY + t * t * y);
	}
	/* Lands exactly on the end point, whatever the rounding of the pieces. */
	g->pen_x = x;
	g->pen_y = y;
	buf_close(&b);
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStrokeRender(
		JNIEnv *env, jobject self, jlong strokePtr,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	globals_t *g = globals(globalPtr);
	stroke_t *s = stroke(strokePtr);
	buf_t b;

	(void) self;
	if (g == NULL || s == NULL) {
		return;
	}
	if (!s->end_dabbed && g->has_pen) {
		/* The round cap at the last point, which the dab spacing may have stepped over. */
		buf_open(&b, env, pixels, bufWidth, bufHeight);
		dab(g, &b, g->pen_x, g->pen_y, s->brush.breadth, s->brush.feathering, s->brush.col);
		buf_close(&b);
		s->end_dabbed = 1;
		s->carry = 0.0f;
	}
	g->dirt_reported = 1;
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStrokeDestroy(
		JNIEnv *env, jobject self, jlong strokePtr,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	(void) env;
	(void) self;
	(void) pixels;
	(void) bufWidth;
	(void) bufHeight;
	(void) globalPtr;
	free(stroke(strokePtr));
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderBlot(
		JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat breadth, jfloat feathering, jint col,
		jintArray pixels, jint bufWidth, jint bufHeight, jlong globalPtr) {
	globals_t *g = globals(globalPtr);
	buf_t b;

	(void) self;
	if (g != NULL) {
		buf_open(&b, env, pixels, bufWidth, bufHeight);
		wipe(g, &b);
		dab(g, &b, x, y, breadth, feathering, col);
		buf_close(&b);
		g->dirt_reported = 1;
	}
	return MAG_FACTOR;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderDirtyNumRects(
		JNIEnv *env, jobject self, jlong globalPtr) {
	globals_t *g = globals(globalPtr);

	(void) env;
	(void) self;
	return g != NULL && g->has_dirt ? 1 : 0;
}

/* The dirty rectangle at index, or an empty one (right < left) when there is none. */
static rect_t dirt_at(jlong globalPtr, jint index) {
	globals_t *g = globals(globalPtr);
	rect_t none = { 0, 0, -1, -1 };

	if (g == NULL || !g->has_dirt || index != 0) {
		return none;
	}
	return g->dirt;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderDirtyTop(
		JNIEnv *env, jobject self, jlong globalPtr, jint index) {
	(void) env;
	(void) self;
	return dirt_at(globalPtr, index).top;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderDirtyBottom(
		JNIEnv *env, jobject self, jlong globalPtr, jint index) {
	(void) env;
	(void) self;
	return dirt_at(globalPtr, index).bottom;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderDirtyLeft(
		JNIEnv *env, jobject self, jlong globalPtr, jint index) {
	(void) env;
	(void) self;
	return dirt_at(globalPtr, index).left;
}

JNIEXPORT jint JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderDirtyRight(
		JNIEnv *env, jobject self, jlong globalPtr, jint index) {
	(void) env;
	(void) self;
	return dirt_at(globalPtr, index).right;
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderIgnoreDirt(
		JNIEnv *env, jobject self, jlong globalPtr) {
	globals_t *g = globals(globalPtr);

	(void) env;
	(void) self;
	if (g != NULL) {
		dirt_clear(g);
	}
}

/* The stand-in has no profiler: the pair only has to exist. */
JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStartProfiling(
		JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
}

JNIEXPORT void JNICALL Java_com_zenrenex_tiles_render_CRenderEngine_renderStopProfiling(
		JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
}
