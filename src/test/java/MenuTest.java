/*
 * Checks main-menu entries through one emulator session that all tests share: start reaches the
 * main menu, screen 12, once. Every test except the exit test ends back on screen 12, so the next
 * test can move the cursor from there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** Main-menu entries that stay in the shell; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = GameHarness.start();
        h.toMainMenu();
    }

    /**
     * Row 4 opens screen 14 by FIRE or LSK and sets activationSeen to 1; RSK and FIRE both lead
     * back to the menu.
     */
    @Test
    public void featureGatePageReturnsToMenuOnBackOrSelect() throws Exception {
        h.menu(4);
        h.press(GameHarness.FIRE);
        h.until(14, 2);
        assertEquals("entry visited", 1, h.get("GameWorld", "activationSeen"));
        h.press(GameHarness.RSK);
        h.until(12, 2);
        h.menu(4);
        h.press(GameHarness.LSK);
        h.until(14, 2);
        h.press(GameHarness.FIRE);
        h.until(12, 2);
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        h.menu(5);
        h.press(GameHarness.FIRE);
        h.until(17, 2);
        h.press(GameHarness.RSK);
        h.until(12, 2);
        h.menu(6);
        h.press(GameHarness.FIRE);
        h.until(16, 2);
        h.press(GameHarness.RSK);
        h.until(12, 2);
    }

    @Test
    public void soundEntryTogglesSound() throws Exception {
        int before = h.get("GameWorld", "soundOn");
        h.menu(3);
        h.press(GameHarness.FIRE);
        assertEquals(1 - before, h.get("GameWorld", "soundOn"));
        h.press(GameHarness.FIRE);
        assertEquals(before, h.get("GameWorld", "soundOn"));
    }

    /**
     * The z makes this test sort last under NAME_ASCENDING, because LSK on the confirm screen 19
     * ends the MIDlet; RSK first shows that the prompt can be cancelled.
     */
    @Test
    public void zExitAsksThenEndsTheMidlet() throws Exception {
        h.menu(7);
        h.press(GameHarness.FIRE);
        h.until(19, 2);
        h.press(GameHarness.RSK);
        h.until(12, 2);
        h.menu(7);
        h.press(GameHarness.FIRE);
        h.until(19, 2);
        h.press(GameHarness.LSK);
        // Polls for up to 2 s, 100 times 20 ms, for the host to drop the MIDlet.
        for (int i = 0; i < 100 && "GloftWWGU".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()); i++) {
            Thread.sleep(20);
        }
        assertFalse("the host took the MIDlet down",
                "GloftWWGU".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }
}
