import static org.junit.Assert.*;

import org.junit.Test;

/** Startup: logo, sound question, title and main menu, through the MIDlet the host starts. */
public class StartupTest {
    @Test
    public void startsThroughLogoSoundQuestionAndTitleToMainMenu() throws Exception {
        GameHarness h = GameHarness.start();
        // Screen 0 comes first. toMainMenu answers the sound question with no, so soundOn is 0.
        assertEquals(0, h.screen());
        h.toMainMenu();
        assertEquals("sound answered no", 0, h.get("GameWorld", "soundOn"));
        assertEquals("no save: the cursor starts on the new-game row", 1, h.get("GameWorld", "menuCursor"));
        assertTrue("the menu backdrop is drawn", h.pixel(64, 100) != 0);
    }
}
