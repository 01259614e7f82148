import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the actors' movement rests on, called in the running game. */
public class RulesTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
    }

    /**
     * Returns the time at which other, moving by motion, first meets box, in 16.16. Gives -1 when
     * they do not meet within this motion.
     */
    private static int sweep(int[] box, int[] other, int[] motion) throws Exception {
        Class b = int[].class;
        return ((Integer) h.call("GameWorld", "sweepTest", new Class[] {b, b, b}, new Object[] {box, other, motion}))
                .intValue();
    }

    @Test
    public void sweepTestGivesTheEntryTimeAsTheFractionActorsScaleBy() throws Exception {
        // box x 0..10, other x 20..30 moving -40: contact a quarter of the way, in 16.16 as Actor
        // scales its step by it (deltaX * time >> 16)
        int[] box = {0, 0, 10, 10};
        assertEquals(16384, sweep(box, new int[] {20, 0, 30, 10}, new int[] {-40, 0}));
        // A move of 5 closes only half of the 10 px gap.
        assertEquals("too far to meet", -1, sweep(box, new int[] {20, 0, 30, 10}, new int[] {-5, 0}));
        assertEquals("passes beside", -1, sweep(box, new int[] {20, 20, 30, 30}, new int[] {-40, 0}));
        assertEquals("already overlapping", 0, sweep(box, new int[] {5, 5, 15, 15}, new int[] {1, 0}));
        assertEquals("touching and pushing in: blocked at once", 0, sweep(box, new int[] {10, 0, 20, 10}, new int[] {-3, 0}));
        assertEquals("touching and moving away", -1, sweep(box, new int[] {10, 0, 20, 10}, new int[] {3, 0}));
    }

    @Test
    public void distanceHoldsForPointsFarApartInFixedPoint() throws Exception {
        // The exact length is about 7241, so this estimate is about 1% long.
        Class i = int.class;
        // 20 px on both axes, 1/256 px units: 5120 + 5120 * 110 / 256, as target range checks take it
        assertEquals(7320, ((Integer) h.call("Actor", "distance", new Class[] {i, i, i, i},
                new Object[] {new Integer(0), new Integer(0), new Integer(5120), new Integer(5120)})).intValue());
    }
}
