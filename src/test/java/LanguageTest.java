import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// Each of the five language files, chosen from the language list of the first start.
public class LanguageTest {
    /**
     * The list is in the order shown on the first start, so a language's index here is also its
     * row in that list.
     */
    static final String[] NAMES = {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"};
    static final String[] NEW_GAME = {"NEW GAME", "NUEVA PARTIDA", "NOUVELLE PARTIE", "NEUES SPIEL", "NUOVA PARTITA"};
    // the texts read from a language file, by class and field
    static final String[][] TEXTS = {
        {"GameScreen", "rows", "rivalIntros", "rivalNames", "hintNames", "playerRows", "modeLabels", "menuLabels",
            "nitroHint", "prizesLabel", "priceLabel", "cashLabel", "loadingText", "downloadingText", "uploadingText",
            "paidLabel", "prefixText", "rankText", "ghostTail", "canBuyText", "needCashText", "finishFirstText",
            "betterLuckText", "finalWinText", "outOfRaceText", "recordLabel"},
        {"RoadRenderer", "countdownLabels", "placeLabels"},
        {"RaceCar", "timeLabel"}};

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("game.jad");
    }

    @Test
    public void eachLanguageShowsTheMainMenuInItsOwnRenderableText() throws Exception {
        for (int language = 0; language < NAMES.length; language++) {
            if (language > 0) {
                // back on the language list, as the first start shows it
                GameScreen.setScreen((byte) 8);
                // Without this the list would keep the previous language's labels, not the five
                // names.
                GameScreen.labels = NAMES;
            }
            // Counts on the cursor starting on the first row: Deutsch, at index 3, takes three
            // DOWN presses.
            for (int i = 0; i < language; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(0, GameScreen.screen);
            assertEquals(NEW_GAME[language], GameScreen.labels[0]);
            // rows[7] holds the twelve track names that the winner's message check goes through
            // below.
            assertEquals(12, GameScreen.rows[7].length);
            for (String[] owner : TEXTS) {
                for (int i = 1; i < owner.length; i++) {
                    // The first entry of each TEXTS row is a class name and the rest are its
                    // fields. Reading them with get(null) needs every one to be static.
                    Field field = Class.forName(owner[0]).getDeclaredField(owner[i]);
                    field.setAccessible(true);
                    // A field may hold a String or nested arrays of them, so assertRenderable
                    // recurses.
                    assertRenderable(NAMES[language] + " " + owner[i], field.get(null));
                }
            }
            // a help page fits between the portrait and the soft keys
            for (String page : GameScreen.rows[4]) {
                assertTrue(page, GameScreen.wrapText(175, page, GameScreen.smallFont).size() <= 12);
            }
            // a winner's message fits beside the girl in the results box
            for (String track : GameScreen.rows[7]) {
                String message = GameScreen.needCashText + " " + track;
                assertTrue(message, GameScreen.wrapText(176 - GameScreen.girlImage.getWidth() - 2, message,
                        GameScreen.smallFont).size() <= 8);
            }
            // the one-line questions end on the screen, even after the widest name
            String exit = GameScreen.rows[14][0];
            assertTrue(exit, GameScreen.textX[14] + GameScreen.textWidth(exit) <= 176);
            // The prefix puts three W before the question, as a three-letter name would appear
            // there.
            String overwrite = "WWW " + GameScreen.rows[9][0];
            assertTrue(overwrite, GameScreen.textX[9] + GameScreen.textWidth(overwrite) <= 176);
            // an option row ends a space before its ON/OFF value, in the options and the pause menu
            for (int screen : new int[] {1, 13}) {
                // The ON/OFF value takes labelWidthMax at the right edge. valueX is measured from
                // textX, so it is compared against textX plus the row's width.
                int valueX = 176 - GameScreen.textX[screen] - GameScreen.labelWidthMax;
                for (int i = 0; i < GameScreen.rows[screen].length; i++) {
                    String option = GameScreen.rows[screen][i];
                    assertTrue(option, GameScreen.screenItemKinds[screen][i] != 1
                            || GameScreen.textX[screen] + GameScreen.textWidth(option + " ") <= valueX);
                }
            }
            // the winner's time line, centred beside the girl, starts on the screen
            String time = RaceCar.timeLabel + RoadRenderer.formatTime(550);
            // A line centred on x = 44 stays on the screen only if it is at most 88 pixels wide.
            // 550 is only a sample time to format.
            assertTrue(time, 44 - (GameScreen.textWidth(time) >> 1) >= 0);
        }
    }

    // Only the characters of the font sheet are drawn; "<" is the line break of wrapText.
    static void assertRenderable(String where, Object text) throws Exception {
        // Null fields pass, since nothing is drawn for them.
        if (text instanceof Object[]) {
            for (Object part : (Object[]) text) {
                assertRenderable(where, part);
            }
        } else if (text != null) {
            // The drawable characters are a private string of GameScreen, so they are read by
            // reflection.
            Field glyphs = GameScreen.class.getDeclaredField("glyphs");
            glyphs.setAccessible(true);
            for (char c : ((String) text).toCharArray()) {
                assertTrue(where + ": " + text, c == '<' || ((String) glyphs.get(null)).indexOf(c) >= 0);
            }
        }
    }
}
