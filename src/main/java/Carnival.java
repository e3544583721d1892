/*
 * Boots the MIDlet: builds two text renderers, the intro MIDI player and two full-screen canvases,
 * then the saved settings and the session, and starts a thread that repaints whichever canvas is
 * current. Settings keeps one record-store record that also carries the menu canvas's top five
 * scores, so it must be built after mainCanvas. Session.finish moves the game screen's total into
 * those scores. This class only ever sets the static state to 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Carnival extends MIDlet
{
    /**
     * Static, so its value outlives a single MIDlet instance; startApp resets it to 0 on each
     * fresh launch.
     */
    static int state;
    /**
     * Match the 240x320 device size that the tests run the emulator with.
     */
    int screenWidth = 240;
    int screenHeight = 320;
    Display display;
    MenuCanvas mainCanvas;
    GameScreen gameScreen;
    TextRenderer textRenderer;
    TextRenderer largeFont;
    Player player;
    InputStream midiStream;
    int volume = 5;
    VolumeControl volumeControl;
    Settings settings;
    Ticker ticker;
    Session session;
    Displayable resultCanvas;
    Displayable nameCanvas;
    ScoreCanvas scoreCanvas;

    /**
     * Returns at once when display is already set, so a resume after pauseApp keeps the existing
     * objects instead of building a second set and starting a second ticker.
     */
    protected void startApp() {
        if (this.display != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        this.textRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
        this.largeFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x000000);
        // If intro.mid is missing or cannot be played, player stays null (or volumeControl stays
        // null if only the control lookup fails), and the rest of startup still runs.
        try {
            this.midiStream = this.getClass().getResourceAsStream("/intro.mid");
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            this.player.realize();
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        // mainCanvas must exist before Settings is built, because the Settings constructor writes
        // the loaded scores into mainCanvas.scores.
        this.mainCanvas = new MenuCanvas(this);
        this.mainCanvas.setFullScreenMode(true);
        this.gameScreen = new GameScreen(this);
        this.gameScreen.setFullScreenMode(true);
        this.settings = new Settings();
        this.session = new Session();
        Carnival.state = 0;
        this.display.setCurrent(this.mainCanvas);
        this.ticker = new Ticker();
        this.ticker.start();
    }

    protected void pauseApp() {
    }

    /**
     * interrupt ends the ticker's loop through the sleep's InterruptedException; any exception
     * from stopping the player, including a null player, is swallowed.
     */
    protected void destroyApp(final boolean unconditional) {
        if (this.ticker != null) {
            this.ticker.interrupt();
        }
        try {
            this.player.stop();
        }
        catch (Exception ex) {}
    }

    // The saved settings and the top five scores, in one record.
    final class Settings
    {
        /**
         * Stored in this order ahead of the five scores, which makes the record 8 ints, or 32
         * bytes.
         */
        int flag;
        int attemptIndex;
        int launchCount;

        /**
         * Reads record 1 only when the store holds one; on a first launch the fields stay 0 and
         * the scores are left as they are. A short or failing read stops at that field, keeping
         * the values read before it.
         */
        Settings() {
            try {
                final RecordStore store = RecordStore.openRecordStore("Carnival", true);
                if (store.getNumRecords() > 0) {
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    this.flag = in.readInt();
                    this.attemptIndex = in.readInt();
                    this.launchCount = in.readInt();
                    for (int i = 0; i < 5; ++i) {
                        Carnival.this.mainCanvas.scores[i] = in.readInt();
                    }
                }
                store.closeRecordStore();
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        /**
         * Writes the same layout the constructor reads. Record 1 is replaced when it exists;
         * otherwise the record is added, and the first record in a new store gets ID 1, so later
         * reads find it there.
         */
        void save() {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(this.flag);
                out.writeInt(this.attemptIndex);
                out.writeInt(this.launchCount);
                for (int i = 0; i < 5; ++i) {
                    out.writeInt(Carnival.this.mainCanvas.scores[i]);
                }
                final byte[] record = bytes.toByteArray();
                final RecordStore store = RecordStore.openRecordStore("Carnival", true);
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                }
                else {
                    store.addRecord(record, 0, record.length);
                }
                store.closeRecordStore();
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    // The frame loop: repaints the current screen ten times a second.
    final class Ticker extends Thread
    {
        int count;

        /**
         * An interrupt that arrives during repaint leaves the interrupt flag set, so the next
         * sleep throws at once and the loop still ends.
         */
        public void run() {
            try {
                while (true) {
                    final Displayable current = Carnival.this.display.getCurrent();
                    if (current instanceof Canvas) {
                        ((Canvas) current).repaint();
                    }
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException ex) {}
        }
    }

    // Ends a finished game: its total goes among the top scores, best first.
    final class Session
    {
        /**
         * The scores array needs a sixth slot: index 5 takes the new total, and the exchange sort
         * puts all six in descending order. For example, {5000,20,10,5,1,0} with a total of 30
         * becomes {5000,30,20,10,5,1}. Equal scores never swap, because the test is strict. The
         * lowest score ends in index 5, which save does not write.
         */
        void finish() {
            final int[] scores = Carnival.this.mainCanvas.scores;
            scores[5] = Carnival.this.gameScreen.totalScore;
            for (int i = 0; i < scores.length - 1; ++i) {
                for (int j = i + 1; j < scores.length; ++j) {
                    if (scores[j] > scores[i]) {
                        final int best = scores[j];
                        scores[j] = scores[i];
                        scores[i] = best;
                    }
                }
            }
            Carnival.this.mainCanvas.phase = 0;
        }
    }

    // Reached only from menu states that nothing sets; it has no screen.
    static final class ScoreCanvas extends Canvas
    {
        int mode;

        protected void paint(final Graphics g) {
        }
    }
}
