import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites and the bitmap font. Data format, all values little-endian:
 * <pre>
 * u8 flags (0x02 = build the image cache at stage load)
 * u8 P palettes; u16 C colours each; P*C u32 ARGB
 * u16 M modules; M * {u8 x, u8 y, u8 w, u8 h} (rect in the sheet); then M * (w*h) u8 palette indices, row-major
 * u16 F frames;  F * {u8 n; n * {u8 module, s16 dx, s16 dy, u8 flags}}   flags: 1 mirror, 2 flip Y
 * u16 A anims;   A * {u8 n; n * {u8 frame, u8 duration (ticks, 0 = hold), s16 dx, s16 dy, u8 flags}}
 * u16 K glyphs;  K * u16 char code (glyph k = module k, advance = width + 1)
 * variant palette (loadPalette): u16 C; C * u32 ARGB
 * </pre>
 * One sheet image per palette, images[p][0], with the modules at (moduleX, moduleY). Nothing
 * that draws or queries throws for bad indices, null strings or missing data.
 */
public final class Sprite {
    /** Current page and page count of the text last given to paginate. */
    static int page;
    /**
     * Starts at 1, so a caller that never paginates still sees one page.
     */
    static int pageCount = 1;
    /** Work buffer for building sheets; GW releases it after stage load. */
    static int[] sharedBuffer;
    /** Released by GW together with sharedBuffer; not needed by this implementation. */
    static int[] sharedPalette;
    /** Lines per page from the last paginate (0 = one page). */
    private static int pageLines;

    int flags;
    int paletteCount;
    int[][] palettes;
    int currentPalette;
    Image[][] images;
    /** Raw pixels (palette indices) while the sprite is being built; null after prepare(). */
    byte[] frameData;
    int moduleCount;
    short[] moduleX = new short[0];
    short[] moduleY = new short[0];
    short[] moduleW = new short[0];
    short[] moduleH = new short[0];

    /** Raw pixels, kept after prepare() so variant and fallback sheets can still be built. */
    private byte[] pixels;
    private int[] moduleOffset;
    /** Per frame: {module, dx, dy, flags} per part. */
    private int[][] frames = new int[0][];
    /** Per animation: {frame, duration, dx, dy, flags} per frame. */
    private int[][] anims = new int[0][];
    private char[] glyphs = new char[0];
    private int lineHeight;
    /**
     * Extra pixels between lines, on top of lineHeight, the tallest glyph.
     */
    private int lineSpacing = 2;
    /**
     * Two variant slots, 0 and 1. A null slot makes setVariant fall back to the base look.
     */
    private int[][] variantPalettes = new int[2][];
    private Image[] variantImages = new Image[2];
    private int variant = -1;
    /**
     * Scratch rect shared by frameBox, drawFrame and getFrameBounds. Each call overwrites it, so
     * read it only right after the call that filled it.
     */
    private int[] box = new int[4];
    private byte[] in;
    private int pos;

    Sprite() {
    }

    Sprite(int id) {
    }

    void load(byte[] data, int offset) {
        loadSprite(data, offset, 0);
    }

    /** Parses the format above. The palette offset is 0 on every call and is ignored. */
    void loadSprite(byte[] data, int offset, int paletteOffset) {
        if (data == null) {
            return;
        }
        in = data;
        pos = offset;
        try {
            // Reads f, p and c into locals. The fields are assigned only once a whole section has
            // been read, so truncated data leaves the earlier sections and the empty defaults of
            // the later ones.
            int f = read(1);
            int p = read(1);
            int c = read(2);
            int[][] pal = new int[p][c];
            for (int i = 0; i < p; i++) {
                for (int k = 0; k < c; k++) {
                    pal[i][k] = read(4);
                }
            }
            flags = f;
            palettes = pal;
            paletteCount = p;

            int m = read(2);
            short[] mx = new short[m];
            short[] my = new short[m];
            short[] mw = new short[m];
            short[] mh = new short[m];
            int[] offsets = new int[m];
            int size = 0;
            for (int i = 0; i < m; i++) {
                mx[i] = (short) read(1);
                my[i] = (short) read(1);
                mw[i] = (short) read(1);
                mh[i] = (short) read(1);
                offsets[i] = size;
                // Offsets are running sums of w*h. Modules of 8x16 and 4x4 get offsets 0 and 128,
                // and size ends at 144.
                size += mw[i] * mh[i];
            }
            // The remaining bytes are checked before raw is allocated. A short file throws into
            // the catch instead of allocating and copying past the end.
            if (pos + size > in.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            byte[] raw = new byte[size];
            System.arraycopy(in, pos, raw, 0, size);
            pos += size;
            moduleX = mx;
            moduleY = my;
            moduleW = mw;
            moduleH = mh;
            moduleOffset = offsets;
            moduleCount = m;
            pixels = frameData = raw;

            frames = readParts(4);
            anims = readParts(5);

            char[] chars = new char[read(2)];
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) read(2);
                // lineHeight is the tallest glyph module. A glyph index with no module behind it
                // is skipped.
                if (k < moduleCount && moduleH[k] > lineHeight) {
                    lineHeight = moduleH[k];
                }
            }
            glyphs = chars;
        } catch (RuntimeException e) {
            // truncated data: keep the sections read so far
        }
        in = null;
    }

    /** Reads u16 count, then per entry u8 n and n parts of u8, s16, s16, u8 [, u8 duration]. */
    private int[][] readParts(int fields) {
        int[][] list = new int[read(2)][];
        for (int i = 0; i < list.length; i++) {
            // Parts are stored flat with a stride of fields. The count is a u8, so there are at
            // most 255 parts per entry.
            int[] parts = new int[read(1) * fields];
            for (int j = 0; j < parts.length; j += fields) {
                parts[j] = read(1);
                int k = j + 1;
                if (fields == 5) {
                    parts[k++] = read(1);
                }
                // The cast sign-extends s16 values, so 0xFFFE becomes -2.
                parts[k++] = (short) read(2);
                parts[k++] = (short) read(2);
                parts[k] = read(1);
            }
            list[i] = parts;
        }
        return list;
    }

    private int read(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // Little-endian: bytes 0x34 0x12 give 0x1234. With n = 4 the top byte lands in the
            // sign bit, which is fine for ARGB.
            v |= (in[pos++] & 0xff) << (8 * i);
        }
        return v;
    }

    /** Stores variant palette slot 0 or 1 (for setVariant); null data is ignored. */
    void loadPalette(int slot, byte[] data) {
        if (data == null || slot < 0 || slot > 1) {
            return;
        }
        in = data;
        pos = 0;
        try {
            int[] pal = new int[read(2)];
            for (int k = 0; k < pal.length; k++) {
                pal[k] = read(4);
            }
            variantPalettes[slot] = pal;
            // Drops the cached variant sheet so sheet() rebuilds it from the new palette.
            variantImages[slot] = null;
        } catch (RuntimeException e) {
            // truncated: keep the previous slot
        }
        in = null;
    }

    /** Selects variant palette 0 or 1 for drawing; -1 (or a slot never loaded) is the base look. */
    void setVariant(int v) {
        variant = v;
    }

    void setPalette(int p) {
        currentPalette = p;
    }

    /** Builds the sheet for palette p from palettes[p] as it is now. The ranges are always 0, -1, -1. */
    void initFrame(int p, int first, int last, int extra) {
        if (p < 0 || p >= paletteCount) {
            return;
        }
        if (images == null) {
            images = new Image[paletteCount][2];
        }
        // Always rebuilds, replacing any cached sheet, so later palette edits show up.
        images[p][0] = build(palettes[p]);
    }

    /** Ends the build: frameData = null. Module geometry stays. */
    void prepare() {
        frameData = null;
    }

    /** Pixels of module m: w*h palette indices, row-major. */
    byte[] getModuleData(int m) {
        // An unknown module, or pixels never loaded, gives an empty array rather than an
        // exception.
        if (m < 0 || m >= moduleCount || pixels == null) {
            return new byte[0];
        }
        byte[] out = new byte[moduleW[m] * moduleH[m]];
        System.arraycopy(pixels, moduleOffset[m], out, 0, out.length);
        return out;
    }

    private Image build(int[] pal) {
        int w = 0;
        int h = 0;
        for (int m = 0; m < moduleCount; m++) {
            // The sheet is the union of all module rects. A module at x=120 with w=16 makes it 136
            // wide.
            w = Math.max(w, moduleX[m] + moduleW[m]);
            h = Math.max(h, moduleY[m] + moduleH[m]);
        }
        if (w == 0 || h == 0 || pixels == null || pal == null) {
            return null;
        }
        // The buffer only grows and is reused across builds. It may hold an older sheet's pixels,
        // hence the clear below.
        if (sharedBuffer == null || sharedBuffer.length < w * h) {
            sharedBuffer = new int[w * h];
        }
        int[] argb = sharedBuffer;
        // Zero is transparent with processAlpha true, so gaps between modules stay see-through.
        for (int i = 0; i < w * h; i++) {
            argb[i] = 0;
        }
        for (int m = 0; m < moduleCount; m++) {
            int src = moduleOffset[m];
            for (int y = 0; y < moduleH[m]; y++) {
                int dst = (moduleY[m] + y) * w + moduleX[m];
                for (int x = 0; x < moduleW[m]; x++) {
                    int k = pixels[src++] & 0xff;
                    // A pixel index beyond this palette's colours becomes transparent instead of
                    // throwing.
                    argb[dst++] = k < pal.length ? pal[k] : 0;
                }
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** The sheet to draw with: the selected variant, else the current palette (palette 0 if out of range). */
    private Image sheet() {
        // A loaded variant wins over currentPalette.
        if (variant == 0 || variant == 1) {
            int[] pal = variantPalettes[variant];
            if (pal != null) {
                if (variantImages[variant] == null) {
                    variantImages[variant] = build(pal);
                }
                return variantImages[variant];
            }
        }
        if (paletteCount == 0) {
            return null;
        }
        // An out-of-range currentPalette falls back to palette 0 rather than drawing nothing.
        int p = currentPalette < 0 || currentPalette >= paletteCount ? 0 : currentPalette;
        if (images == null) {
            images = new Image[paletteCount][2];
        }
        if (images[p][0] == null) {
            images[p][0] = build(palettes[p]);
        }
        return images[p][0];
    }

    /* FRAMES AND ANIMATIONS */

    /** Parts of animation a, or null if a is missing or empty. */
    private int[] anim(int a) {
        // An animation with zero frames is treated like a missing one.
        return a >= 0 && a < anims.length && anims[a].length > 0 ? anims[a] : null;
    }

    /** Frames in animation a; a missing animation counts as one frame. */
    int getFrameCount(int a) {
        int[] parts = anim(a);
        // Each animation frame takes 5 ints: frame, duration, dx, dy, flags.
        return parts == null ? 1 : parts.length / 5;
    }

    /** Ticks of frame f of animation a (0 = hold); 0 for a frame out of range, 1 for a missing animation. */
    int getFrameDuration(int a, int f) {
        int[] parts = anim(a);
        if (parts == null) {
            // A missing animation acts as a single frame lasting 1 tick.
            return f == 0 ? 1 : 0;
        }
        return f >= 0 && f < parts.length / 5 ? parts[f * 5 + 1] : 0;
    }

    /**
     * Sets box to the pixel rect {left, top, right, bottom} of frame, drawn with its origin at
     * (x, y) and transform bits fl; false if the frame is missing or has no valid module.
     */
    private boolean frameBox(int frame, int x, int y, int fl) {
        if (frame < 0 || frame >= frames.length) {
            return false;
        }
        int[] parts = frames[frame];
        boolean any = false;
        for (int j = 0; j < parts.length; j += 4) {
            int m = parts[j];
            // The module index comes from a u8, so it is never negative. Only the upper bound
            // needs a check.
            if (m >= moduleCount) {
                continue;
            }
            // Mirroring reflects the part about the origin. With dx=3 and w=10 at x=0, left is -13
            // and right is -3.
            int l = (fl & 1) != 0 ? x - parts[j + 1] - moduleW[m] : x + parts[j + 1];
            int t = (fl & 2) != 0 ? y - parts[j + 2] - moduleH[m] : y + parts[j + 2];
            // The first valid part sets the box; later parts only widen it.
            if (!any || l < box[0]) {
                box[0] = l;
            }
            if (!any || t < box[1]) {
                box[1] = t;
            }
            if (!any || l + moduleW[m] > box[2]) {
                box[2] = l + moduleW[m];
            }
            if (!any || t + moduleH[m] > box[3]) {
                box[3] = t + moduleH[m];
            }
            any = true;
        }
        return any;
    }

    private void drawParts(Graphics g, Image img, int frame, int x, int y, int fl) {
        if (img == null || frame < 0 || frame >= frames.length) {
            return;
        }
        int[] parts = frames[frame];
        for (int j = 0; j < parts.length; j += 4) {
            int m = parts[j];
            if (m < moduleCount) {
                int px = (fl & 1) != 0 ? x - parts[j + 1] - moduleW[m] : x + parts[j + 1];
                int py = (fl & 2) != 0 ? y - parts[j + 2] - moduleH[m] : y + parts[j + 2];
                // Part flags XOR frame flags, so a mirrored part inside a mirrored frame draws
                // unmirrored.
                drawModule(g, img, m, px, py, parts[j + 3] ^ fl);
            }
        }
    }

    /** Module m with its top-left at (x, y); flag bits 1 mirror, 2 flip Y, higher bits ignored. */
    private void drawModule(Graphics g, Image img, int m, int x, int y, int fl) {
        if (img == null || m < 0 || m >= moduleCount || moduleW[m] == 0 || moduleH[m] == 0) {
            return;
        }
        // MIDP transforms: mirror -> TRANS_MIRROR (2), flip Y -> TRANS_MIRROR_ROT180 (1), both -> TRANS_ROT180 (3)
        int transform = (fl & 3) == 1 ? 2 : (fl & 3) == 2 ? 1 : fl & 3;
        g.drawRegion(img, moduleX[m], moduleY[m], moduleW[m], moduleH[m], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame. anchor 0: (x, y) is the frame origin; otherwise the frame's bounding box is
     * aligned to (x, y) by the MIDP anchor bits (no horizontal or vertical bit = LEFT or TOP).
     */
    void drawFrame(Graphics g, int frame, int x, int y, int fl, int zero, int anchor) {
        // The box is taken at origin (0, 0), so its edges are offsets from the origin. With RIGHT
        // and a right edge of -3, x grows by 3.
        if (anchor != 0 && frameBox(frame, 0, 0, fl)) {
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= box[2];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                // Centre of the box: left -13 and right -3 give -8, so x moves by +8.
                x -= box[0] + (box[2] - box[0]) / 2;
            } else {
                x -= box[0];
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= box[3];
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= box[1] + (box[3] - box[1]) / 2;
            } else {
                y -= box[1];
            }
        }
        drawParts(g, sheet(), frame, x, y, fl);
    }

    /**
     * Draws frame aframe of animation anim with its origin at (x, y) plus the animation frame's
     * offset. fl is the actor's flag word: bit 0 mirrors, bit 1 flips, the rest is ignored. hx, hy
     * are always 0.
     */
    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int fl, int hx, int hy) {
        int[] parts = anim(anim);
        if (parts != null && aframe >= 0 && aframe < parts.length / 5) {
            int j = aframe * 5;
            // The animation frame's offset is negated on the mirrored axes, just like the parts'
            // offsets.
            x += (fl & 1) != 0 ? -parts[j + 2] : parts[j + 2];
            y += (fl & 2) != 0 ? -parts[j + 3] : parts[j + 3];
            // Only bits 0 and 1 survive, so the actor's other flag bits never reach drawModule.
            drawParts(g, sheet(), parts[j], x, y, (fl ^ parts[j + 4]) & 3);
        }
    }

    void drawAnim(Graphics g, int anim, int aframe, int x, int y, int fl, int hx, int hy) {
        drawFrame(g, anim, aframe, x, y, fl, hx, hy);
    }

    void drawAnimation(Graphics g, int anim, int x, int y, int fl) {
        drawFrame(g, anim, 0, x, y, fl, 0, 0);
    }

    void drawModule(Graphics g, int module, int x, int y, int fl, int hx, int hy) {
        drawModule(g, sheet(), module, x, y, fl);
    }

    /** Writes {left, top, right, bottom} in 1/256 px of frame aframe of anim at (x, y); bit 0 of fl mirrors. */
    void getFrameBounds(int[] rc, int anim, int aframe, int x, int y, int fl, int hx, int hy) {
        int[] parts = anim(anim);
        // A missing animation or frame, or one without valid modules, yields an empty box at (x,
        // y).
        box[0] = box[2] = x;
        box[1] = box[3] = y;
        if (parts != null && aframe >= 0 && aframe < parts.length / 5) {
            int j = aframe * 5;
            int ox = x + ((fl & 1) != 0 ? -parts[j + 2] : parts[j + 2]);
            int oy = y + ((fl & 2) != 0 ? -parts[j + 3] : parts[j + 3]);
            frameBox(parts[j], ox, oy, (fl ^ parts[j + 4]) & 3);
        }
        for (int i = 0; i < 4; i++) {
            // 1/256 px fixed point: 10 px becomes 2560.
            rc[i] = box[i] << 8;
        }
    }

    void getAnimationBounds(int[] rc, int anim, int x, int y) {
        getFrameBounds(rc, anim, 0, x, y, 0, 0, 0);
    }

    void getModuleBounds(int[] rc, int module, int x, int y, int fl, int hx, int hy) {
        boolean ok = module >= 0 && module < moduleCount;
        rc[0] = x << 8;
        rc[1] = y << 8;
        // An unknown module gives a zero-size box at (x, y).
        rc[2] = (ok ? x + moduleW[module] : x) << 8;
        rc[3] = (ok ? y + moduleH[module] : y) << 8;
    }

    /* TEXT */

    void setLineSpacing(int px) {
        lineSpacing = px;
    }

    /** Glyph index of c, trying the upper-case form of a lower-case char; -1 if unmapped. */
    private int glyph(char c) {
        for (int pass = 0; pass < 2; pass++) {
            // Glyph k must also be a module index, so a char with no module is never matched.
            for (int k = 0; k < glyphs.length && k < moduleCount; k++) {
                if (glyphs[k] == c) {
                    return k;
                }
            }
            char upper = Character.toUpperCase(c);
            // The upper-case pass runs only when it gives a different char.
            if (upper == c) {
                break;
            }
            c = upper;
        }
        return -1;
    }

    /** Advance of c in px; unmapped chars advance like a space (4 px if the font has no space). */
    private int advance(char c) {
        int k = glyph(c);
        if (k < 0) {
            k = glyph(' ');
        }
        // Advance is width + 1 as the gap. A 5 px glyph advances 6.
        return k < 0 ? 4 : moduleW[k] + 1;
    }

    /** Width of s[from, to) in px, without the gap after the last char. */
    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(s.charAt(i));
        }
        // Drops the trailing gap. Two 5 px glyphs measure 12 - 1 = 11.
        return w > 0 ? w - 1 : 0;
    }

    /**
     * Draws count lines of s starting at line first. The glyphs sit on the baseline of the line
     * (no vertical bit or TOP: y is the first baseline; BOTTOM / VCENTER move the block up by its
     * full / half height). Each line is aligned on its own (RIGHT, else HCENTER, else left).
     */
    private void drawText(Graphics g, String s, int first, int count, int x, int y, int anchor) {
        if (s == null || count <= 0) {
            return;
        }
        Image img = sheet();
        int pitch = lineHeight + lineSpacing;
        // Block height has no spacing after the last line. With 3 lines, lineHeight 8 and spacing
        // 2 it is 3*10 - 2 = 28.
        int block = count * pitch - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= block;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= block / 2;
        }
        int start = 0;
        // Lines before first are still scanned, only to find where line first starts.
        for (int line = 0; line < first + count; line++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            if (line >= first) {
                int lx = x;
                if ((anchor & Graphics.RIGHT) != 0) {
                    lx -= width(s, start, end);
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    lx -= width(s, start, end) / 2;
                }
                for (int i = start; i < end; i++) {
                    char c = s.charAt(i);
                    int k = glyph(c);
                    if (k >= 0) {
                        // Each glyph's bottom sits on the baseline, so shorter glyphs line up at
                        // the bottom.
                        drawModule(g, img, k, lx, y - moduleH[k], 0);
                    }
                    // Unmapped chars draw nothing but still advance like a space.
                    lx += advance(c);
                }
                y += pitch;
            }
            // Stops at the last line of s even if count asks for more.
            if (end >= s.length()) {
                return;
            }
            start = end + 1;
        }
    }

    /** Number of '\n'-separated lines in s (0 for null). */
    private static int lines(String s) {
        if (s == null) {
            return 0;
        }
        int n = 1;
        // Counts '\n' plus one. "a\nb\n" has 3 lines, the last one empty.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        return n;
    }

    /** Draws s in the current palette; '\n' breaks lines. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, 0, lines(s), x, y, anchor);
    }

    void drawLines(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, 0, lines(s), x, y, anchor);
    }

    /** Draws the lines of page p (lines per page from the last paginate), laid out like drawLines. */
    void drawPage(Graphics g, String s, int p, int x, int y, int anchor) {
        int total = lines(s);
        // pageLines 0 means a single page holding every line.
        int per = pageLines > 0 ? pageLines : total;
        int first = p * per;
        if (p >= 0 && first < total) {
            drawText(g, s, first, Math.min(per, total - first), x, y, anchor);
        }
    }

    /** Counts the lines of s, sets pageCount for linesPerPage, remembers it and resets page to 0. */
    static void paginate(String s, int linesPerPage) {
        pageLines = linesPerPage;
        int n = lines(s);
        // Rounds up: 10 lines at 4 per page gives 3 pages.
        pageCount = linesPerPage > 0 && n > linesPerPage ? (n + linesPerPage - 1) / linesPerPage : 1;
        page = 0;
    }

    /**
     * Greedy word wrap at spaces to at most maxWidth px. Existing '\n' stay, runs of spaces
     * collapse, a word wider than maxWidth stays alone on its line. Wrapping the result again
     * returns it unchanged.
     */
    String wrap(String s, int maxWidth) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        int n = s.length();
        int i = 0;
        while (true) {
            int nl = s.indexOf('\n', i);
            if (nl < 0) {
                nl = n;
            }
            String line = null;
            int j = i;
            while (j < nl) {
                // Leading spaces and runs of spaces are skipped; words get one space when joined.
                if (s.charAt(j) == ' ') {
                    j++;
                    continue;
                }
                int e = j;
                while (e < nl && s.charAt(e) != ' ') {
                    e++;
                }
                String word = s.substring(j, e);
                if (line == null) {
                    line = word;
                } else {
                    String longer = new StringBuffer(line).append(' ').append(word).toString();
                    // The whole candidate line is measured. The first word of a line is never
                    // checked, so an overly wide word still gets its own line.
                    if (width(longer, 0, longer.length()) <= maxWidth) {
                        line = longer;
                    } else {
                        out.append(line).append('\n');
                        line = word;
                    }
                }
                j = e;
            }
            if (line != null) {
                out.append(line);
            }
            if (nl >= n) {
                return out.toString();
            }
            // Each original '\n' is copied through, so empty lines stay empty.
            out.append('\n');
            i = nl + 1;
        }
    }
}
