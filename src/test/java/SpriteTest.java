/*
 * Builds small sprite and font images byte by byte with B, loads them into Sprite, and checks
 * bounds, timing, drawing, palettes, text layout and paging. Results are read back as pixels from
 * 40x40 canvases. A headless MicroEmulator device, set up once, lets MIDP images and graphics run
 * outside a phone. Drawn output is measured by ink, so every expected box is in inclusive pixel
 * coordinates. Sprite.page, pageCount and sharedBuffer are static, and tests set and read them
 * directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {
    /**
     * These constants are plain RGB, to match px, which drops the alpha byte.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, YELLOW = 0xFFFF00;

    /** Little-endian byte writer. */
    static class B {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        B u(int size, int... vs) {
            // Each value is written as size bytes, low byte first. write keeps only the low 8
            // bits, so -3 written in two bytes becomes FD FF.
            for (int v : vs) for (int i = 0; i < size; i++) o.write(v >> 8 * i);
            return this;
        }
        byte[] get() { return o.toByteArray(); }
    }

    /** Headless MicroEmulator device: enough for createRGBImage, mutable images and drawRegion. */
    @BeforeClass
    public static void device() {
        // A one-slot holder: the handler has to exist before the display, whose constructor takes
        // the context proxy, so the display is put in afterwards.
        final Object[] display = new Object[1];
        final Object fonts = new J2SEFontManager();
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                // Both proxies share this handler. A method whose name ends in DeviceDisplay gets
                // the display, one ending in FontManager gets the fonts, and any other gets null.
                return m.getName().endsWith("DeviceDisplay") ? display[0] : m.getName().endsWith("FontManager") ? fonts : null;
            }
        };
        ClassLoader cl = SpriteTest.class.getClassLoader();
        J2SEDeviceDisplay d = new J2SEDeviceDisplay((EmulatorContext) Proxy.newProxyInstance(cl, new Class[] {EmulatorContext.class}, h));
        d.setIsColor(true);
        d.setNumColors(1 << 24);
        d.setNumAlphaLevels(256);
        d.setBackgroundColor(new Color(0xFFFFFF)); // white on black: no colour filter on images
        d.setForegroundColor(new Color(0));
        display[0] = d;
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(cl, new Class[] {Device.class}, h));
    }

    /** Modules 0 (2x3, top row colours 1 2, rest 1), 1 (1x1, colour 2), 2 (at x 200); frame 0 = m0 at (1,-3) + bad
     *  module 9; frame 1 = m0 + m1 at (4,2); anim 0 = {frame 0, 2 ticks}, {frame 1, hold, offset (1,2)}. */
    static byte[] spriteData() {
        return new B().u(1, 2, 2).u(2, 3).u(4, 0, 0xFF000000 | RED, 0xFF000000 | GREEN, 0, 0xFF000000 | BLUE, 0xFF000000 | WHITE)
                .u(2, 3).u(1, 0, 0, 2, 3, 2, 0, 1, 1, 200, 0, 1, 1).u(1, 1, 2, 1, 1, 1, 1, 2, 1)
                .u(2, 2).u(1, 2, 0).u(2, 1, -3).u(1, 0, 9).u(2, 0, 0).u(1, 0).u(1, 2, 0).u(2, 0, 0).u(1, 0, 1).u(2, 4, 2).u(1, 0)
                .u(2, 1).u(1, 2, 0, 2).u(2, 0, 0).u(1, 0, 1, 0).u(2, 1, 2).u(1, 0)
                .u(2, 0).get();
    }

    /** Font: glyphs 'A' 3x6, 'B' 1x6, ' ' 2x6 (advances 4, 2, 3); palette 0 white, palette 1 red. */
    static Sprite font() {
        B b = new B().u(1, 2, 2).u(2, 2).u(4, 0, 0xFFFFFFFF, 0, 0xFFFF0000).u(2, 3).u(1, 0, 0, 3, 6, 3, 0, 1, 6, 4, 0, 2, 6);
        for (int i = 0; i < 36; i++) b.u(1, i < 24 ? 1 : 0);
        Sprite f = new Sprite(0);
        f.load(b.u(2, 0, 0, 3, 'A', 'B', ' ').get(), 0);
        return f;
    }

    static Sprite sprite() {
        Sprite s = new Sprite(1);
        s.load(spriteData(), 0);
        return s;
    }

    static Image canvas() {
        // A new mutable MIDP image starts white, so the canvas is filled with the default colour,
        // black, before anything is drawn.
        Image img = Image.createImage(40, 40);
        img.getGraphics().fillRect(0, 0, 40, 40); // black
        return img;
    }

    static int px(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare with the RGB constants.
        return p[0] & 0xFFFFFF;
    }

    /** {minX, minY, maxX, maxY} of the non-black pixels, or null. */
    static int[] ink(Image img) {
        int[] r = null;
        // Scans all 1600 pixels and grows the box over every non-black one.
        for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) {
            if (px(img, x, y) != 0) {
                if (r == null) r = new int[] {x, y, x, y};
                r[0] = Math.min(r[0], x); r[1] = Math.min(r[1], y); r[2] = Math.max(r[2], x); r[3] = Math.max(r[3], y);
            }
        }
        return r;
    }

    @Test
    public void loadReadsFormatAndPrepareKeepsGeometry() {
        Sprite s = sprite();
        assertEquals(2, s.flags);
        assertEquals(2, s.paletteCount);
        assertEquals(0xFF0000FF, s.palettes[1][1]);
        assertEquals(3, s.moduleCount);
        assertEquals(200, s.moduleX[2]);
        assertArrayEquals(new byte[] {2}, s.getModuleData(1));
        assertArrayEquals(new byte[] {1, 2, 1, 1, 1, 1}, s.getModuleData(0));
        assertNotNull(s.frameData);
        // prepare frees frameData, but moduleX has to survive it.
        s.prepare();
        assertNull(s.frameData);
        assertEquals(200, s.moduleX[2]);
    }

    static int[] bounds(Sprite s, int anim, int frame, int flags) {
        int[] rc = new int[4];
        s.getFrameBounds(rc, anim, frame, 0, 0, flags, 0, 0);
        for (int i = 0; i < 4; i++) assertEquals(0, rc[i] & 0xFF); // whole pixels in 8.8
        // >> 8 turns 8.8 into pixels, and the max edges are exclusive: frame 0's 2x3 module at
        // (1,-3) spans x 1 to 3 and y -3 to 0.
        return new int[] {rc[0] >> 8, rc[1] >> 8, rc[2] >> 8, rc[3] >> 8};
    }

    @Test
    public void frameBoundsAreFixedPointWithAnimOffsetAndMirror() {
        Sprite s = sprite();
        assertArrayEquals(new int[] {1, -3, 3, 0}, bounds(s, 0, 0, 0));
        // Flag 1 mirrors x around the origin, turning 1..3 into -3..-1.
        assertArrayEquals(new int[] {-3, -3, -1, 0}, bounds(s, 0, 0, 1));
        assertArrayEquals(new int[] {1, 2, 6, 5}, bounds(s, 0, 1, 4 | 8 | 0x800000)); // bits above 1 ignored
        // Frame 1 is m0 (0..2 by 0..3) joined with m1 (4..5 by 2..3), giving 0..5 by 0..3. The
        // anim offset (1,2) shifts that, and the mirror turns x into -6..-1.
        assertArrayEquals(new int[] {-6, 2, -1, 5}, bounds(s, 0, 1, 1 | 4));
        // An anim that doesn't exist leaves all four values at 0.
        assertArrayEquals(new int[4], bounds(s, 99, 0, 0));
    }

    @Test
    public void animationTimingIsLenientForMissingData() {
        Sprite s = sprite();
        assertEquals(2, s.getFrameCount(0));
        assertEquals(2, s.getFrameDuration(0, 0));
        assertEquals(0, s.getFrameDuration(0, 1)); // hold
        assertEquals(0, s.getFrameDuration(0, 2));
        assertEquals(0, s.getFrameDuration(0, -1));
        // Anims that don't exist report one frame lasting one tick.
        for (int a : new int[] {1, 82, -1}) {
            assertEquals(1, s.getFrameCount(a));
            assertEquals(1, s.getFrameDuration(a, 0));
        }
    }

    int[] drawn(Sprite s, int frame, int anchor) {
        Image img = canvas();
        // Draws with the frame's origin or box at (10,10), depending on the anchor.
        s.drawFrame(img.getGraphics(), frame, 10, 10, 0, 0, anchor);
        return ink(img);
    }

    @Test
    public void drawFrameAnchorAlignsBoundingBox() {
        Sprite s = sprite();
        // Anchor 0 puts the origin at (10,10). Bounds 1..3 by -3..0 give ink 11..12 by 7..9, and
        // the bad module 9 draws nothing.
        assertArrayEquals(new int[] {11, 7, 12, 9}, drawn(s, 0, 0));
        // 20 (TOP|LEFT) puts the box corner at (10,10). 24 (TOP|RIGHT) puts the exclusive right
        // edge at 10, and 17 (TOP|HCENTER) starts at 10 - 2/2 = 9. 6 (VCENTER|LEFT) starts at 10 -
        // 3/2 = 9, and 40 (BOTTOM|RIGHT) puts both far edges at 10.
        assertArrayEquals(new int[] {10, 10, 11, 12}, drawn(s, 0, 20));
        assertArrayEquals(new int[] {8, 10, 9, 12}, drawn(s, 0, 24));
        assertArrayEquals(new int[] {9, 10, 10, 12}, drawn(s, 0, 17));
        assertArrayEquals(new int[] {10, 9, 11, 11}, drawn(s, 0, 6));
        assertArrayEquals(new int[] {8, 7, 9, 9}, drawn(s, 0, 40));
        assertArrayEquals(new int[] {10, 10, 14, 12}, drawn(s, 1, 20));
    }

    @Test
    public void animFrameIsDrawnMirroredAroundOrigin() {
        Sprite s = sprite();
        Image img = canvas();
        s.drawFrame(img.getGraphics(), 0, 1, 10, 10, 1, 0, 0); // origin (9, 12), mirrored
        // Mirrored bounds of x -6..-1 and y 2..5, moved by (10,10), give ink 4..8 by 12..14.
        assertArrayEquals(new int[] {4, 12, 8, 14}, ink(img));
        assertEquals(GREEN, px(img, 7, 12)); // module pixels mirrored too
        assertEquals(RED, px(img, 8, 12));
        assertEquals(GREEN, px(img, 4, 14));
        // x 9 is the exclusive edge and stays black.
        assertEquals(0, px(img, 9, 12));
    }

    @Test
    public void coloursComeFromPalettesAtBuildTimeAndVariantsReplaceThem() {
        Sprite s = sprite();
        s.palettes[0][1] = 0xFF000000 | WHITE; // like replaceColor, before the build
        // initFrame builds each palette's image from palettes as they are at that moment, so
        // palette 0 is built with the white set just above.
        for (int p = 0; p < s.paletteCount; p++) s.initFrame(p, 0, -1, -1);
        s.prepare();
        Sprite.sharedBuffer = null;
        s.loadPalette(0, new B().u(2, 2).u(4, 0, 0xFF000000 | YELLOW).get());
        // Case by case: palette 0 gives the built white and palette 1 gives blue. Palette 9 falls
        // back to palette 0's white, variant 0 gives the yellow just loaded, and variant 1, never
        // loaded, gives the base.
        int[] expect = {WHITE, BLUE, WHITE, YELLOW, WHITE};
        int[] palette = {0, 1, 9, 0, 0};
        int[] variant = {-1, -1, -1, 0, 1}; // slot 1 never loaded: base look
        for (int i = 0; i < expect.length; i++) {
            Image img = canvas();
            s.setPalette(palette[i]);
            s.setVariant(variant[i]);
            s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 20);
            assertEquals("case " + i, expect[i], px(img, 0, 0));
        }
        // Palette and variant keep their last settings, 0 and 1, so loading slot 1 now turns the
        // same draw green.
        s.loadPalette(1, new B().u(2, 2).u(4, 0, 0xFF000000 | GREEN).get());
        Image v1 = canvas();
        s.drawFrame(v1.getGraphics(), 0, 0, 0, 0, 0, 20);
        assertEquals(GREEN, px(v1, 0, 0));
        sprite().drawFrame(v1.getGraphics(), 0, 0, 0, 0, 0, 20); // never built: draws on demand
        // Its top-left pixel is red as loaded, not the white set on the edited sprite.
        assertEquals(RED, px(v1, 0, 0));
    }

    int[] text(Sprite f, String s, int anchor) {
        Image img = canvas();
        f.drawString(img.getGraphics(), s, 20, 20, anchor);
        return ink(img);
    }

    @Test
    public void drawStringSitsOnBaselineAndAlignsPerAnchor() {
        Sprite f = font();
        // Anchors 0 and 20 (TOP|LEFT) both rest the 6 px glyph on y 20, filling 14..19. 36
        // (BOTTOM|LEFT) lifts it by 6 to 8..13, 6 (VCENTER|LEFT) lifts it by 3 to 11..16, and 24
        // (TOP|RIGHT) ends it at x 19.
        assertArrayEquals(new int[] {20, 14, 22, 19}, text(f, "A", 0));
        assertArrayEquals(new int[] {20, 14, 22, 19}, text(f, "A", 20));
        assertArrayEquals(new int[] {20, 8, 22, 13}, text(f, "A", 36));
        assertArrayEquals(new int[] {20, 11, 22, 16}, text(f, "A", 6));
        assertArrayEquals(new int[] {17, 14, 19, 19}, text(f, "A", 24));
        // Width adds advances but uses the last glyph's own width: 4 + 1 = 5. HCENTER therefore
        // starts at 20 - 5/2 = 18, and 5 (HCENTER|LEFT) gives the same.
        assertArrayEquals(new int[] {18, 14, 22, 19}, text(f, "AB", 17));
        assertArrayEquals(new int[] {18, 14, 22, 19}, text(f, "AB", 5));
        f.setLineSpacing(0); // pitch 6: each line centred, the block moved up by its height
        // The first line fills 14..19, and the lone A on the second line fills 20..25, centred at
        // x 19..21.
        assertArrayEquals(new int[] {18, 14, 22, 25}, text(f, "AB\nA", 17));
        assertArrayEquals(new int[] {18, 2, 22, 13}, text(f, "AB\nA", 33));
    }

    @Test
    public void glyphsFallBackToUpperCaseAndUnknownCharsAdvanceLikeSpace() {
        Sprite f = font();
        f.setPalette(1);
        // Lowercase draws the same as uppercase.
        assertArrayEquals(text(f, "AB", 0), text(f, "ab", 0));
        // '~' has no glyph and moves the pen like a space.
        assertArrayEquals(text(f, "A B", 0), text(f, "A~B", 0));
        Image img = canvas();
        f.drawString(img.getGraphics(), "A", 20, 20, 0);
        assertEquals(RED, px(img, 20, 19)); // palette 1
    }

    @Test
    public void wrapFitsWidthKeepsNewlinesAndIsIdempotent() {
        Sprite f = font(); // "AA" = 7 px, "AA AA" = 18 px
        // "AA AA" fits 18 exactly, so at 17 every word gets its own line.
        assertEquals("AA AA\nAA", f.wrap("AA AA AA", 18));
        assertEquals("AA\nAA\nAA", f.wrap("AA AA AA", 17));
        assertEquals("AA\nAA AA\n\nB", f.wrap("AA\nAA AA\n\nB", 18));
        // A word wider than the limit stays whole on its own line.
        assertEquals("AAAAAAA\nAA", f.wrap("AAAAAAA AA", 10));
        String[] in = {"AA AA AA", "AA  AA\nB AA AA", "AAAAAAA AA B"};
        for (int i = 0; i < in.length; i++) {
            String once = f.wrap(in[i], 12);
            // Wrapping the output again changes nothing.
            assertEquals(once, f.wrap(once, 12));
        }
        // null input gives null.
        assertNull(f.wrap(null, 10));
    }

    @Test
    public void paginateCountsPagesResetsPageAndDrawPageShowsOnePage() {
        // page is set away from 0 first, so the assert below shows that paginate resets it.
        Sprite.page = 3;
        // Five lines at two per page round up to 3 pages.
        Sprite.paginate("1\n2\n3\n4\n5", 2);
        assertEquals(3, Sprite.pageCount);
        assertEquals(0, Sprite.page);
        Sprite.paginate("1", 7);
        assertEquals(1, Sprite.pageCount);
        Sprite f = font();
        f.setLineSpacing(2);
        // With spacing 2 the pitch is 8, so page 0's two A lines fill 14..19 and 22..27. Page 1
        // holds only B, 1 px wide, and pages 2 and -1 draw nothing.
        Sprite.paginate("A\nA\nB", 2);
        int[][] expect = {{20, 14, 22, 27}, {20, 14, 20, 19}, null, null};
        int[] pages = {0, 1, 2, -1};
        for (int i = 0; i < pages.length; i++) {
            Image img = canvas();
            f.drawPage(img.getGraphics(), "A\nA\nB", pages[i], 20, 20, 0);
            assertArrayEquals("page " + pages[i], expect[i], ink(img));
        }
    }

    @Test
    public void badIndicesNullsAndMissingDataNeverThrow() {
        // A bare sprite, one loaded from 30 truncated bytes, the full sprite and the font each go
        // through every call below with out-of-range or null input.
        Sprite[] all = {new Sprite(), new Sprite(3), sprite(), font()};
        all[0].loadSprite(null, 0, 0);
        all[1].load(java.util.Arrays.copyOf(spriteData(), 30), 0); // truncated
        Graphics g = canvas().getGraphics();
        int[] rc = new int[4];
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            s.loadPalette(0, null);
            s.loadPalette(5, new byte[] {1, 0, 0, 0, 0, 0});
            s.loadPalette(1, new byte[] {9, 0, 1});
            s.setVariant(1);
            s.setPalette(-4);
            s.initFrame(7, 0, -1, -1);
            // Drawing then runs with no built images at all.
            s.images = null;
            s.drawFrame(g, 99, 1, 1, 0, 0, 17);
            s.drawFrame(g, 0, 7, 1, 1, 1, 0, 0);
            s.drawAnim(g, 200, 0, 1, 1, 1, 0, 0);
            s.drawAnimation(g, -3, 1, 1, 0);
            s.drawModule(g, 99, 1, 1, 3, 0, 0);
            s.getModuleBounds(rc, -5, 0, 0, 0, 0, 0);
            // A bad module index leaves rc at zeros.
            assertArrayEquals(new int[4], rc);
            s.getAnimationBounds(rc, 500, 0, 0);
            s.getModuleData(-1);
            s.drawString(g, null, 0, 0, 17);
            s.drawString(g, "\u20ac#\n", 0, 0, 40);
            s.drawPage(g, null, 0, 0, 0, 3);
            s.drawPage(g, "A", 9, 0, 0, 17);
            s.prepare();
        }
        Sprite.paginate(null, 2);
        // null text still counts as one page.
        assertEquals(1, Sprite.pageCount);
    }
}
