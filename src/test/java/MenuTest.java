/*
 * Checks the main menu and the screens it opens, with the MIDlet started once and each test
 * beginning on the menu. Tests move the cursor with the arrow keys, open screens with FIRE, leave
 * them with the right soft key or a last FIRE, and check menuIndex and the state byte.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 5: the main menu, options, instructions and help. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(false);
    }

    @Before
    public void toMenu() {
        Phone.toMenu();
    }

    @Test
    public void mainMenuOpensEachOfItsFiveEntries() {
        byte[] opens = { Phone.SINGLE, Phone.OPTIONS, Phone.INSTRUCTIONS, Phone.HELP, Phone.EXIT_QUESTION };
        for (int entry = 0; entry < 5; entry++) {
            // Pressing DOWN entry times only reaches entry if the cursor is back on 0 each time
            // the menu is shown again.
            for (int i = 0; i < entry; i++)
                Phone.press(Phone.DOWN);
            Phone.expect("menuIndex", entry);
            Phone.press(Phone.FIRE);
            Phone.assertState(opens[entry]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.assertState(Phone.MENU);
        }
        Phone.press(Phone.UP);
        Phone.expect("menuIndex", 4); // up from the first entry wraps to exit
    }

    @Test
    public void optionsSwitchMusicOnAndOffThenBack() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.assertState(Phone.OPTIONS);
        Phone.switchMusicOnAndOff();
        Phone.press(Phone.DOWN);
        Phone.expect("menuIndex", 2); // the mode option is skipped
        Phone.press(Phone.FIRE);
        Phone.assertState(Phone.MENU);
    }

    @Test
    public void instructionsPageForwardAndBackThenLeave() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.assertState(Phone.INSTRUCTIONS);
        pageThrough(5);
    }

    @Test
    public void helpPagesForwardAndBackThenLeave() {
        // Two UPs from entry 0 wrap to 4, then reach 3, the help entry.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.assertState(Phone.HELP);
        pageThrough(6);
    }

    /**
     * The two RIGHT presses reach page 2 only if there are at least three pages. With 4 pages, the
     * loop's three FIRE presses reach the last page and the next FIRE returns to the menu.
     */
    private void pageThrough(int list) {
        int pages = ((Object[]) Phone.get("Texts:encodedMenuEntries." + list)).length - 1;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.expect("menuIndex", 2);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.expect("menuIndex", 0); // the first page stays first
        for (int page = 1; page < pages; page++)
            Phone.press(Phone.FIRE);
        Phone.expect("menuIndex", pages - 1);
        Phone.press(Phone.FIRE);
        Phone.assertState(Phone.MENU);
    }
}
