/*
 * Stand-in for com.luxand.FSDK, the proprietary face engine (native, not served), written from this
 * app's calls only. Images keep their real ARGB pixels. Detection, templates, matching and the
 * expression values are simple computations of its own on those pixels: the face is the largest
 * patch of skin-toned pixels (or of those unlike the border colour), a template a 32x32 grey
 * thumbnail of the face square (TEMPLATE_SIZE = 1024 bytes, z-scores), similarity their correlation.
 * ActivateLibrary refuses every key. Results: 0 (FSDKE_OK) on success, negative otherwise.
 */
package com.luxand;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class FSDK {
    public static final int FSDKE_OK = 0;
    private static final int FSDKE_FAILED = -1, FSDKE_BAD_ARGUMENT = -2, FSDKE_FACE_NOT_FOUND = -3;
    private static final int SIDE = 32, TEMPLATE_SIZE = SIDE * SIDE;

    private static boolean initialized, detectParam1, detectParam2;
    private static int detectParam3, detectThreshold;

    public static class HImage { int[] px; int w, h; }
    public static class TFacePosition { public int xc, yc, w, padding; public double angle; }
    public static class FSDK_FaceTemplate { public byte[] template = new byte[TEMPLATE_SIZE]; }
    public static class FSDK_IMAGEMODE { public int mode; } // 1: 24-bit RGB, 3 bytes a pixel
    public static class FSDK_Features { TFacePosition face; }

    /** The licence check stays in force: no key is accepted. */
    public static int ActivateLibrary(String licenseKey) { return FSDKE_FAILED; }

    public static int Initialize() { initialized = true; return FSDKE_OK; }

    public static int SetFaceDetectionParameters(boolean p1, boolean p2, int p3) {
        detectParam1 = p1; detectParam2 = p2; detectParam3 = p3;
        return FSDKE_OK;
    }

    public static int SetFaceDetectionThreshold(int threshold) { detectThreshold = threshold; return FSDKE_OK; }

    private static boolean ok(HImage i) { return i != null && i.px != null && i.w > 0 && i.h > 0; }

    private static int set(HImage i, int[] px, int w, int h) { i.px = px; i.w = w; i.h = h; return FSDKE_OK; }

    private static int grey(int p) { return (299 * (p >> 16 & 255) + 587 * (p >> 8 & 255) + 114 * (p & 255)) / 1000; }

    public static int CreateEmptyImage(HImage img) { return img == null ? FSDKE_BAD_ARGUMENT : set(img, new int[0], 0, 0); }

    public static int FreeImage(HImage img) { if (img != null) set(img, null, 0, 0); return FSDKE_OK; }

    public static int GetImageWidth(HImage img, int[] out) {
        if (img == null || img.px == null || out == null) return FSDKE_BAD_ARGUMENT;
        out[0] = img.w;
        return FSDKE_OK;
    }

    public static int GetImageHeight(HImage img, int[] out) {
        if (img == null || img.px == null || out == null) return FSDKE_BAD_ARGUMENT;
        out[0] = img.h;
        return FSDKE_OK;
    }

    public static int LoadImageFromBuffer(HImage img, byte[] buf, int width, int height, int scanLineBytes, FSDK_IMAGEMODE mode) {
        if (img == null || buf == null || mode == null || mode.mode != 1 || width <= 0 || height <= 0
                || scanLineBytes < width * 3 || buf.length < scanLineBytes * (height - 1) + width * 3) return FSDKE_BAD_ARGUMENT;
        int[] px = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0, o = y * scanLineBytes; x < width; x++, o += 3)
                px[y * width + x] = 0xFF000000 | (buf[o] & 255) << 16 | (buf[o + 1] & 255) << 8 | buf[o + 2] & 255;
        return set(img, px, width, height);
    }

    public static int LoadImageFromFile(HImage img, String path) {
        Bitmap b;
        try (FileInputStream in = new FileInputStream(path)) {
            b = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return FSDKE_FAILED;
        }
        if (img == null || b == null) return FSDKE_FAILED;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        b.recycle();
        return set(img, px, w, h);
    }

    /** Writes a JPEG. */
    public static int SaveImageToFile(HImage img, String path) {
        if (!ok(img) || path == null) return FSDKE_BAD_ARGUMENT;
        Bitmap b = Bitmap.createBitmap(img.px, img.w, img.h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return b.compress(Bitmap.CompressFormat.JPEG, 95, out) ? FSDKE_OK : FSDKE_FAILED;
        } catch (Exception e) {
            return FSDKE_FAILED;
        } finally {
            b.recycle();
        }
    }

    /** Flips left-right, or top-bottom when vertical. */
    public static int MirrorImage(HImage img, boolean vertical) {
        if (!ok(img)) return FSDKE_BAD_ARGUMENT;
        int w = img.w, h = img.h;
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[y * w + x] = img.px[vertical ? (h - 1 - y) * w + x : y * w + w - 1 - x];
        img.px = p;
        return FSDKE_OK;
    }

    /** Turns by multiplier * 90 degrees, clockwise for a positive multiplier, into dst. */
    public static int RotateImage90(HImage src, int multiplier, HImage dst) {
        if (!ok(src) || dst == null) return FSDKE_BAD_ARGUMENT;
        int w = src.w, h = src.h, q = (multiplier % 4 + 4) % 4, nw = q % 2 == 1 ? h : w;
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int dx = q == 1 ? h - 1 - y : q == 2 ? w - 1 - x : q == 3 ? y : x;
                int dy = q == 1 ? x : q == 2 ? h - 1 - y : q == 3 ? w - 1 - x : y;
                p[dy * nw + dx] = src.px[y * w + x];
            }
        return set(dst, p, nw, q % 2 == 1 ? w : h);
    }

    public static int CopyImage(HImage src, HImage dst) {
        if (!ok(src) || dst == null) return FSDKE_BAD_ARGUMENT;
        return set(dst, src.px.clone(), src.w, src.h);
    }

    /** Copies the pixels x1 <= x < x2, y1 <= y < y2, clamped to the image, into dst. */
    public static int CopyRect(HImage src, int x1, int y1, int x2, int y2, HImage dst) {
        if (!ok(src) || dst == null) return FSDKE_BAD_ARGUMENT;
        x1 = Math.max(0, x1); y1 = Math.max(0, y1); x2 = Math.min(src.w, x2); y2 = Math.min(src.h, y2);
        if (x2 <= x1 || y2 <= y1) return FSDKE_BAD_ARGUMENT;
        int w = x2 - x1;
        int[] p = new int[w * (y2 - y1)];
        for (int y = y1; y < y2; y++) System.arraycopy(src.px, y * src.w + x1, p, (y - y1) * w, w);
        return set(dst, p, w, y2 - y1);
    }

    private static boolean skin(int p) {
        int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
        double cb = 128 - 0.1687 * r - 0.3313 * g + 0.5 * b, cr = 128 + 0.5 * r - 0.4187 * g - 0.0813 * b;
        return cb >= 77 && cb <= 127 && cr >= 140 && cr <= 173 && r - b > 40 && r > g;
    }

    /** Index where the running count of hist passes part of n. */
    private static int quantile(int[] hist, int n, double part) {
        int i = 0;
        for (int sum = hist[0]; sum < n * part && i < hist.length - 1; ) sum += hist[++i];
        return i;
    }

    /** The first index, from the start (dir 1) or the end (-1), whose count reaches a tenth of the largest. */
    private static int edge(int[] counts, int dir) {
        int max = 0, i = dir > 0 ? 0 : counts.length - 1;
        for (int c : counts) max = Math.max(max, c);
        while (counts[i] * 10 < max) i += dir;
        return i;
    }

    /**
     * The face: the largest 4-connected group of blocks (8x8 samples) that are 60% skin-toned, or,
     * when the image has too few or too many such pixels, 60% unlike the mean border colour; its box
     * is where the rows and columns of those pixels, there and in the blocks next to it, hold a tenth
     * of the most.
     */
    public static int DetectFace(HImage img, TFacePosition out) {
        if (!ok(img) || out == null) return FSDKE_BAD_ARGUMENT;
        int w = img.w, h = img.h, step = Math.max(1, Math.max(w, h) / 320), cw = (w + step - 1) / step, ch = (h + step - 1) / step;
        int bs = step * 8, bw = (w + bs - 1) / bs, bh = (h + bs - 1) / bs;
        long[] border = new long[4];
        int total = 0, skins = 0;
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) {
                int p = img.px[y * w + x];
                total++;
                if (skin(p)) skins++;
                if (x < step || y < step || x + step >= w || y + step >= h) {
                    border[0] += p >> 16 & 255; border[1] += p >> 8 & 255; border[2] += p & 255; border[3]++;
                }
            }
        boolean bySkin = skins > total / 100 && skins < total * 6 / 10;
        boolean[] mask = new boolean[cw * ch];
        int[] hits = new int[bw * bh], all = new int[bw * bh];
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) {
                int p = img.px[y * w + x], blk = y / bs * bw + x / bs;
                boolean in = mask[y / step * cw + x / step] = bySkin ? skin(p) : Math.abs((p >> 16 & 255) - border[0] / border[3])
                        + Math.abs((p >> 8 & 255) - border[1] / border[3]) + Math.abs((p & 255) - border[2] / border[3]) > 90;
                all[blk]++;
                if (in) hits[blk]++;
            }
        int[] group = new int[bw * bh], queue = new int[bw * bh];
        int best = 0, bestSize = 0, id = 0;
        for (int s = 0; s < bw * bh; s++) {
            if (group[s] != 0 || hits[s] * 10 < all[s] * 6) continue;
            int size = 0, head = 0, tail = 0;
            group[s] = ++id;
            queue[tail++] = s;
            while (head < tail) {
                int c = queue[head++], cx = c % bw, cy = c / bw;
                size += hits[c];
                for (int d = 0; d < 4; d++) {
                    int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0), nb = ny * bw + nx;
                    if (nx >= 0 && ny >= 0 && nx < bw && ny < bh && group[nb] == 0 && hits[nb] * 10 >= all[nb] * 6) {
                        group[nb] = id;
                        queue[tail++] = nb;
                    }
                }
            }
            if (size > bestSize) { bestSize = size; best = id; }
        }
        if (best == 0 || bestSize < total / 200) return FSDKE_FACE_NOT_FOUND;
        boolean[] near = new boolean[bw * bh];
        for (int c = 0; c < bw * bh; c++)
            if (group[c] == best)
                for (int ny = Math.max(0, c / bw - 1); ny <= Math.min(bh - 1, c / bw + 1); ny++)
                    for (int nx = Math.max(0, c % bw - 1); nx <= Math.min(bw - 1, c % bw + 1); nx++) near[ny * bw + nx] = true;
        int[] cols = new int[cw], rows = new int[ch];
        for (int j = 0; j < ch; j++)
            for (int i = 0; i < cw; i++)
                if (mask[j * cw + i] && near[j * step / bs * bw + i * step / bs]) { cols[i]++; rows[j]++; }
        int x1 = edge(cols, 1) * step, x2 = (edge(cols, -1) + 1) * step;
        int y1 = edge(rows, 1) * step, y2 = (edge(rows, -1) + 1) * step;
        int fw = x2 - x1, fh = Math.min(y2 - y1, fw * 13 / 10);
        if (fw < Math.max(8, Math.min(w, h) / 20) || fh < fw / 2) return FSDKE_FACE_NOT_FOUND;
        out.xc = (x1 + x2) / 2;
        out.yc = y1 + fh / 2;
        out.w = fw;
        out.angle = 0;
        return FSDKE_OK;
    }

    /** Mean grey of the image square [x1, x1+s) x [y1, y1+s), clamped to the image, on at most 4x4 samples. */
    private static float cell(HImage img, float x1, float y1, float s) {
        float sum = 0, d = s / 4;
        for (int j = 0; j < 4; j++)
            for (int i = 0; i < 4; i++) {
                int x = Math.min(img.w - 1, Math.max(0, (int) (x1 + (i + 0.5f) * d)));
                int y = Math.min(img.h - 1, Math.max(0, (int) (y1 + (j + 0.5f) * d)));
                sum += grey(img.px[y * img.w + x]);
            }
        return sum / 16;
    }

    /** The template: a SIDE x SIDE grey thumbnail of the middle 0.8w of the face square, as z-scores times 32. */
    public static int GetFaceTemplateInRegion(HImage img, TFacePosition face, FSDK_FaceTemplate out) {
        if (!ok(img) || face == null || face.w <= 0 || out == null) return FSDKE_BAD_ARGUMENT;
        float[] t = new float[TEMPLATE_SIZE];
        float s = face.w * 0.8f / SIDE, x0 = face.xc - face.w * 0.4f, y0 = face.yc - face.w * 0.4f;
        double mean = 0, var = 0;
        for (int i = 0; i < TEMPLATE_SIZE; i++) mean += t[i] = cell(img, x0 + i % SIDE * s, y0 + i / SIDE * s, s);
        mean /= TEMPLATE_SIZE;
        for (float v : t) var += (v - mean) * (v - mean);
        double sd = Math.sqrt(var / TEMPLATE_SIZE);
        if (out.template == null || out.template.length != TEMPLATE_SIZE) out.template = new byte[TEMPLATE_SIZE];
        for (int i = 0; i < TEMPLATE_SIZE; i++)
            out.template[i] = (byte) (sd == 0 ? 0 : Math.max(-127, Math.min(127, Math.round((t[i] - mean) / sd * 32))));
        return FSDKE_OK;
    }

    /** similarity[0]: the correlation of the two thumbnails, negative ones as 0. */
    public static int MatchFaces(FSDK_FaceTemplate a, FSDK_FaceTemplate b, float[] similarity) {
        if (a == null || b == null || a.template == null || b.template == null || similarity == null) return FSDKE_BAD_ARGUMENT;
        int n = Math.min(a.template.length, b.template.length);
        double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < n; i++) {
            int x = a.template[i], y = b.template[i];
            sa += x; sb += y; sab += x * y; saa += x * x; sbb += y * y;
        }
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        similarity[0] = va <= 0 || vb <= 0 ? 0 : (float) Math.max(0, (sab - sa * sb / n) / Math.sqrt(va * vb));
        return FSDKE_OK;
    }

    public static int DetectFacialFeatures(HImage img, FSDK_Features out) {
        if (out == null) return FSDKE_BAD_ARGUMENT;
        out.face = new TFacePosition();
        return DetectFace(img, out.face);
    }

    /**
     * "Expression" only. In the face square, a pixel stands out when its grey is over 48 from the
     * face's median. EyesOpen: the share of such pixels in the eye band (above the centre, 0.8w
     * wide) over 0.12; Smile: the width they span in the mouth band (below the centre, 0.6w wide), as
     * a share of the face width, from 0 at 0.15 to 1 at 0.45.
     */
    public static int DetectFacialAttributeUsingFeatures(HImage img, FSDK_Features features, String attributeName, String[] attributeValues, long maxSizeInBytes) {
        if (!ok(img) || features == null || features.face == null || attributeValues == null || !"Expression".equals(attributeName)) return FSDKE_BAD_ARGUMENT;
        TFacePosition f = features.face;
        int[] hist = new int[256];
        int n = 0;
        for (int y = f.yc - f.w / 2; y < f.yc + f.w / 2; y++)
            for (int x = f.xc - f.w / 2; x < f.xc + f.w / 2; x++)
                if (x >= 0 && y >= 0 && x < img.w && y < img.h) { hist[grey(img.px[y * img.w + x])]++; n++; }
        if (n == 0) return FSDKE_FACE_NOT_FOUND;
        int median = quantile(hist, n, 0.5), eyes = 0, eyeArea = 0, left = Integer.MAX_VALUE, right = -1;
        for (int y = f.yc - f.w * 3 / 10; y < f.yc + f.w * 9 / 20; y++)
            for (int x = f.xc - f.w * 2 / 5; x < f.xc + f.w * 2 / 5; x++) {
                boolean eyeBand = y < f.yc - f.w / 20;
                if (!eyeBand && (y < f.yc + f.w * 3 / 20 || Math.abs(x - f.xc) > f.w * 3 / 10)) continue;
                boolean in = x >= 0 && y >= 0 && x < img.w && y < img.h;
                boolean stands = in && Math.abs(grey(img.px[y * img.w + x]) - median) > 48;
                if (eyeBand) { eyeArea++; if (stands) eyes++; }
                else if (stands) { left = Math.min(left, x); right = Math.max(right, x); }
            }
        float eyesOpen = Math.min(1f, eyes / (eyeArea * 0.12f));
        float smile = right < left ? 0 : Math.max(0f, Math.min(1f, ((right - left + 1f) / f.w - 0.15f) / 0.3f));
        String values = String.format(Locale.US, "Smile=%.3f;EyesOpen=%.3f", smile, eyesOpen);
        if (values.length() >= maxSizeInBytes) return FSDKE_FAILED;
        attributeValues[0] = values;
        return FSDKE_OK;
    }

    /** Reads valueName's number from "Name=value;Name=value". */
    public static int GetValueConfidence(String attributeValues, String valueName, float[] confidence) {
        if (attributeValues == null || valueName == null || confidence == null) return FSDKE_BAD_ARGUMENT;
        for (String pair : attributeValues.split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(valueName)) {
                try {
                    confidence[0] = Float.parseFloat(kv[1].trim());
                    return FSDKE_OK;
                } catch (NumberFormatException e) {
                    return FSDKE_FAILED;
                }
            }
        }
        return FSDKE_FAILED;
    }
}
