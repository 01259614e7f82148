/*
 * Drives one running game through GameHarness: key presses, teleports and reflective reads and
 * writes of fields on GameWorld, Actor and single actors. Each step is then checked against the
 * screen number, a field or a HUD pixel. Positions come back in 1/256 pixel units, so >> 8 gives
 * the pixels that teleport and look take, and >> 11 gives the 8-pixel tile column. Most waits are
 * polling loops with a fixed pass count and sleep; they end quietly on timeout and leave the
 * verdict to the assert that follows.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * A new game played through: the level's actors, their updates and the HUD, cover, dash and vault,
 * a checkpoint, a death and retry, the end of stage 0, stage 1 and the end of the game. The tests
 * run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Created once in start and held by every test, so each test begins with the player, screen
     * and stage the previous test left behind.
     */
    static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        h.toMainMenu();
        h.newGame();
    }

    @Test
    public void a1_levelRecordsCreateEveryKindOfActor() throws Exception {
        assertEquals(0, h.get("GameWorld", "stage"));
        assertEquals(1, h.get(h.player(), "typeId"));
        int[] types = {100, 2, 25, 44, 22, 45, 36, 42, 38, 26, 12, 13, 109};
        for (int i = 0; i < types.length; i++) {
            assertNotNull("typeId " + types[i], h.actor(types[i], -1));
        }
        assertEquals("the player starts with full health", 900, h.get(h.player(), "health"));
    }

    /** The first guard with a patrol route. */
    private static Object patroller() throws Exception {
        // Scans every actor slot and skips empty ones. It returns the first type-100 actor whose
        // config entry 3 is not -1, or null when none matches.
        Object[] all = (Object[]) h.value("Actor", "actorsById");
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && h.get(all[i], "typeId") == 100 && h.config(all[i])[3] != -1) {
                return all[i];
            }
        }
        return null;
    }

    @Test
    public void a2_guardWaitsItsRouteStepsWaitAtEachEnd() throws Exception {
        Object guard = patroller();
        int[] p = h.position(guard);
        // Looking at the guard brings it into view, which a2_guardWalksItsRouteOnlyWhileInView
        // shows the route needs before the guard moves.
        h.look(p[0] >> 8, p[1] >> 8);
        // x is the guard's last seen x and since is the frameTick when x last changed; longest is
        // the most frames the guard has been seen standing still.
        int x = p[0], since = h.get("GameWorld", "frameTick"), longest = 0;
        // p is read on each pass without a new position call, so the loop counts on that array
        // following the guard. It stops once a 12-frame stand has been seen, or after 40 s.
        for (long end = System.currentTimeMillis() + 40000; longest < 12 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            int tick = h.get("GameWorld", "frameTick");
            if (p[0] != x) {
                x = p[0];
                since = tick;
            }
            longest = Math.max(longest, tick - since);
        }
        // The threshold is 12 rather than the 16 in the message, so frames that pass between 20 ms
        // samples still leave the assert true.
        assertTrue("stood " + longest + " frames at a route end, the step waits 16", longest >= 12);
        int[] me = h.position(h.player());
        // As the last step after look moved the view away, the player is teleported to the pixel
        // it already stands on.
        h.teleport(me[0] >> 8, me[1] >> 8);
    }

    @Test
    public void a2_guardWalksItsRouteOnlyWhileInView() throws Exception {
        Object guard = patroller();
        // x and y are copied into plain ints so that later changes in the live position array can
        // be compared against them.
        int x = h.position(guard)[0], y = h.position(guard)[1];
        h.look(x >> 8, y >> 8);
        int[] p = h.position(guard);
        // Waits in 20 ms steps, for up to 20 s, until p, which follows the guard, differs from the
        // start on either axis.
        for (long end = System.currentTimeMillis() + 20000; p[0] == x && p[1] == y && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue("the patrolling guard moved", p[0] != x || p[1] != y);
        // A look far to the east takes the guard out of view. The 300 ms pause lets a step already
        // under way end before x and y are sampled.
        h.look(10000, 0);
        Thread.sleep(300);
        x = p[0];
        y = p[1];
        // Over two more seconds out of view, a fresh position must equal the sample exactly.
        Thread.sleep(2000);
        p = h.position(guard);
        assertTrue("out of view it waits", p[0] == x && p[1] == y);
        int[] me = h.position(h.player());
        h.teleport(me[0] >> 8, me[1] >> 8);
    }

    @Test
    public void a3_healthBarFollowsThePlayersHealth() throws Exception {
        h.closeBoxes();
        h.assertRunning();
        // At 900 health the bar is red out to x 77 on row 121.
        assertEquals(0xff0000, h.pixel(77, 121));
        h.set(h.player(), "health", new Integer(450));
        Thread.sleep(200);
        // At 450 the red ends between x 58 and 60, with white beyond it. The 200 ms sleep gives
        // the HUD a frame to redraw first.
        assertEquals(0xff0000, h.pixel(58, 121));
        assertEquals(0xffffff, h.pixel(60, 121));
        // Puts health back for the later tests; this line is reached only if both asserts passed.
        h.set(h.player(), "health", new Integer(900));
    }

    @Test
    public void a4_pauseMenuOpensAndResumes() throws Exception {
        h.closeBoxes();
        // LSK leads to screen 9 and RSK back to screen 3. These are the codes later tests wait for
        // around the pause menu and play.
        h.press(GameHarness.LSK);
        h.until(9, 2);
        h.press(GameHarness.RSK);
        h.until(3, 2);
    }

    @Test
    public void a4_theClosedDoorBlocksThePlayerWhilePushed() throws Exception {
        h.closeBoxes();
        int[] door = h.position(h.actor(42, -1));
        // Places the player 24 pixels south of the door, where holding UP for 1.5 s walks it into
        // the door.
        h.teleport(door[0] >> 8, (door[1] >> 8) + 24);
        h.hold(GameHarness.UP, 1500);
        // Both values are in 1/256 px, and the player's y has to stay greater than the door's,
        // which means still south of it.
        assertTrue("the player stays south of the door", h.position(h.player())[1] > door[1]);
    }

    @Test
    public void a4b_minimiseAndRestoreBringUpThePauseMenuAndResumeGoesOn() throws Exception {
        h.closeBoxes();
        // the calls MicroEmulator's window makes on minimise and restore
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        // pauseApp sets paused at once, so the flag is checked before any wait.
        assertEquals("hidden", 1, h.get("GameWorld", "paused"));
        Thread.sleep(1000); // minimised for a second
        host.startApp();
        // startApp brings up screen 9 rather than play. FIRE resumes from there, where
        // a4_pauseMenuOpensAndResumes used RSK.
        h.until(9, 5);
        h.press(GameHarness.FIRE);
        h.until(3, 5);
    }

    @Test
    public void a5_fireAtTheDoorStartsTheStageScript() throws Exception {
        h.closeBoxes();
        int[] door = h.position(h.actor(42, -1));
        // Places the player 14 px south of the door, nearer than a4's 24. The 300 ms sleep lets
        // the game see the new spot before FIRE.
        h.teleport(door[0] >> 8, (door[1] >> 8) + 14);
        Thread.sleep(300);
        h.press(GameHarness.FIRE);
        // Read straight after the press with no wait, so press must have delivered the key by the
        // time it returns.
        assertEquals(1, h.get("GameWorld", "scriptActive"));
        // Bit 8 of the static interactionFlags is clear once the door has been used.
        assertEquals("the door is used up", 0, h.get("Actor", "interactionFlags") & 8);
        // Polls at 100 ms for up to 10 s while scriptActive stays above 0.
        for (int i = 0; i < 100 && h.get("GameWorld", "scriptActive") > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the script ran to its end", 0, h.get("GameWorld", "scriptActive"));
        assertEquals("the camera goes back to the player", 3, h.get("GameWorld", "cameraMode"));
    }

    /** Waits (up to 10 s) until the player stands in cover (state 135) against a wall on this side. */
    private static void untilInCover(int side) throws Exception {
        // Polls up to 100 times at 100 ms and returns without failing on timeout, so the caller's
        // asserts catch a player who never reached cover.
        for (int i = 0; i < 100 && (h.get(h.player(), "state") != 135 || h.get("Actor", "coverSide") != side); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void a6_dashFromTheEndOfACoverStripLandsInTheNextCoverSpot() throws Exception {
        h.closeBoxes();
        h.teleport(140, 124); // east end of the hall's cover strip, row 15 columns 15-17
        untilInCover(4);
        // One RIGHT press from cover at the strip's east end starts the dash.
        h.press(GameHarness.RIGHT);
        int[] p = h.position(h.player());
        // p follows the player between polls. Column 20 covers x 160 to 167 px, which is 1/256 px
        // >> 11.
        for (int i = 0; i < 100 && (p[0] >> 11 != 20 || h.get(h.player(), "state") != 135); i++) {
            Thread.sleep(100);
        }
        assertEquals("landed on the cover tile at column 20", 20, p[0] >> 11);
        assertEquals("in cover there", 135, h.get(h.player(), "state"));
    }

    @Test
    public void a7_vaultOverATwoTileCrateLandsBeyondIt() throws Exception {
        h.closeBoxes();
        h.teleport(27, 84); // cover west of the crate at columns 4-5, rows 9-10
        untilInCover(2);
        // Holding RIGHT against the crate for 2 s starts the vault. The loop that follows waits,
        // up to 10 s, while state is 141.
        h.hold(GameHarness.RIGHT, 2000);
        for (int i = 0; i < 100 && h.get(h.player(), "state") == 141; i++) {
            Thread.sleep(100);
        }
        int x = h.position(h.player())[0] >> 8;
        // x 48 px is the start of column 6, just past the crate's columns 4-5 at x 32 to 47.
        assertTrue("landed past the crate, at x " + x, x >= 48);
    }

    @Test
    public void a8_crateTakesTheShotsAtAPlayerInCover() throws Exception {
        h.closeBoxes();
        h.teleport(27, 84);
        untilInCover(2);
        // The actor in slot 2 of actorsById is used as the shooter.
        Object guard = ((Object[]) h.value("Actor", "actorsById"))[2];
        // (60, 84) is column 7 on row 10, the player's row, on the far side of the crate.
        h.place(guard, 60, 84);
        h.set(guard, "direction", new Integer(6)); // faces the player across the crate
        Object impact = null;
        // Polls every 50 ms for up to 10 s. When several type-30 effects are listed, the last one
        // found is kept.
        for (int i = 0; i < 200 && impact == null; i++) {
            Thread.sleep(50);
            Object[] effects = (Object[]) h.value("Actor", "effectList");
            for (int k = 0; effects != null && k < effects.length; k++) {
                if (effects[k] != null && h.get(effects[k], "typeId") == 30) {
                    impact = effects[k];
                }
            }
        }
        assertNotNull("the guard sees the player over the crate and shoots", impact);
        int x = h.position(impact)[0] >> 8;
        // 32 to 47 px is exactly the crate's columns 4-5.
        assertTrue("the shot hits the crate, at x " + x, x >= 32 && x < 48);
    }

    @Test
    public void a9_grenadeIsAimedWithStarAndThrownWithFire() throws Exception {
        h.closeBoxes();
        int[] p = h.position(h.actor(22, -1));
        h.teleport(p[0] >> 8, p[1] >> 8);
        // Waits up to 5 s for transition to fall to 0 after the teleport before pressing keys.
        for (int i = 0; i < 100 && h.get("GameWorld", "transition") > 0; i++) {
            Thread.sleep(50);
        }
        // 42 is the MIDP key code of the * key.
        h.press(42);
        assertEquals("* aims", 1, h.get("Actor", "aimMode"));
        // Cloned so the saved copy keeps the cursor's spot at the moment of the throw.
        int[] cursor = (int[]) h.position(h.value("Actor", "cursor")).clone();
        h.press(GameHarness.FIRE);
        Object blast = null;
        // Checks up to 250 times, 20 ms apart, for a type-24 effect.
        for (int i = 0; i < 250 && blast == null; i++) {
            Object[] effects = (Object[]) h.value("Actor", "effectList");
            for (int k = 0; k < effects.length; k++) {
                if (effects[k] != null && h.get(effects[k], "typeId") == 24) {
                    blast = effects[k];
                }
            }
            Thread.sleep(20);
        }
        assertNotNull("the grenade went off", blast);
        // The blast sits exactly on the cursor's saved position, compared in 1/256 px.
        assertArrayEquals("where the cursor was", cursor, h.position(blast));
    }

    @Test
    public void a9b_grenadierWithNoTargetThrowsAhead() throws Exception {
        h.closeBoxes();
        Object guard = ((Object[]) h.value("Actor", "actorsById"))[2];
        // The field holds a reference to the guard's own array, so writes to attributes change the
        // guard directly.
        int[] attributes = (int[]) h.field("Actor", "attributes").get(guard);
        int kept = attributes[5];
        // 524288 and 1048576 are bits 19 and 20.
        attributes[5] |= 524288 | 1048576; // behaviour digits 3 and 4: throws grenades, holds when it loses sight
        h.set(guard, "direction", new Integer(2));
        // shoot takes one parameter of the actor's own class and is reached by reflection.
        Method shoot = guard.getClass().getDeclaredMethod("shoot", new Class[] {guard.getClass()});
        shoot.setAccessible(true);
        int[] p = (int[]) h.position(guard).clone();
        // A null target is the no-target case. The call runs at once, so the grenade is already in
        // effectList when the list is read below.
        shoot.invoke(guard, new Object[] {null});
        // Restored before any assert, so a failed check leaves the guard's attributes as they
        // were.
        attributes[5] = kept;
        Object grenade = null;
        Object[] effects = (Object[]) h.value("Actor", "effectList");
        for (int k = 0; k < effects.length; k++) {
            if (effects[k] != null && h.get(effects[k], "typeId") == 23) {
                grenade = effects[k];
            }
        }
        assertNotNull("a grenade is thrown", grenade);
        // Entries 3 and 4 are compared with the guard's position, so they hold the aim point in
        // the same 1/256 px units.
        int[] aim = (int[]) h.field("Actor", "tweenData").get(grenade);
        assertTrue("east of the guard, on its row", aim[3] > p[0] && aim[4] == p[1]);
    }

    @Test
    public void a9c_followerWithNoOwnerEndsOnItsUpdate() throws Exception {
        // a type-37 follower from level data has no owner
        Class i = int.class;
        // The six-int constructor is not reachable directly and is opened with setAccessible.
        java.lang.reflect.Constructor make = h.type("Actor").getDeclaredConstructor(new Class[] {i, i, i, i, i, i});
        make.setAccessible(true);
        Object follower = make.newInstance(new Object[] {new Integer(6), new Integer(0), new Integer(0),
                new Integer(0), new Integer(0), new Integer(37)});
        // A single update call has to end the follower, leaving alive at 0.
        follower.getClass().getMethod("update", new Class[0]).invoke(follower, new Object[0]);
        assertEquals(0, h.get(follower, "alive"));
    }

    @Test
    public void b_checkpointShowsTheRewardScreenThenSaves() throws Exception {
        h.closeBoxes();
        Object trigger = h.actor(12, 14);
        int[] p = h.position(trigger), c = h.config(trigger);
        // Half of config entries 7 and 8 is added to the trigger's pixel position. For c[7] of 16
        // at x 100, the player goes to x 108.
        h.teleport((p[0] >> 8) + c[7] / 2, (p[1] >> 8) + c[8] / 2);
        // Screen 6 has to appear first. objectivesDone and score are read while it is up, before
        // play (3) returns.
        h.until(6, 10);
        assertEquals(1, h.get("GameWorld", "objectivesDone"));
        // One objective so far, worth 50.
        assertEquals(50, h.get("GameWorld", "score"));
        h.until(3, 10);
        // saveSlots is null until a checkpoint has been kept.
        assertNotNull("checkpoint kept", h.value("GameWorld", "saveSlots"));
    }

    @Test
    public void b_switchPansToItsTargetThenTheCameraComesBack() throws Exception {
        h.closeBoxes();
        Object lever = h.actor(26, -1);
        int[] p = h.position(lever);
        // Places the player 8 px south of the lever.
        h.teleport(p[0] >> 8, (p[1] >> 8) + 8);
        // Waits up to 3 s while the sum of messageActive and objectivePopup stays 0, then closes
        // what opened.
        for (int i = 0; i < 30 && h.get("GameWorld", "messageActive") + h.get("GameWorld", "objectivePopup") == 0; i++) {
            Thread.sleep(100);
        }
        h.closeBoxes();
        // FIRE ends the lever at once; alive is read with no wait.
        h.press(GameHarness.FIRE);
        assertEquals("switched off", 0, h.get(lever, "alive"));
        // cameraMode stays 2 while the camera pans. The loop waits up to 5 s for it to change.
        for (int i = 0; i < 250 && h.get("GameWorld", "cameraMode") == 2; i++) {
            Thread.sleep(20);
        }
        assertTrue("the camera goes back to the player", h.get("GameWorld", "cameraMode") != 2);
    }

    @Test
    public void c_deathShowsGameOverAndRetryResumes() throws Exception {
        h.closeBoxes();
        // damage is not public and is opened by reflection.
        Method damage = h.player().getClass().getDeclaredMethod("damage", new Class[] {int.class});
        damage.setAccessible(true);
        // 99999 is far beyond the 900 full health checked in a1.
        damage.invoke(h.player(), new Object[] {new Integer(99999)});
        // Screen 4 must come up within the limit of 15.
        h.until(4, 15);
        for (int i = 0; i < 100 && h.get("GameWorld", "transition") > 0; i++) {
            Thread.sleep(50);
        }
        // FIRE on screen 4 goes back to play (3) with health above 0.
        h.press(GameHarness.FIRE);
        h.until(3, 10);
        assertTrue(h.get(h.player(), "health") > 0);
    }

    /** The event zone that gives the final objective (72: reach the exit pad). */
    private static Object finalObjective() throws Exception {
        // Every slot is scanned and the last match is kept, not the first; null is returned if
        // nothing matches.
        Object zone = null;
        Object[] all = (Object[]) h.value("Actor", "actorsById");
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && h.get(all[i], "typeId") == 13 && h.config(all[i])[0] == 14
                    && h.config(all[i])[14] == 72) {
                zone = all[i];
            }
        }
        return zone;
    }

    @Test
    public void d_endZoneCompletesStageZeroAndLoadsStageOne() throws Exception {
        h.closeBoxes();
        Object end = h.actor(13, 10);
        // The end zone stays at alive 0 until the final objective has been reached.
        assertEquals("the end zone waits for the final objective", 0, h.get(end, "alive"));
        int[] p = h.position(finalObjective());
        h.teleport(p[0] >> 8, p[1] >> 8);
        // Polls every 100 ms, for up to 10 s, for the end zone to come alive.
        for (int i = 0; i < 100 && h.get(end, "alive") == 0; i++) {
            Thread.sleep(100);
        }
        h.closeBoxes();
        p = h.position(end);
        h.teleport(p[0] >> 8, p[1] >> 8);
        // Screens 5, 2 and 3 have to follow in turn, with limits of 10, 15 and 30. Landing on 3
        // means play again, now in stage 1.
        h.until(5, 10);
        h.until(2, 15);
        h.until(3, 30);
        assertEquals(1, h.get("GameWorld", "stage"));
    }

    @Test
    public void e_finalObjectiveEndsTheGame() throws Exception {
        // Starts where d_endZoneCompletesStageZeroAndLoadsStageOne stopped: screen 24 comes up
        // before play does.
        h.until(24, 10);
        h.until(3, 10);
        h.closeBoxes();
        int[] p = h.position(finalObjective());
        h.teleport(p[0] >> 8, p[1] >> 8);
        // Closes boxes every 200 ms while the screen is still 3, for at most 30 passes.
        for (int i = 0; i < 30 && h.screen() == 3; i++) {
            h.closeBoxes();
            Thread.sleep(200);
        }
        // Screens 5, 20, 21 and 14 then follow, and each FIRE steps from one screen to the next.
        h.until(5, 10);
        h.until(20, 15);
        h.press(GameHarness.FIRE);
        h.until(21, 2);
        h.press(GameHarness.FIRE);
        h.until(14, 2);
    }
}
