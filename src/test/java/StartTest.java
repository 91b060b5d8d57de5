import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the loading bar, the sound question, then the main menu. */
public class StartTest {
    @Test
    public void loadingBarThenSoundQuestionThenMainMenu() throws Exception {
        Phone.start();
        // the loading bar loaded the font, the menu art and the settings
        assertNotNull(Phone.get("images.5"));
        assertNotNull(Phone.get("images.1"));
        assertNotNull(Phone.get("musicOn"));
        Phone.expect("menuIndex", 1); // the question starts on no
        Phone.press(Phone.UP);
        Phone.expect("menuIndex", 0);
        Phone.press(Phone.FIRE);
        // Pressing yes leads to the main menu; the music flag is checked only once that state is
        // reached.
        Phone.waitState(Phone.MENU);
        Phone.expect("musicOn.0", 1); // yes switches the music on
    }
}
