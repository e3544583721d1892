import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator (headless) and plays it through the emulator's keypad.
public class CarnivalTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, STAR = 42, POUND = 35, ZERO = 48;

    Carnival game;
    DisplayAccess keypad;
    Screen screen;

    @Test
    public void startsOnTheLoadingScreenAndReachesTheMainMenu() throws Exception {
        start();
        assertEquals(0, Carnival.state);
        waitFor(() -> Carnival.state == 1001);
        waitFor(() -> Carnival.state == 1000);
        stopTicker();
        frame();
        assertTrue(screen.shows("YES(*)") && screen.shows("NO(#)"));
        press(SELECT);
        frame();
        assertEquals(1, Carnival.state);
        press(SELECT);
        frame();
        frame();
        assertEquals(2, Carnival.state);
        assertMenu("START GAME", "INSTRUCTIONS", "SOUND ON", "TOP SCORE", "EXIT");
    }

    @Test
    public void soundQuestionStarOrEnterPlaysTheMusicAndPoundKeepsItSilent() throws Exception {
        final int[] answers = { STAR, SELECT, POUND };
        for (int i = 0; i < answers.length; ++i) {
            start();
            stopTicker();
            until(() -> Carnival.state == 1000);
            press(answers[i]);
            frame();
            final boolean sound = answers[i] != POUND;
            assertEquals(sound ? "SOUND ON" : "SOUND OFF", this.game.mainCanvas.menuItems[2]);
            assertEquals(sound, this.game.player.getState() == Player.STARTED);
            if (sound) {
                stop();
            }
        }
        press(SELECT);
        until(() -> Carnival.state == 2);
        assertMenu("START GAME", "INSTRUCTIONS", "SOUND OFF", "TOP SCORE", "EXIT");
        press(UP);
        assertEquals(4, this.game.mainCanvas.menuCursor);
        press(DOWN);
        assertEquals(0, this.game.mainCanvas.menuCursor);
        press(DOWN);
        assertEquals(1, this.game.mainCanvas.menuCursor);
    }

    @Test
    public void soundItemSwitchesTheMusicAndSideKeysSetTheVolumeWithinZeroToFive() throws Exception {
        toMainMenu(STAR);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertMenu("SOUND OFF");
        assertTrue(this.game.player.getState() != Player.STARTED);
        press(SELECT);
        assertMenu("SOUND ON");
        assertEquals(Player.STARTED, this.game.player.getState());
        assertEquals(5, this.game.volume);
        press(RIGHT);
        assertEquals(5, this.game.volume);
        for (int i = 0; i < 6; ++i) {
            press(LEFT);
        }
        assertEquals(0, this.game.volume);
        press(RIGHT);
        assertEquals(1, this.game.volume);
        press(DOWN);
        press(RIGHT);
        assertEquals(1, this.game.volume);
    }

    @Test
    public void instructionsListTheGamesAndPageThroughTheirText() throws Exception {
        toMainMenu(POUND);
        press(DOWN);
        press(SELECT);
        frame();
        assertTrue(this.screen.shows("Robot Shooter") && this.screen.shows("Whack A Robot")
                && this.screen.shows("Arm Wrestling") && this.screen.shows("Strong Arm"));
        assertEquals(0xFF0000, this.screen.pixel(31, 167));
        press(DOWN);
        frame();
        assertEquals(0xFF0000, this.screen.pixel(31, 187));
        press(SELECT);
        frame();
        assertTrue(this.screen.shows("Use the mallet to whack ") && !this.screen.shows("60 seconds per attempt "));
        assertEquals("more below", 0xFFFFFF, this.screen.pixel(120, 290));
        press(DOWN);
        frame();
        assertTrue(this.screen.shows("60 seconds per attempt ") && !this.screen.shows("Use the mallet to whack "));
        assertEquals("more above", 0xFFFFFF, this.screen.pixel(120, 279));
        assertTrue(this.screen.pixel(120, 290) != 0xFFFFFF);
        press(POUND);
        assertEquals(2, Carnival.state);
        press(SELECT);
        press(SELECT);
        frame();
        assertTrue(this.screen.shows("Use your mobile keypad "));
        press(SELECT);
        assertEquals(2, Carnival.state);
    }

    @Test
    public void aFinishedGameEntersItsTotalAmongTheTopScoresBestFirst() throws Exception {
        toMainMenu(POUND);
        final int[] scores = { 5000, 20, 10, 5, 1, 0 };
        System.arraycopy(scores, 0, this.game.mainCanvas.scores, 0, scores.length);
        startGame(3);
        playToScorecard();
        scores[5] = this.game.gameScreen.totalScore;
        assertTrue(scores[5] > 20);
        assertTrue(this.screen.shows("Total Score: " + scores[5]));
        press(SELECT);
        until(() -> this.game.display.getCurrent() == this.game.mainCanvas);
        assertMenu("PLAY AGAIN", "INSTRUCTIONS", "SOUND OFF", "TOP SCORE", "EXIT");
        showTopScores();
        assertTrue(this.screen.text.toString(), this.screen.text.indexOf(
                "1\n5000\n2\n" + scores[5] + "\n3\n20\n4\n10\n5\n5\nBack(#)\n") > 0);
        press(POUND);
        assertEquals(2, Carnival.state);
    }

    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        start();
        waitFor(() -> Carnival.state == 1000);
        press(STAR);
        waitFor(() -> this.game.player.getState() == Player.STARTED);
        press(SELECT);
        waitFor(() -> Carnival.state == 2);
        press(UP);
        press(SELECT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != this.game);
        this.game.ticker.join(1000);
        assertFalse(this.game.ticker.isAlive());
        assertTrue(this.game.player.getState() != Player.STARTED);
    }

    @Test
    public void theTrialCountAndTopScoresSurviveARestart() throws Exception {
        toMainMenu(POUND);
        startGame(3);
        playToScorecard();
        final int total = this.game.gameScreen.totalScore;
        press(SELECT);
        until(() -> Carnival.state == 2 && this.game.display.getCurrent() == this.game.mainCanvas);
        press(UP);
        press(SELECT);
        frame();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != this.game);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.game = (Carnival) MIDletBridge.getCurrentMIDlet();
        this.keypad = MIDletBridge.getMIDletAccess(this.game).getDisplayAccess();
        stopTicker();
        until(() -> Carnival.state == 1000);
        press(POUND);
        press(SELECT);
        until(() -> Carnival.state == 2);
        assertEquals(1, this.game.settings.attemptIndex);
        showTopScores();
        assertTrue(this.screen.text.indexOf("1\n" + total + "\n2\n0\n") > 0);
    }

    @After
    public void stop() {
        if (this.game != null) {
            this.game.destroyApp(true);
        }
    }

    void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Carnival" });
        this.game = (Carnival) MIDletBridge.getCurrentMIDlet();
        this.keypad = MIDletBridge.getMIDletAccess(this.game).getDisplayAccess();
        this.screen = new Screen();
    }

    // Starts, steps through the loading screens and answers the sound question.
    void toMainMenu(final int soundAnswer) throws Exception {
        start();
        stopTicker();
        until(() -> Carnival.state == 1000);
        press(soundAnswer);
        press(SELECT);
        until(() -> Carnival.state == 2);
    }

    // From the main menu: START GAME (or PLAY AGAIN), the arrows to the game in that slot, Enter.
    void startGame(final int slot) throws InterruptedException {
        press(SELECT);
        until(() -> Carnival.state == 3);
        if (slot >= 2) {
            press(DOWN);
        }
        if (slot % 2 == 1) {
            press(RIGHT);
        }
        press(SELECT);
        frame();
    }

    // Plays every attempt of every game from the one started, to the scorecard.
    void playToScorecard() throws InterruptedException {
        for (int i = 0; this.game.gameScreen.state != 1; ++i) {
            assertTrue("stuck in game state " + this.game.gameScreen.state, i < 20000);
            frame();
            if (this.screen.shows("Press5/joystick")) {
                press(SELECT);
            }
            else if (this.game.display.getCurrent() == this.game.gameScreen && this.game.gameScreen.state == 0) {
                play();
            }
        }
        frame();
    }

    // A player's moves: 5 fires, whacks or charges, and 0 pushes; in Strong Arm, a full charge before the punch.
    void play() throws InterruptedException {
        for (int i = this.game.gameScreen.level == 4 ? 26 : 0; i >= 0; --i) {
            press(SELECT);
        }
        press(ZERO);
    }

    void showTopScores() throws InterruptedException {
        while (this.game.mainCanvas.menuCursor != 3) {
            press(DOWN);
        }
        press(SELECT);
        frame();
        assertTrue(this.screen.shows("TOP SCORE"));
    }

    // Tests that step frame by frame stop the frame loop first.
    void stopTicker() throws Exception {
        this.game.ticker.interrupt();
        this.game.ticker.join();
    }

    void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + Carnival.state);
            }
        }
    }

    // Runs on the emulator's event thread, where keys and paints run, and waits for it.
    void onEventThread(final Runnable action) throws InterruptedException {
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        this.game.display.callSerially(() -> {
            try {
                action.run();
            }
            catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        if (thrown[0] != null) {
            throw new AssertionError("in state " + Carnival.state, thrown[0]);
        }
    }

    void press(final int key) throws InterruptedException {
        this.keypad.keyPressed(key);
        this.keypad.keyReleased(key);
        onEventThread(() -> {});
    }

    void frame() throws InterruptedException {
        onEventThread(() -> {
            this.screen.text.setLength(0);
            final Displayable current = this.game.display.getCurrent();
            if (current instanceof MenuCanvas) {
                ((MenuCanvas) current).paint(this.screen);
            }
            else {
                ((GameScreen) current).paint(this.screen);
            }
        });
    }

    void until(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); ++i) {
            if (i == 5000) {
                fail("stuck in state " + Carnival.state);
            }
            frame();
        }
    }

    void assertMenu(final String... items) throws InterruptedException {
        frame();
        for (int i = 0; i < items.length; ++i) {
            assertTrue(items[i] + " in " + this.screen.text, this.screen.shows(items[i]));
        }
    }

    // What a player sees: the pixels, and the text drawn on them.
    static final class Screen extends Graphics
    {
        final Image image = Image.createImage(240, 320);
        final Graphics real = this.image.getGraphics();
        final StringBuffer text = new StringBuffer();

        boolean shows(final String line) {
            return ("\n" + this.text).indexOf("\n" + line + "\n") >= 0;
        }

        int pixel(final int x, final int y) {
            final int[] rgb = new int[1];
            this.image.getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        }

        public void drawString(final String s, final int x, final int y, final int anchor) {
            this.text.append(s).append('\n');
            this.real.drawString(s, x, y, anchor);
        }

        public void drawImage(final Image img, final int x, final int y, final int anchor) {
            this.real.drawImage(img, x, y, anchor);
        }

        public void fillRect(final int x, final int y, final int w, final int h) {
            this.real.fillRect(x, y, w, h);
        }

        public void drawRect(final int x, final int y, final int w, final int h) {
            this.real.drawRect(x, y, w, h);
        }

        public void drawLine(final int x1, final int y1, final int x2, final int y2) {
            this.real.drawLine(x1, y1, x2, y2);
        }

        public void setColor(final int rgb) {
            this.real.setColor(rgb);
        }

        public void setColor(final int r, final int g, final int b) {
            this.real.setColor(r, g, b);
        }

        public void setFont(final Font font) {
            this.real.setFont(font);
        }

        public void setClip(final int x, final int y, final int w, final int h) {
            this.real.setClip(x, y, w, h);
        }
    }
}
