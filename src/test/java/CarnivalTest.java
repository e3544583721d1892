/*
 * Boots the Carnival MIDlet in headless MicroEmulator, with an in-memory record store and a
 * 240x320 device, and plays it by sending keys through the emulator's DisplayAccess. After each
 * key, onEventThread waits for a task queued behind it, so the state read next already reflects
 * that key. Most tests stop the Ticker and call frame() by hand. Each call paints the current
 * canvas into a Screen that keeps both the pixels and every string drawn, so one call is one
 * controlled step. get() reads GameScreen's private counters by reflection; until() is bounded by
 * frames, waitFor() by wall-clock time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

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
    /**
     * Arrows and select use the emulator's negative game-key codes; the rest are ASCII key
     * characters: 42 '*', 35 '#', 48 '0'. Tests also pass digits directly, from 49 '1' to 57 '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, STAR = 42, POUND = 35, ZERO = 48;

    Carnival game;
    DisplayAccess keypad;
    Screen screen;

    @Test
    public void startsOnTheLoadingScreenAndReachesTheMainMenu() throws Exception {
        // The Ticker is still running here, so the loading screens advance on their own: state 0,
        // then 1001, then the sound question at 1000.
        start();
        assertEquals(0, Carnival.state);
        waitFor(() -> Carnival.state == 1001);
        waitFor(() -> Carnival.state == 1000);
        stopTicker();
        frame();
        assertTrue(this.screen.shows("YES(*)") && this.screen.shows("NO(#)"));
        // Enter answers the question with state 1; a second Enter, followed by two frames, reaches
        // the main menu in state 2.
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
        // Each answer gets a fresh start: '*' and Enter must start the intro music and label item
        // 2 SOUND ON, while '#' must leave it stopped and show SOUND OFF. After an answer with
        // sound, the MIDlet is destroyed before the next start; the '#' run is kept for the menu
        // checks.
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
        // The five-item menu wraps: UP from item 0 lands on EXIT (4), and DOWN from 4 returns to
        // 0.
        press(UP);
        assertEquals(4, this.game.mainCanvas.menuCursor);
        press(DOWN);
        assertEquals(0, this.game.mainCanvas.menuCursor);
        press(DOWN);
        assertEquals(1, this.game.mainCanvas.menuCursor);
    }

    @Test
    public void soundItemSwitchesTheMusicAndSideKeysSetTheVolumeWithinZeroToFive() throws Exception {
        // Two DOWNs reach the sound item; each Enter on it switches the music and relabels the
        // item.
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
        // The volume stays within 0 to 5: RIGHT at 5 and six LEFTs from 5 both clamp. Once the
        // cursor leaves the sound item, RIGHT no longer changes the volume.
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
        // Item 1 opens the instruction list. The red highlight starts on the first row at y 167
        // and moves 20 pixels per entry, so one DOWN puts it at 187 on Whack A Robot.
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
        // The text is paged: the first page shows a white marker at (120,290) for more below;
        // after DOWN, the second page has a marker at (120,279) for more above and none below.
        press(SELECT);
        frame();
        assertTrue(this.screen.shows("Use the mallet to whack ") && !this.screen.shows("60 seconds per attempt "));
        assertEquals("more below", 0xFFFFFF, this.screen.pixel(120, 290));
        press(DOWN);
        frame();
        assertTrue(this.screen.shows("60 seconds per attempt ") && !this.screen.shows("Use the mallet to whack "));
        assertEquals("more above", 0xFFFFFF, this.screen.pixel(120, 279));
        assertTrue(this.screen.pixel(120, 290) != 0xFFFFFF);
        // '#' leaves the text straight for the main menu.
        press(POUND);
        assertEquals(2, Carnival.state);
        // Opening the list again and pressing Enter shows the keypad text; Enter from that page
        // goes back to state 2.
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
        // Six values fill the whole scores array, index 5 included, which Session.finish
        // overwrites with the new total. Strong Arm (slot 3) must score above 20, so the expected
        // top five are 5000, the total, 20, 10 and 5.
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
        // Ranks and scores are drawn as separate strings, so they appear as alternating lines;
        // indexOf must be above 0 because other text, such as the TOP SCORE title, is drawn first.
        assertTrue(this.screen.text.toString(), this.screen.text.indexOf(
                "1\n5000\n2\n" + scores[5] + "\n3\n20\n4\n10\n5\n5\nBack(#)\n") > 0);
        press(POUND);
        assertEquals(2, Carnival.state);
    }

    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        // This test keeps the Ticker running and waits by wall-clock time instead of stepping
        // frames.
        start();
        waitFor(() -> Carnival.state == 1000);
        press(STAR);
        waitFor(() -> this.game.player.getState() == Player.STARTED);
        press(SELECT);
        waitFor(() -> Carnival.state == 2);
        press(UP);
        press(SELECT);
        // Exit hands the emulator back from this MIDlet; by then destroyApp must have ended the
        // Ticker and stopped the music.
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
        // One game was chosen in the first run, so the saved count is 1, and that game's total
        // heads the top scores ahead of a 0.
        assertEquals(1, this.game.settings.attemptIndex);
        showTopScores();
        assertTrue(this.screen.text.indexOf("1\n" + total + "\n2\n0\n") > 0);
    }

    @Test
    public void theEighthStartShowsTheTrialExpiredScreenAndNothingPassesIt() throws Exception {
        toMainMenu(POUND);
        // Enter opens level select (state 3). Each pass chooses Robot Shooter, which raises
        // attemptIndex by one, then leaves with '*' and NEW GAME (DOWN, Enter) to return to level
        // select.
        press(SELECT);
        for (int start = 1; start <= 7; ++start) {
            chooseGame(0);
            assertEquals(start, this.game.settings.attemptIndex);
            toPlay();
            press(STAR);
            until(() -> Carnival.state == 100);
            press(DOWN);
            press(SELECT);
        }
        // The eighth Enter shows the expired screen, state 7777, instead of a game. Its red
        // highlight sits at x 7 on rows 80 pixels apart (y 12, 92, 172) and wraps: two UPs from 92
        // reach 172.
        until(() -> Carnival.state == 3);
        press(SELECT);
        frame();
        assertEquals(7777, Carnival.state);
        assertEquals(0xFF0000, this.screen.pixel(7, 12));
        press(DOWN);
        frame();
        assertEquals(0xFF0000, this.screen.pixel(7, 92));
        press(UP);
        press(UP);
        frame();
        assertEquals(0xFF0000, this.screen.pixel(7, 172));
        // No key, digits '1' and '9' included, leaves that screen, and the count stays at 7.
        final int[] keys = { SELECT, STAR, POUND, LEFT, RIGHT, ZERO, 49, 57 };
        for (int i = 0; i < keys.length; ++i) {
            press(keys[i]);
            frame();
            assertEquals(7777, Carnival.state);
        }
        assertEquals(7, this.game.settings.attemptIndex);
    }

    @Test
    public void eachGameGivesInfoThenThreeAttemptsAndTheLastEndsOnTheScorecard() throws Exception {
        toMainMenu(POUND);
        startGame(0);
        // Right after the choice, GameScreen is in state 222, before the first info screen.
        assertEquals(222, this.game.gameScreen.state);
        final StringBuffer seen = new StringBuffer();
        // Plays until the Whack A Robot info screen (level 2, state 2) is up, then pages its text
        // down and back up.
        playUntil(seen, () -> this.game.gameScreen.level == 2 && this.game.gameScreen.state == 2);
        frame();
        assertTrue(this.screen.shows("Whack A Robot") && this.screen.shows("Use the mallet to whack "));
        press(DOWN);
        frame();
        assertTrue(this.screen.shows("60 seconds per attempt ") && !this.screen.shows("Use the mallet to whack "));
        press(UP);
        frame();
        assertTrue(this.screen.shows("Use the mallet to whack "));
        playUntil(seen, () -> this.game.gameScreen.state == 1);
        // 'iN' marks the info screen of game N and 'N.A' the banner of attempt A, so each of the
        // four games gives one info screen and then three attempts, in order.
        assertEquals("i1 1.1 1.2 1.3 i2 2.1 2.2 2.3 i3 3.1 3.2 3.3 i4 4.1 4.2 4.3 ", seen.toString());
        // levelScores holds the score kept for each game; their sum must equal the total, and each
        // appears as 'name:score' on the scorecard.
        final int[] best = this.game.gameScreen.levelScores;
        final int total = best[0] + best[1] + best[2] + best[3];
        assertEquals(total, this.game.gameScreen.totalScore);
        for (int i = 0; i < 4; ++i) {
            assertTrue(this.screen.shows(this.game.mainCanvas.gameNames[i] + ":" + best[i]));
        }
        assertTrue(this.screen.shows("Total Score: " + total));
        press(SELECT);
        until(() -> Carnival.state == 2 && this.game.display.getCurrent() == this.game.mainCanvas);
        assertMenu("PLAY AGAIN");
        assertEquals(total, this.game.mainCanvas.scores[0]);
    }

    @Test
    public void robotShooterMovesTheSightScoresHitsAndShowsAccuracyAndTotal() throws Exception {
        toMainMenu(POUND);
        startGame(0);
        toPlay();
        // Held keys move the sight 8 pixels per frame: two frames of RIGHT move it 16 right and
        // '4' (52) brings it back; one frame of UP moves it 8 up and '8' (56) moves it back down.
        final int x = get("playerX");
        final int y = get("playerY");
        hold(RIGHT, 2);
        assertEquals(x + 16, get("playerX"));
        hold(52, 2);
        assertEquals(x, get("playerX"));
        hold(UP, 1);
        assertEquals(y - 8, get("playerY"));
        hold(56, 1);
        assertEquals(y, get("playerY"));
        // The Enter shot is fired while neither robot 0 nor robot 1 is in state 1, so it misses.
        // The '5' shot waits for robot 0 in state 1 between x-55 and x+9 and hits.
        until(() -> get("actionState") == 0 && get("duckStates", 0) != 1 && get("duckStates", 1) != 1);
        press(SELECT);
        until(() -> get("actionState") == 0 && get("duckStates", 0) == 1 && get("duckStates", 1) != 1
                && get("duckX", 0) >= x - 55 && get("duckX", 0) <= x + 9);
        press(53);
        frame();
        // One hit scores 10, and two shots leave 48 rounds.
        assertEquals(10, get("score"));
        assertEquals(48, get("ammo"));
        // The expected results fit total = score × Acc% / 100: 10 × 50 / 100 = 5 here, and 60 ×
        // 100 / 100 = 60 in Whack A Robot.
        assertTimeUpResult(10, 50, 5);
    }

    @Test
    public void whackARobotScoresEachRobotWhackedInItsHoleByKeysOneToSix() throws Exception {
        toMainMenu(POUND);
        startGame(1);
        toPlay();
        // Hole n is struck with key '1'+n (49 + n); each hit adds 10, so after hole 5 the score is
        // 60 with no misses.
        for (int hole = 0; hole < 6; ++hole) {
            final int up = hole;
            until(() -> get("actionState") == 0 && get("duckStates", up) == 1);
            press(49 + hole);
            frames(3);
            assertEquals(10 * (hole + 1), get("score"));
        }
        assertTimeUpResult(60, 100, 60);
    }

    @Test
    public void armWrestlingChargesOverTheBarAndPushesWithZeroToWinTheTimeLeftAndALossScoresNothing() throws Exception {
        toMainMenu(POUND);
        startGame(2);
        toPlay();
        // The first Enter is pressed while the sight (playerX - 1) is off the target slot, so no
        // charge is gained.
        until(() -> get("actionState") == 0 && get("playerX") - 1 != get("targetSlot"));
        press(SELECT);
        assertEquals(0, get("chargeLevel"));
        int pushes = 0;
        // While the round is running: Enter with the sight on target starts a charge (actionState
        // 1); during actionState 2, '0' is pressed each frame and the stages gained are counted as
        // pushes.
        while (get("roundState") == 0) {
            assertEquals("the attempt ended unwon", 0, this.game.gameScreen.state);
            frame();
            if (get("actionState") == 0 && get("stage") < 3 && get("playerX") - 1 == get("targetSlot")) {
                press(SELECT);
                assertEquals(1, get("actionState"));
            }
            if (get("actionState") == 2) {
                final int stage = get("stage");
                while (get("actionState") == 2) {
                    press(ZERO);
                    frame();
                }
                pushes += get("stage") - stage;
            }
        }
        assertTrue(pushes >= 3);
        until(() -> get("roundState") == 3);
        assertTrue(this.screen.shows("You Win"));
        // A win scores the time left.
        final int won = get("timeLeft");
        assertTrue(won > 0);
        assertTrue(this.screen.shows("Your Score:" + won));
        press(SELECT);
        // The second attempt gets no input; it is pushed back to stage -4 with time remaining,
        // scores 0, and the earlier win stays as the game's score.
        toPlay();
        until(() -> get("stage") == -4);
        assertTrue("pushed back before the 90 seconds ran out", get("timeLeft") > 0);
        until(() -> this.game.gameScreen.attemptIndex == 3);
        assertEquals("a lost attempt scores nothing", 0, get("totalPoints"));
        assertEquals(won, this.game.gameScreen.levelScores[2]);
    }

    @Test
    public void strongArmScoresByChargeAndTheHitZoneAndKeepsTheBestAttempt() throws Exception {
        toMainMenu(POUND);
        startGame(3);
        toPlay();
        // Holding Enter down adds no charge; the charge of 8 arrives on release.
        this.keypad.keyPressed(SELECT);
        frame();
        assertEquals(0, get("chargeLevel"));
        this.keypad.keyReleased(SELECT);
        onEventThread(() -> {});
        assertEquals(8, get("chargeLevel"));
        // The glove landing in the middle band 92-148 scores 170, below 56 scores 34, and in 69-79
        // or 161-171 scores 102, which are 5, 1 and 3 times 34. The scorecard keeps the best, 170.
        assertEquals(170, punchAt(x -> x >= 92 && x <= 148));
        press(SELECT);
        toPlay();
        assertEquals(34, punchAt(x -> x < 56));
        press(SELECT);
        toPlay();
        assertEquals(102, punchAt(x -> x > 68 && x < 80 || x > 160 && x < 172));
        press(SELECT);
        frames(2);
        assertTrue(this.screen.shows("Strong Arm:170") && this.screen.shows("Total Score: 170"));
    }

    @Test
    public void poundPausesAndResumesPlay() throws Exception {
        toMainMenu(POUND);
        startGame(0);
        toPlay();
        frames(10);
        // Ten frames into play, '#' pauses: over the next 30 frames the timer and robot 0 stay put
        // and PAUSED is drawn; a second '#' resumes and the timer runs down again.
        press(POUND);
        final int time = get("timeLeft");
        final int robot = get("duckX", 0);
        frames(30);
        assertTrue(this.screen.shows("PAUSED"));
        assertEquals(time, get("timeLeft"));
        assertEquals(robot, get("duckX", 0));
        press(POUND);
        frames(30);
        assertFalse(this.screen.shows("PAUSED"));
        assertTrue(get("timeLeft") < time);
    }

    @Test
    public void starLeavesPlayForTheContinueList() throws Exception {
        toMainMenu(POUND);
        startGame(2);
        toPlay();
        frames(30);
        final int time = get("timeLeft");
        // '*' opens the continue list (state 100). CONTINUE resumes the same attempt, losing at
        // most one second; left alone, the attempt ends and the banner for attempt 2 follows.
        press(STAR);
        until(() -> Carnival.state == 100);
        assertMenu("CONTINUE", "NEW GAME", "MAIN MENU", "EXIT");
        press(SELECT);
        until(() -> this.game.display.getCurrent() == this.game.gameScreen);
        frame();
        assertEquals(1, this.game.gameScreen.attemptIndex);
        assertTrue(time - get("timeLeft") <= 1);
        until(() -> this.screen.shows("Press5/joystick"));
        assertEquals(2, this.game.gameScreen.attemptIndex);
        toPlay();
        press(STAR);
        until(() -> Carnival.state == 100);
        // MAIN MENU (two DOWNs) leads to a main menu whose first item reads CONTINUE; choosing it
        // resumes level 3, attempt 2, in play (state 0).
        press(DOWN);
        press(DOWN);
        press(SELECT);
        until(() -> Carnival.state == 2);
        assertMenu("CONTINUE", "INSTRUCTIONS");
        press(SELECT);
        until(() -> this.game.display.getCurrent() == this.game.gameScreen);
        frame();
        assertEquals(0, this.game.gameScreen.state);
        assertEquals(3, this.game.gameScreen.level);
        assertEquals(2, this.game.gameScreen.attemptIndex);
        press(STAR);
        until(() -> Carnival.state == 100);
        // NEW GAME returns to level select; the game started there is left with '*' and EXIT (UP
        // wraps to the last item), which ends the MIDlet.
        press(DOWN);
        press(SELECT);
        until(() -> Carnival.state == 3);
        chooseGame(0);
        toPlay();
        press(STAR);
        until(() -> Carnival.state == 100);
        press(UP);
        press(SELECT);
        frame();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != this.game);
    }

    @After
    public void stop() {
        if (this.game != null) {
            this.game.destroyApp(true);
        }
    }

    void start() throws Exception {
        // Loads classes from the test classpath, keeps the record store in memory, sets a 240x320
        // device and launches the Carnival class.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Carnival" });
        this.game = (Carnival) MIDletBridge.getCurrentMIDlet();
        this.keypad = MIDletBridge.getMIDletAccess(this.game).getDisplayAccess();
        this.screen = new Screen();
    }

    // Starts, steps through the loading screens and answers the sound question.
    void toMainMenu(final int soundAnswer) throws Exception {
        start();
        // With the Ticker stopped, the loading screens advance only through until()'s frames.
        stopTicker();
        until(() -> Carnival.state == 1000);
        press(soundAnswer);
        press(SELECT);
        until(() -> Carnival.state == 2);
    }

    // From the main menu: START GAME (or PLAY AGAIN), the arrows to the game in that slot, Enter.
    void startGame(final int slot) throws InterruptedException {
        press(SELECT);
        chooseGame(slot);
    }

    // On the level select: the arrows to the game in that slot, Enter.
    void chooseGame(final int slot) throws InterruptedException {
        // Level select is a two-by-two grid: slot 0 top left, 1 top right, 2 bottom left, 3 bottom
        // right; slot 3, for example, takes DOWN and then RIGHT.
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

    void playToScorecard() throws InterruptedException {
        // State 1 is the scorecard, reached after the last attempt of the last game.
        playUntil(new StringBuffer(), () -> this.game.gameScreen.state == 1);
    }

    // Plays attempt after attempt until the condition holds; notes each info screen and attempt banner passed.
    void playUntil(final StringBuffer seen, final BooleanSupplier condition) throws InterruptedException {
        // Capped at 20000 frames. 'Press5/joystick' is drawn on both kinds of screen: state 2
        // means an info screen, any other state an attempt banner. The condition is checked again
        // before Enter, so the screen that satisfies it stays up; during play (state 0, mode 1)
        // the player's moves are made each frame.
        for (int i = 0; !condition.getAsBoolean(); ++i) {
            assertTrue("stuck in game state " + this.game.gameScreen.state, i < 20000);
            frame();
            final GameScreen screen = this.game.gameScreen;
            if (this.screen.shows("Press5/joystick") && !condition.getAsBoolean()) {
                seen.append(screen.state == 2 ? "i" + screen.level : screen.level + "." + screen.attemptIndex).append(' ');
                press(SELECT);
            }
            else if (this.game.display.getCurrent() == screen && screen.state == 0 && get("mode") == 1) {
                play();
            }
        }
        // One more frame, so the recorded text matches the state reached.
        frame();
    }

    // From a game's info screen or attempt banner into play.
    void toPlay() throws InterruptedException {
        // Gives up after 100 frames, then lets 15 frames pass so that play is running before any
        // key.
        for (int i = 0; this.game.gameScreen.state != 0 || get("mode") != 1; ++i) {
            assertTrue(i < 100);
            frame();
            if (this.screen.shows("Press5/joystick")) {
                press(SELECT);
            }
        }
        frames(15);
    }

    // Waits for the 60 seconds to run out and the result to slide in.
    void assertTimeUpResult(final int score, final int accuracy, final int total) throws InterruptedException {
        // The timer must have reached 0, and the result is read from the drawn text.
        until(() -> this.screen.shows("Total:" + total));
        assertTrue(this.screen.shows("Score:" + score) && this.screen.shows("Acc%:" + accuracy));
        assertEquals(0, get("timeLeft"));
    }

    // Waits for the glove to be over the target where the band at y 205-211 has x in that zone,
    // then charges the pole fully and punches; returns the attempt's total.
    int punchAt(final IntPredicate zone) throws InterruptedException {
        // Tests the glove point (playerX + 7, playerY + 87); 26 Enters charge fully and '0'
        // punches, and the points are read once roundState reaches 3.
        until(() -> get("playerY") + 87 > 203 && get("playerY") + 87 <= 211 && zone.test(get("playerX") + 7));
        for (int i = 0; i < 26; ++i) {
            press(SELECT);
        }
        press(ZERO);
        until(() -> get("roundState") == 3);
        return get("totalPoints");
    }

    // A player's moves: 5 fires, whacks or charges, and 0 pushes; in Strong Arm, a full charge before the punch.
    void play() throws InterruptedException {
        // Level 4 gets 27 Enters (i runs from 26 down to 0), every other level one, followed in
        // each case by a single '0'.
        for (int i = this.game.gameScreen.level == 4 ? 26 : 0; i >= 0; --i) {
            press(SELECT);
        }
        press(ZERO);
    }

    void showTopScores() throws InterruptedException {
        // Moves the cursor down to TOP SCORE, item 3.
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
        // Joining ensures no Ticker repaint runs alongside frame()'s paints.
        this.game.ticker.join();
    }

    void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, for steps driven by the Ticker or the emulator
        // rather than by frames.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + Carnival.state);
            }
        }
    }

    // Runs on the emulator's event thread, where keys and paints run, and waits for it.
    void onEventThread(final Runnable action) throws InterruptedException {
        // callSerially runs after the key events already queued, so returning means earlier keys
        // were handled. A Throwable from the action is carried back and rethrown with the game
        // state; the latch waits at most 20 seconds.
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

    void hold(final int key, final int frames) throws InterruptedException {
        // The key stays down across the frames, so movement tied to a held key runs on each of
        // them.
        this.keypad.keyPressed(key);
        frames(frames);
        this.keypad.keyReleased(key);
        onEventThread(() -> {});
    }

    void press(final int key) throws InterruptedException {
        // Down and up are sent back to back, with no frame between them.
        this.keypad.keyPressed(key);
        this.keypad.keyReleased(key);
        onEventThread(() -> {});
    }

    void frame() throws InterruptedException {
        onEventThread(() -> {
            // The text is cleared so shows() sees only this frame's strings; paint is called
            // directly rather than through a repaint request.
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

    // Reads one of the game screen's own counters, or an element of one of its arrays.
    int get(final String name, final int... index) {
        // With no index, the field is unboxed as an int; with one, element index[0] of an array
        // field is read. A missing field fails the test.
        try {
            final Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            final Object value = field.get(this.game.gameScreen);
            return index.length == 0 ? (Integer) value : Array.getInt(value, index[0]);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void until(final BooleanSupplier condition) throws InterruptedException {
        // Counts frames, not time: 5000 frames without the condition fail the test.
        for (int i = 0; !condition.getAsBoolean(); ++i) {
            if (i == 5000) {
                fail("stuck in state " + Carnival.state);
            }
            frame();
        }
    }

    void assertMenu(final String... items) throws InterruptedException {
        // Each item must appear as a whole drawn string in one fresh frame.
        frame();
        for (int i = 0; i < items.length; ++i) {
            assertTrue(items[i] + " in " + this.screen.text, this.screen.shows(items[i]));
        }
    }

    // What a player sees: the pixels, and the text drawn on them.
    static final class Screen extends Graphics
    {
        /**
         * Same size as the device, so pixel coordinates match the game's.
         */
        final Image image = Image.createImage(240, 320);
        final Graphics real = this.image.getGraphics();
        final StringBuffer text = new StringBuffer();

        boolean shows(final String line) {
            // Matches whole strings only; the leading newline lets the first string match too,
            // e.g. shows("A") finds "\nA\n" in "\nA\nB\n".
            return ("\n" + this.text).indexOf("\n" + line + "\n") >= 0;
        }

        int pixel(final int x, final int y) {
            final int[] rgb = new int[1];
            this.image.getRGB(rgb, 0, 1, x, y, 1, 1);
            // The alpha byte is masked off, so colours compare as 0xRRGGBB.
            return rgb[0] & 0xFFFFFF;
        }

        public void drawString(final String s, final int x, final int y, final int anchor) {
            // Each string is both recorded, one per line, and drawn into the image.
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
