import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator (headless) and plays it through the emulator's keypad.
public class CarnivalTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, STAR = 42, POUND = 35;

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

    void frames(final int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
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
