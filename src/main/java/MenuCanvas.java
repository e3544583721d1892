/*
 * Runs the game's front end as a state machine on the shared static Carnival.state, which this
 * canvas reads and writes alongside the Carnival object passed in. paint both draws the screen for
 * the current state and moves transient states on: loading bars, resource reloads, and hand-offs
 * to other displayables through game.display.setCurrent. keyPressed and handleSelect move cursor
 * fields and set the next state, so a key takes effect on the following paint. The music Player,
 * its VolumeControl, the volume step and the game screen all live on the Carnival object and are
 * shared with the rest of the program. Whether sound is on is kept only as the label text in
 * menuItems[2].
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps no screen of its own outside paint; every state number it handles is a case in paint, and
 * keyPressed only branches on the subset that take input.
 */
public final class MenuCanvas extends Canvas
{
    /**
     * Owning MIDlet, used for screen size, display switching, the music player, settings and the
     * other canvases.
     */
    Carnival game;
    int sliderValue;
    /**
     * Page total of the text last passed to drawPagedText, rounded up, used to clamp page and pick
     * the paging arrows.
     */
    private int pageCount;
    /**
     * Highlighted cell of the 2x2 game grid in state 3, 0 to 3 in row order; state 7778 starts
     * level selectedSlot + 1.
     */
    private int selectedSlot;
    /**
     * Row highlighted in the instructions list (state 21), an index into gameNames; handleSelect
     * maps it to states 210 to 213 and resets it to 0.
     */
    private int instructionIndex;
    /**
     * Five top scores in slots 0 to 4, which the top-score table shows, plus slot 5, where a pound
     * press in state 13 writes the finished game's total before comparing it.
     */
    int[] scores = { 
        0, 0, 0, 0, 0, 0
    };
    private Image loadingImage;
    private Image loadingFrameImage;
    private Image soundImage;
    private Image menuBackground;
    private Image menuTitle;
    private Image handImage;
    private Image levelsImage;
    private Image buttonImage;
    private Image buttonHighlightImage;
    private Image introImage;
    private Image selectedImage;
    /**
     * Current page of paged text, counted from 1; keys 8 and 2 change it freely and drawPagedText
     * clamps it into 1..pageCount on each draw, while handleSelect sets it back to 0.
     */
    public int page;
    /**
     * Loading-bar width in pixels, grown on each paint of states 0, 1001, 8888 and 88888 and reset
     * to 0 when a bar reaches 120.
     */
    private int progress;
    String[] letters = {
        "A", "B", "C", "D", "E", "F"
    };
    
    /**
     * Entry 0 doubles as the play mode ("START GAME", "PLAY AGAIN" or "CONTINUE") that
     * handleSelect branches on, and entry 2 as the sound flag, so its exact text is compared
     * across the class.
     */
    String[] menuItems = {
        "START GAME", "INSTRUCTIONS", "SOUND OFF", "TOP SCORE", "EXIT"
    };
    /**
     * Pause menu for state 100; handleSelect maps indexes 0 to 3 to resume, new game, main menu
     * and exit in that order.
     */
    private String[] continueMenuItems = {
        "CONTINUE", "NEW GAME", "MAIN MENU", "EXIT"
    };
    /**
     * Four titles in the same order as the instruction states 210 to 213 and the level numbers 1
     * to 4.
     */
    String[] gameNames = {
        "Robot Shooter", "Whack A Robot", "Arm Wrestling", "Strong Arm"
    };
    
    /**
     * Text of the current paged screen, rebuilt on every paint of a text state and passed to
     * drawPagedText.
     */
    String[] textLines;
    /**
     * Main-menu row in state 2; row 2 is the sound toggle, which is also the row where keys 4 and
     * 6 change the volume.
     */
    int menuCursor;
    private int continueIndex;
    /**
     * Only phase 0 lets state 23 draw its score table; the transient reload states set 0 and the
     * game-start paths set 2.
     */
    int phase;
    /**
     * Value from 0 to 25 changed by keys 4 and 6 in state 99999, wrapping at both ends.
     */
    private int counter;
    /**
     * Choice 0 to 2 on the trial-expired screen (state 7777), which picks the red box at y 10, 90
     * or 170.
     */
    private int warningChoice;
    
    /**
     * Loads the menu images up front; any failed load is only printed, so the rest of this try
     * block is skipped and those fields stay null. menuTitle and selectedImage are not loaded here
     * but in states 11112 and 23.
     */
    public MenuCanvas(final Carnival game) {
        this.game = game;
        
        try {
            this.loadingImage = Image.createImage("/loading.png");
            this.loadingFrameImage = Image.createImage("/loading2.png");
            this.soundImage = Image.createImage("/sound.png");
            this.handImage = Image.createImage("/imghand.png");
            this.menuBackground = Image.createImage("/menubg.png");
            this.buttonImage = Image.createImage("/btn0.png");
            this.buttonHighlightImage = Image.createImage("/btn1.png");
            this.introImage = Image.createImage("/imgintro.png");
            this.levelsImage = Image.createImage("/imglevels.png");
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Stops the music and drops the two loading-screen images, which only states 0 and 1001 draw,
     * then asks for a garbage collection to free their memory. Exceptions from stop are swallowed
     * so the images are still released.
     */
    public final void releaseResources() {
        try {
            this.game.player.stop();
        }
        catch (Exception ex) {}
        this.loadingImage = null;
        this.loadingFrameImage = null;
        System.gc();
    }
    
    /**
     * Swaps the game's assets back out for menu ones: the game screen releases its assets, the old
     * player and stream are closed, and a new MIDI player for /intro.mid is created and realized.
     * The VolumeControl has to be fetched again because it belongs to the new player; its level is
     * volume * 20, so steps 0 to 5 map to 0 to 100.
     */
    private void loadResources() {
        this.game.gameScreen.releaseAssets();
        try {
            // Closing the old player and stream before replacing the references lets their
            // resources go; failures here, such as a first call with nothing open, are ignored.
            this.game.player.close();
            this.game.midiStream.close();
        }
        catch (Exception ex) {}
        try {
            this.game.midiStream = this.getClass().getResourceAsStream("/intro.mid");
            this.game.player = Manager.createPlayer(this.game.midiStream, "audio/midi");
            this.game.player.realize();
            this.game.volumeControl = (VolumeControl) this.game.player.getControl("VolumeControl");
            this.game.volumeControl.setLevel(this.game.volume * 20);
        }
        catch (IOException err) {
            System.out.println("" + err);
        }
        catch (MediaException err) {
            err.printStackTrace();
        }
        // Reloads the menu images, since releaseResources and the game screen may have dropped or
        // replaced them.
        try {
            this.handImage = Image.createImage("/imghand.png");
            this.levelsImage = Image.createImage("/imglevels.png");
            this.menuBackground = Image.createImage("/menubg.png");
            this.introImage = Image.createImage("/imgintro.png");
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Draws one frame for Carnival.state. Several cases are transient: they change Carnival.state,
     * reload resources or switch the display, so what shows next depends on the following paint.
     * The player.start calls repeated each frame keep music running, since starting a Player that
     * is already started returns without effect.
     */
    public final void paint(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        // Clears a fixed 250 x 320 area before the state draws, independent of the reported screen
        // size.
        graphics.fillRect(0, 0, 250, 320);
        switch (Carnival.state) {
            // First splash: the bar grows 4 pixels per paint inside a 120-pixel frame, so after 30
            // paints progress reaches 120, resets to 0 and hands over to the second splash, state
            // 1001.
            case 0: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.drawImage(this.loadingImage, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(this.game.screenWidth / 2 - 60, this.game.screenHeight - 20, this.progress, 10);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(this.game.screenWidth / 2 - 60, this.game.screenHeight - 21, 120, 11);
                this.progress += 4;
                if (this.progress >= 120) {
                    this.progress = 0;
                    Carnival.state = 1001;
                    break;
                }
                break;
            }
            // Intro screen shown after the sound question; the image is reloaded if it was
            // dropped. A select press here goes to state 11112, which reloads the menu images.
            case 1: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                if (this.introImage == null) {
                    try {
                        this.introImage = Image.createImage("/imgintro.png");
                    }
                    catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // States 9 and 10 show only the background; key 5 in either moves to state 13.
            case 9: {
                graphics.drawImage(this.menuBackground, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 10: {
                graphics.drawImage(this.menuBackground, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            // Score-submit prompt after a game; pound compares the total with the top scores and
            // star goes straight to the result canvas.
            case 13: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.drawImage(this.menuBackground, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.textLines = new String[] { "Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier", "networks and handset", "compatibility.)" };
                this.drawPagedText(graphics, this.textLines, 130, 10, 12);
                this.game.textRenderer.drawText(graphics, "No(#)", this.game.screenWidth - 25, this.game.screenHeight - 40, Graphics.TOP | Graphics.RIGHT);
                this.game.textRenderer.drawText(graphics, "Yes(*)", 35, this.game.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Entered when play is interrupted: after reloading menu resources, the first
            // main-menu entry becomes "CONTINUE" and the pause menu (state 100) opens with its
            // cursor on the first item.
            case 15: {
                this.drawLoading(graphics);
                this.loadResources();
                this.menuItems[0] = "CONTINUE";
                this.continueIndex = 0;
                Carnival.state = 100;
                this.phase = 0;
                this.game.display.setCurrent(this.game.mainCanvas);
                break;
            }
            // States 16 to 19 and 9999 share one pattern after a game ends: show loading, free and
            // reload resources, relabel the first menu entry "PLAY AGAIN", clear phase, then pick
            // the next screen (13 here, 9 or 10 in the next two). Case 17 reloads before drawing
            // the loading text, unlike the others.
            case 16: {
                this.drawLoading(graphics);
                this.releaseResources();
                this.loadResources();
                this.menuItems[0] = "PLAY AGAIN";
                Carnival.state = 13;
                this.phase = 0;
                this.game.display.setCurrent(this.game.mainCanvas);
                break;
            }
            case 17: {
                this.releaseResources();
                this.loadResources();
                this.drawLoading(graphics);
                this.menuItems[0] = "PLAY AGAIN";
                this.phase = 0;
                Carnival.state = 9;
                this.game.display.setCurrent(this.game.mainCanvas);
                break;
            }
            case 18: {
                this.drawLoading(graphics);
                this.releaseResources();
                this.loadResources();
                this.menuItems[0] = "PLAY AGAIN";
                this.phase = 0;
                Carnival.state = 10;
                this.game.display.setCurrent(this.game.mainCanvas);
                break;
            }
            case 19: {
                this.drawLoading(graphics);
                this.releaseResources();
                this.loadResources();
                this.menuItems[0] = "PLAY AGAIN";
                this.phase = 0;
                Carnival.state = 13;
                this.game.display.setCurrent(this.game.mainCanvas);
                break;
            }
            // Start-game entry point; it passes straight to the level grid, so its own page key
            // handling never gets a frame.
            case 20: {
                Carnival.state = 3;
                break;
            }
            // Instruction picker: every name is drawn on rows 20 pixels apart from y 165, and the
            // selected one gets a red 180-pixel bar behind it, 1 pixel lower than the text.
            case 21: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "INSTRUCTIONS", this.game.screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < this.gameNames.length; ++i) {
                    if (i != this.instructionIndex) {
                        this.game.textRenderer.drawText(graphics, this.gameNames[i], this.game.screenWidth / 2, 165 + i * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(30, 166 + i * 20, 180, 20);
                        this.game.textRenderer.drawText(graphics, this.gameNames[i], this.game.screenWidth / 2, 165 + i * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            }
            // Top-score table, drawn only while phase is 0, with images loaded lazily if they are
            // null. It shows scores[0..4], one row per rank with a separator 3 pixels above; slot
            // 5 holds the latest total and is left out of the loop bound.
            case 23: {
                if (this.phase == 0) {
                    if (this.menuItems[2].equals("SOUND ON")) {
                        try {
                            this.game.player.start();
                        }
                        catch (Exception ex) {}
                    }
                    try {
                        // A failed load leaves the field null; the catch only prints, and drawing
                        // continues.
                        if (this.menuBackground == null) {
                            this.menuBackground = Image.createImage("/menubg.png");
                        }
                        if (this.menuTitle == null) {
                            this.menuTitle = Image.createImage("/menutitle.png");
                        }
                    }
                    catch (IOException err) {
                        err.printStackTrace();
                    }
                    graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                    int lineY = 170;
                    this.game.textRenderer.drawText(graphics, "TOP SCORE", this.game.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
                    this.game.textRenderer.drawText(graphics, "Top 5", this.game.screenWidth / 3, 145, Graphics.TOP | Graphics.HCENTER);
                    this.game.textRenderer.drawText(graphics, "Score", (this.game.screenWidth << 1) / 3, 145, Graphics.TOP | Graphics.HCENTER);
                    for (int rank = 0; rank < this.scores.length - 1; ++rank) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(20, lineY - 3, this.game.screenWidth - 20, lineY - 3);
                        this.game.textRenderer.drawText(graphics, "" + (rank + 1), this.game.screenWidth / 3, lineY - 4, Graphics.TOP | Graphics.HCENTER);
                        this.game.textRenderer.drawText(graphics, "" + this.scores[rank], (this.game.screenWidth << 1) / 3, lineY - 4, Graphics.TOP | Graphics.HCENTER);
                        lineY += 20;
                    }
                }
                this.game.textRenderer.drawText(graphics, "Back(#)", this.game.screenWidth - 60, this.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Global scorecard notice: six lines on one page at 6 per page, so no paging arrows
            // appear; a select press here moves to the score canvas in mode 1.
            case 24: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.textLines = new String[] { "Retrieval of", "Global Scorecard", "will depend on", "carrier networks", "and handset", "compatibility" };
                this.drawPagedText(graphics, this.textLines, 155, 6, 15);
                this.game.textRenderer.drawText(graphics, "GLOBAL SCORECARD", this.game.screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Back(#)", this.game.screenWidth - 30, this.game.screenHeight - 40, Graphics.TOP | Graphics.RIGHT);
                this.game.textRenderer.drawText(graphics, "Continue(*)", 20, this.game.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // About screen with nine lines at 10 per page, so the text fits on one page.
            case 25: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.textLines = new String[] { "Did you know that Fugu", "is a fatal delicacy?", "Now experience the", "same heart pounding", "but yet deliciously", "prepared menu of games", "@www.samplegames.example.", "What are you waiting ", "for? Get Hooked!" };
                this.game.textRenderer.drawText(graphics, "ABOUT SAMPLE GAMES", this.game.screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                this.drawPagedText(graphics, this.textLines, 145, 10, 15);
                break;
            }
            // Exit path: stops music if it was on, saves the settings and then ends the MIDlet
            // through destroyApp and notifyDestroyed.
            case 26: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.stop();
                    }
                    catch (Exception ex) {}
                }
                this.game.settings.save();
                this.game.destroyApp(false);
                this.game.notifyDestroyed();
                break;
            }
            // Pause menu: buttons are stacked by the height of btn0, centred at y 132 + i * height
            // with the label 4 pixels higher. Rows other than continueIndex get the btn1 image
            // drawn first, under btn0.
            case 100: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < this.continueMenuItems.length; ++i) {
                    if (i != this.continueIndex) {
                        graphics.drawImage(this.buttonHighlightImage, this.game.screenWidth / 2, 132 + i * this.buttonImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                    }
                    graphics.drawImage(this.buttonImage, this.game.screenWidth / 2, 132 + i * this.buttonImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                    this.game.textRenderer.drawText(graphics, this.continueMenuItems[i], this.game.screenWidth / 2, 128 + i * this.buttonImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawImage(this.handImage, this.game.screenWidth, 75, Graphics.TOP | Graphics.RIGHT);
                break;
            }
            // States 210 to 213 each show the instructions for one game as paged text; keys 8 and
            // 2 change page and pound or select return to the main menu.
            case 210: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Robot Shooter", this.game.screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                // Eight lines at 8 per page make one page; the other instruction screens use 7 per
                // page, so 11 or 12 lines give two pages and the arrows.
                this.textLines = new String[] { "Use your mobile keypad ", "to shoot as many evil ", "robots as you can in ", "60 seconds. You have 3 ", "attempts and your best ", "attempt score is carried ", "forward to the total ", "scorecard." };
                this.drawPagedText(graphics, this.textLines, 150, 8, 15);
                this.game.textRenderer.drawText(graphics, "Back(#)", this.game.screenWidth - 60, this.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 211: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Whack A Robot", this.game.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
                this.textLines = new String[] { "Use the mallet to whack ", "the brains of the evil ", "robots that pop up. Press ", "the corresponding number ", "on the hole where the evil ", "robot appear to give them ", "a sound whack. You have ", "60 seconds per attempt ", "and the best of 3 attempt ", "scores is carried forward ", "to the total scorecard." };
                this.drawPagedText(graphics, this.textLines, 155, 7, 15);
                this.game.textRenderer.drawText(graphics, "Back(#)", this.game.screenWidth - 60, this.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 212: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Arm Wrestling", this.game.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
                this.textLines = new String[] { "Press the joystick / 5 ", "when the arrow is over ", "the bar in the momentum ", "meter to build up your ", "power. When the power ", "meter is full, rapidly ", "press '0' to push against", "your opponent. You have ", "3 attempts and your best ", "attempt score is carried ", "forward to the total ", "scorecard" };
                this.drawPagedText(graphics, this.textLines, 155, 7, 15);
                this.game.textRenderer.drawText(graphics, "Back(#)", this.game.screenWidth - 60, this.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 213: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Strong Arm", this.game.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
                this.textLines = new String[] { "Press joystick / 5 to ", "rapidly build up your ", "power meter. When you ", "have built up enough ", "power, time yourself ", "perfectly and press '0' ", "to punch the target in ", "the centre. You have 3 ", "attempts and your best ", "attempt score is carried ", "forward to the total ", "scorecard" };
                this.drawPagedText(graphics, this.textLines, 155, 7, 15);
                this.game.textRenderer.drawText(graphics, "Back(#)", this.game.screenWidth - 60, this.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Shown after state 9999; a select press moves on to the score prompt, state 13.
            case 910: {
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "scorecard", this.game.screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // Main menu, laid out like the pause menu but over menuItems and menuCursor.
            case 2: {
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (i != this.menuCursor) {
                        graphics.drawImage(this.buttonHighlightImage, this.game.screenWidth / 2, 132 + i * this.buttonImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                    }
                    graphics.drawImage(this.buttonImage, this.game.screenWidth / 2, 132 + i * this.buttonImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                    this.game.textRenderer.drawText(graphics, this.menuItems[i], this.game.screenWidth / 2, 128 + i * this.buttonImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawImage(this.handImage, this.game.screenWidth, 75, Graphics.TOP | Graphics.RIGHT);
                break;
            }
            // Level grid: four games in a 2x2 layout over the levels image, with black boxes
            // behind the labels so the text stays readable. The selection frame sits 3 pixels up
            // and left of each cell, for example slot 3 at (121, 201), the right column of the
            // bottom row.
            case 3: {
                if (this.menuItems[2].equals("SOUND ON")) {
                    try {
                        this.game.player.start();
                    }
                    catch (Exception ex) {}
                }
                graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.levelsImage, 14, 105, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuTitle, this.game.screenWidth / 2, 37, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(14, 139, 106, 22);
                this.game.textRenderer.drawText(graphics, "Robot Shooter", 67, 138, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(124, 136, 106, 28);
                this.game.textRenderer.drawText(graphics, "Whack A", 177, 133, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Robot", 177, 144, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(14, 238, 106, 22);
                this.game.textRenderer.drawText(graphics, "Arm Wrestling", 67, 237, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(124, 238, 106, 22);
                this.game.textRenderer.drawText(graphics, "Strong Arm", 177, 237, Graphics.TOP | Graphics.HCENTER);
                switch (this.selectedSlot) {
                    case 0: {
                        graphics.drawImage(this.selectedImage, 11, 102, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(this.selectedImage, 121, 102, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(this.selectedImage, 11, 201, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(this.selectedImage, 121, 201, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                break;
            }
            // Trial-expired screen: the red fill marks warningChoice and the three white outlines
            // are drawn after the text over the same boxes.
            case 7777: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 0, 0);
                switch (this.warningChoice) {
                    case 0: {
                        graphics.fillRect(5, 10, this.game.screenWidth - 10, 60);
                        break;
                    }
                    case 1: {
                        graphics.fillRect(5, 90, this.game.screenWidth - 10, 60);
                        break;
                    }
                    case 2: {
                        graphics.fillRect(5, 170, this.game.screenWidth - 10, 20);
                        break;
                    }
                }
                // Trial expired: activate by SMS, enter a code, or exit
                this.game.textRenderer.drawText(graphics, "Thoi gian su dung da het,", this.game.screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "de choi tiep hay bam vao", this.game.screenWidth / 2, 35, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "day de gui tin nhan kich,", this.game.screenWidth / 2, 45, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "hoat.", this.game.screenWidth / 2, 55, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Nhap ma so vao day de tiep", this.game.screenWidth / 2, 115, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "tuc choi", this.game.screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                this.game.textRenderer.drawText(graphics, "Thoat", this.game.screenWidth / 2, 175, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(5, 10, this.game.screenWidth - 10, 60);
                graphics.drawRect(5, 90, this.game.screenWidth - 10, 60);
                graphics.drawRect(5, 170, this.game.screenWidth - 10, 20);
                break;
            }
            // Starts a new run of the chosen game: resets the totals and each level score, sets
            // level selectedSlot + 1 (slot 2 gives level 3) from attempt 1, resets the level and
            // sets the game screen's state to 222. The display switch is left to state 7779 on a
            // following paint.
            case 7778: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 250, 320);
                this.game.textRenderer.drawText(graphics, "Loading...", this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                this.game.gameScreen.totalScore = 0;
                for (int i = 0; i < this.game.gameScreen.levelScores.length; ++i) {
                    this.game.gameScreen.levelScores[i] = 0;
                }
                this.game.gameScreen.level = this.selectedSlot + 1;
                this.game.gameScreen.attemptIndex = 1;
                this.game.gameScreen.resetLevel();
                this.game.gameScreen.state = 222;
                this.phase = 2;
                Carnival.state = 7779;
                break;
            }
            case 7779: {
                this.game.display.setCurrent(this.game.gameScreen);
                break;
            }
            // Splash that counts the launch in settings.launchCount: 5 pixels per paint reaches
            // 120 after 24 paints and then goes to the intro, state 1. State 88888 is the same but
            // goes to state 20, the level grid.
            case 8888: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.drawImage(null, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                this.progress += 5;
                if (this.progress >= 120) {
                    this.progress = 0;
                    Carnival.state = 1;
                    ++this.game.settings.launchCount;
                    break;
                }
                break;
            }
            case 88888: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.drawImage(null, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                this.progress += 5;
                if (this.progress >= 120) {
                    this.progress = 0;
                    Carnival.state = 20;
                    ++this.game.settings.launchCount;
                    break;
                }
                break;
            }
            // Frees the menu images, collects garbage, then reloads them together with menuTitle
            // and selectedImage before the main menu. Reloading after the first collection keeps
            // the old and new copies from being held at once.
            case 11112: {
                this.progress = 0;
                this.loadingImage = null;
                this.menuBackground = null;
                this.menuTitle = null;
                this.handImage = null;
                this.levelsImage = null;
                this.selectedImage = null;
                System.gc();
                try {
                    this.menuBackground = Image.createImage("/menubg.png");
                    this.menuTitle = Image.createImage("/menutitle.png");
                    this.handImage = Image.createImage("/imghand.png");
                    this.levelsImage = Image.createImage("/imglevels.png");
                    this.selectedImage = Image.createImage("/imgselected.png");
                }
                catch (Exception err) {
                    err.printStackTrace();
                }
                System.gc();
                Carnival.state = 2;
                break;
            }
            // Asks whether to play sound: star or select sets "SOUND ON", pound sets "SOUND OFF",
            // and both go to the intro, state 1.
            case 1000: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.drawImage(this.soundImage, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.fillRect(0, this.game.screenHeight - 20, this.game.screenWidth, 20);
                this.game.textRenderer.drawText(graphics, "YES(*)", 10, this.game.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                this.game.textRenderer.drawText(graphics, "NO(#)", this.game.screenWidth - 10, this.game.screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
                break;
            }
            // Second splash, the same 30-paint bar as state 0 over the second loading image,
            // ending at the sound question, state 1000.
            case 1001: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.drawImage(this.loadingFrameImage, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(this.game.screenWidth / 2 - 60, this.game.screenHeight - 20, this.progress, 10);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(this.game.screenWidth / 2 - 60, this.game.screenHeight - 21, 120, 11);
                this.progress += 4;
                if (this.progress >= 120) {
                    this.progress = 0;
                    Carnival.state = 1000;
                    break;
                }
                break;
            }
            case 9999: {
                this.drawLoading(graphics);
                this.releaseResources();
                this.loadResources();
                this.menuItems[0] = "PLAY AGAIN";
                this.phase = 0;
                Carnival.state = 910;
                this.game.display.setCurrent(this.game.mainCanvas);
                break;
            }
            // Shown while the game screen takes over after a continue; it only draws the loading
            // text.
            case 999: {
                this.drawLoading(graphics);
                break;
            }
        }
        // Blanks a 20-pixel strip starting at y 320, below the area cleared at the start of paint.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 320, 240, 20);
    }
    
    /**
     * Groups each numeric or star or pound key with handset key codes and branches on
     * Carnival.state. Every case ends in break, so no key falls into the next group. Unhandled
     * state and key pairs do nothing.
     */
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -2:
            case KEY_NUM8: {
                if (Carnival.state == 2) {
                    // Down moves the cursor and wraps from the last row to 0; the instruction
                    // list, pause menu and trial screen below use the same rule.
                    this.menuCursor = ((this.menuCursor < this.menuItems.length - 1) ? (this.menuCursor + 1) : 0);
                    break;
                }
                if (Carnival.state == 21) {
                    this.instructionIndex = ((this.instructionIndex < this.gameNames.length - 1) ? (this.instructionIndex + 1) : 0);
                    break;
                }
                if (Carnival.state == 100) {
                    this.continueIndex = ((this.continueIndex < this.continueMenuItems.length - 1) ? (this.continueIndex + 1) : 0);
                    break;
                }
                if (Carnival.state == 7777) {
                    if (this.warningChoice < 2) {
                        ++this.warningChoice;
                        break;
                    }
                    this.warningChoice = 0;
                    break;
                }
                else if (Carnival.state == 3) {
                    // Down and up both swap rows in the 2x2 grid (0 and 2, 1 and 3), since with
                    // two rows moving either way lands on the other row.
                    switch (this.selectedSlot) {
                        case 0: {
                            this.selectedSlot = 2;
                            break;
                        }
                        case 1: {
                            this.selectedSlot = 3;
                            break;
                        }
                        case 2: {
                            this.selectedSlot = 0;
                            break;
                        }
                        case 3: {
                            this.selectedSlot = 1;
                            break;
                        }
                    }
                    break;
                }
                else {
                    // On paged screens page may go past either end; drawPagedText clamps it on the
                    // next paint.
                    if (Carnival.state == 210 || Carnival.state == 211 || Carnival.state == 212 || Carnival.state == 213 || Carnival.state == 20) {
                        ++this.page;
                        break;
                    }
                    break;
                }
            }
            case -22:
            case -7:
            case 22:
            case KEY_POUND: {
                // Pound is the Back or No key: top-score and instruction screens return to the
                // main menu, and the sound question records sound off.
                if (Carnival.state == 24) {
                    Carnival.state = 2;
                }
                else if (Carnival.state == 13) {
                    // Stores the finished total in slot 5, then opens the result canvas if it at
                    // least equals any of the five stored scores; with scores {50,40,30,20,10}, a
                    // total of 10 qualifies and 9 goes back to the main menu.
                    this.scores[5] = this.game.gameScreen.totalScore;
                    if (this.game.gameScreen.totalScore >= this.scores[0] || this.game.gameScreen.totalScore >= this.scores[1] || this.game.gameScreen.totalScore >= this.scores[2] || this.game.gameScreen.totalScore >= this.scores[3] || this.game.gameScreen.totalScore >= this.scores[4]) {
                        this.game.display.setCurrent(this.game.resultCanvas);
                    }
                    else {
                        Carnival.state = 2;
                        this.game.display.setCurrent(this.game.mainCanvas);
                    }
                }
                else if (Carnival.state == 1000) {
                    this.menuItems[2] = "SOUND OFF";
                    Carnival.state = 1;
                }
                // This runs after the branches above, but none of them leaves one of these states,
                // so it only acts when the pound press began on an instruction or top-score
                // screen.
                if (Carnival.state == 211 || Carnival.state == 212 || Carnival.state == 213 || Carnival.state == 210 || Carnival.state == 23) {
                    Carnival.state = 2;
                    break;
                }
                break;
            }
            case -1:
            case KEY_NUM2: {
                if (Carnival.state == 2) {
                    // Up from row 0 wraps to the last row: 0 + (5 - 1) = 4 on the five-item menu.
                    this.menuCursor = ((this.menuCursor > 0) ? (this.menuCursor - 1) : (this.menuCursor + (this.menuItems.length - 1)));
                    break;
                }
                if (Carnival.state == 21) {
                    this.instructionIndex = ((this.instructionIndex > 0) ? (this.instructionIndex - 1) : (this.instructionIndex + (this.gameNames.length - 1)));
                    break;
                }
                if (Carnival.state == 100) {
                    this.continueIndex = ((this.continueIndex > 0) ? (this.continueIndex - 1) : (this.continueIndex + (this.continueMenuItems.length - 1)));
                    break;
                }
                if (Carnival.state == 7777) {
                    if (this.warningChoice > 0) {
                        --this.warningChoice;
                        break;
                    }
                    this.warningChoice = 2;
                    break;
                }
                else if (Carnival.state == 3) {
                    switch (this.selectedSlot) {
                        case 0: {
                            this.selectedSlot = 2;
                            break;
                        }
                        case 1: {
                            this.selectedSlot = 3;
                            break;
                        }
                        case 2: {
                            this.selectedSlot = 0;
                            break;
                        }
                        case 3: {
                            this.selectedSlot = 1;
                            break;
                        }
                    }
                    break;
                }
                else {
                    if (Carnival.state == 210 || Carnival.state == 211 || Carnival.state == 212 || Carnival.state == 213 || Carnival.state == 20) {
                        --this.page;
                        break;
                    }
                    break;
                }
            }
            case -21:
            case -6:
            case 21:
            case KEY_STAR: {
                // Star is the Yes or Continue key: state 11 opens the name canvas, the score
                // prompt opens the result canvas, and the sound question records sound on.
                if (Carnival.state == 11) {
                    this.game.display.setCurrent(this.game.nameCanvas);
                    break;
                }
                if (Carnival.state == 13) {
                    this.game.display.setCurrent(this.game.resultCanvas);
                    break;
                }
                if (Carnival.state == 1000) {
                    this.menuItems[2] = "SOUND ON";
                    Carnival.state = 1;
                    break;
                }
                break;
            }
            case -5:
            case KEY_NUM5: {
                // Key 5 or fire acts as select, except on the post-game screens 7, 9, 10, 11 and
                // 13; of these, 9 and 10 advance to the score prompt and the others ignore it.
                if (Carnival.state != 10 && Carnival.state != 7 && Carnival.state != 13 && Carnival.state != 11 && Carnival.state != 9) {
                    this.handleSelect();
                    break;
                }
                else {
                    if (Carnival.state == 9 || Carnival.state == 10) {
                        Carnival.state = 13;
                        this.game.display.setCurrent(this.game.mainCanvas);
                        break;
                    }
                    break;
                }
            }
            case -4:
            case KEY_NUM6: {
                if (Carnival.state == 99999) {
                    // Right counts up to 25 and then wraps to 0; left below counts down and wraps
                    // from 0 to 25.
                    if (this.counter < 25) {
                        ++this.counter;
                        break;
                    }
                    this.counter = 0;
                    break;
                }
                else {
                    if (Carnival.state == 2) {
                        // Right raises the volume only while the sound row is selected, capped at
                        // step 5, which gives level 100; left below lowers it down to 0.
                        if (this.menuCursor != 2 || this.game.volume >= 5) {
                            break;
                        }
                        ++this.game.volume;
                        this.game.volumeControl.setLevel(this.game.volume * 20);
                        break;
                    }
                    else if (Carnival.state == 3) {
                        // Right and left both swap columns in the grid (0 and 1, 2 and 3).
                        switch (this.selectedSlot) {
                            case 0: {
                                this.selectedSlot = 1;
                                break;
                            }
                            case 1: {
                                this.selectedSlot = 0;
                                break;
                            }
                            case 2: {
                                this.selectedSlot = 3;
                                break;
                            }
                            case 3: {
                                this.selectedSlot = 2;
                                break;
                            }
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            case -3:
            case KEY_NUM4: {
                if (Carnival.state == 99999) {
                    if (this.counter > 0) {
                        --this.counter;
                        break;
                    }
                    this.counter += 25;
                    break;
                }
                else {
                    if (Carnival.state == 2) {
                        if (this.menuCursor != 2 || this.game.volume <= 0) {
                            break;
                        }
                        --this.game.volume;
                        this.game.volumeControl.setLevel(this.game.volume * 20);
                        break;
                    }
                    else if (Carnival.state == 3) {
                        switch (this.selectedSlot) {
                            case 0: {
                                this.selectedSlot = 1;
                                break;
                            }
                            case 1: {
                                this.selectedSlot = 0;
                                break;
                            }
                            case 2: {
                                this.selectedSlot = 3;
                                break;
                            }
                            case 3: {
                                this.selectedSlot = 2;
                                break;
                            }
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Carries out the select action for the current state; each branch sets the next state and
     * sometimes switches the display. It ends by resetting page to 0 in every case, so the next
     * paged screen opens on page 1 once drawPagedText clamps it.
     */
    private void handleSelect() {
        if (Carnival.state == 23 || Carnival.state == 25 || Carnival.state == 210 || Carnival.state == 211 || Carnival.state == 212 || Carnival.state == 213) {
            Carnival.state = 2;
        }
        else if (Carnival.state == 1000) {
            this.menuItems[2] = "SOUND ON";
            Carnival.state = 1;
        }
        else if (Carnival.state == 1) {
            Carnival.state = 11112;
        }
        else if (Carnival.state == 21) {
            // Maps the instruction row to its screen: row 2 gives state 212.
            Carnival.state = 210 + this.instructionIndex;
            this.instructionIndex = 0;
        }
        else if (Carnival.state == 2) {
            // Row 0 starts or resumes play, row 2 toggles sound, and the other rows map to state
            // cursor + 20.
            if (this.menuCursor > 0) {
                if (this.menuCursor == 2) {
                    // Switching the label and the player together keeps menuItems[2] in step with
                    // whether music plays, which the paint cases rely on.
                    if (this.menuItems[2].equals("SOUND ON")) {
                        this.menuItems[2] = "SOUND OFF";
                        try {
                            this.game.player.stop();
                        }
                        catch (Exception ex) {}
                    }
                    else if (this.menuItems[2].equals("SOUND OFF")) {
                        this.menuItems[2] = "SOUND ON";
                        try {
                            this.game.player.start();
                        }
                        catch (Exception ex) {}
                    }
                }
                else if ((Carnival.state = this.menuCursor + 20) == 24) {
                    Carnival.state = 26;
                }
            }
            else {
                // The three label checks are independent ifs, not else-ifs; "PLAY AGAIN" and
                // "START GAME" both lead to state 20, while "CONTINUE" reloads the game assets and
                // resumes with the game screen's state 0.
                if (this.menuItems[0].equals("PLAY AGAIN")) {
                    Carnival.state = 20;
                    this.game.display.setCurrent(this.game.mainCanvas);
                }
                if (this.menuItems[0].equals("START GAME")) {
                    Carnival.state = 20;
                    this.game.display.setCurrent(this.game.mainCanvas);
                }
                if (this.menuItems[0].equals("CONTINUE")) {
                    Carnival.state = 999;
                    this.game.gameScreen.loadAssets();
                    this.phase = 2;
                    this.game.gameScreen.state = 0;
                    this.game.display.setCurrent(this.game.gameScreen);
                }
            }
        }
        else if (Carnival.state == 3) {
            // When settings.flag is 0, each game start adds one to a saved count; starts while the
            // count is below 7 proceed, and after that the trial screen (state 7777) appears
            // instead. A nonzero flag skips the count.
            if (this.game.settings.flag == 0) {
                if (this.game.settings.attemptIndex < 7) {
                    ++this.game.settings.attemptIndex;
                    this.game.settings.save();
                    Carnival.state = 7778;
                }
                else {
                    Carnival.state = 7777;
                    this.game.display.setCurrent(this.game.mainCanvas);
                }
            }
            else {
                Carnival.state = 7778;
                this.game.display.setCurrent(this.game.mainCanvas);
            }
        }
        else if (Carnival.state == 24) {
            // Leaves the global scorecard notice for the score canvas in mode 1.
            Carnival.state = 12;
            this.game.scoreCanvas.mode = 1;
            this.game.display.setCurrent(this.game.scoreCanvas);
        }
        else if (Carnival.state == 100) {
            // Pause menu choices: resume the game, start over at the level grid, go back to the
            // main menu, or exit through state 26.
            switch (this.continueIndex) {
                case 0: {
                    Carnival.state = 999;
                    this.phase = 2;
                    this.game.gameScreen.state = 0;
                    this.game.display.setCurrent(this.game.gameScreen);
                    break;
                }
                case 1: {
                    Carnival.state = 20;
                    this.game.display.setCurrent(this.game.mainCanvas);
                    break;
                }
                case 2: {
                    Carnival.state = 2;
                    this.game.display.setCurrent(this.game.mainCanvas);
                    break;
                }
                case 3: {
                    Carnival.state = 26;
                    break;
                }
            }
        }
        else if (Carnival.state == 910) {
            Carnival.state = 13;
            this.game.display.setCurrent(this.game.mainCanvas);
        }
        this.page = 0;
    }
    
    /**
     * Fills the screen black and writes LOADING... in the system font near the bottom, used by the
     * transient reload states before their slow work.
     */
    private void drawLoading(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Draws one page of lines centred on the screen and the arrows that show more pages exist. The
     * page count is rounded up, so 11 lines at 7 per page make 2 pages, the second holding 4
     * lines; page is then clamped into 1..pageCount before drawing.
     */
    public final void drawPagedText(final Graphics g, final String[] lines, final int startY, final int linesPerPage, final int lineSpacing) {
        if (lines.length % linesPerPage == 0) {
            this.pageCount = lines.length / linesPerPage;
        }
        else {
            this.pageCount = lines.length / linesPerPage + 1;
        }
        if (this.page < 1) {
            this.page = 1;
        }
        if (this.page > this.pageCount) {
            this.page = this.pageCount;
        }
        // Walks the line indexes of the current page; for page 2 of 7 that is 7 to 13, placed at
        // startY + (i - 7) * lineSpacing. When the last line is drawn, i is set to 100 to leave
        // the loop early on a short final page, which holds because no page end passes 100.
        for (int i = this.page * linesPerPage - linesPerPage; i < this.page * linesPerPage; ++i) {
            this.game.textRenderer.drawText(g, lines[i], this.game.screenWidth / 2, startY + (i - this.page * linesPerPage + linesPerPage) * lineSpacing, Graphics.TOP | Graphics.HCENTER);
            if (i == lines.length - 1) {
                i = 100;
            }
        }
        // First of several pages: down arrow only; last page: up arrow only; a middle page: both;
        // a single page: none.
        if (this.page == 1 && this.pageCount != 1) {
            drawArrow(g, 0, this.game.screenWidth / 2, this.game.screenHeight - 30);
        }
        else if (this.page == this.pageCount && this.pageCount != 1) {
            drawArrow(g, 1, this.game.screenWidth / 2, this.game.screenHeight - 45);
        }
        else if (this.pageCount > 1) {
            drawArrow(g, 0, this.game.screenWidth / 2, this.game.screenHeight - 30);
            drawArrow(g, 1, this.game.screenWidth / 2, this.game.screenHeight - 45);
        }
    }
    
    /**
     * Draws a small white triangle of 9 lines whose y advances by i / 2, so pairs of lines share a
     * row and the shape is 5 pixels tall. Type 0 narrows from a 9-pixel top row to a point
     * (pointing down); type 1 starts from a point and widens (pointing up).
     */
    private static void drawArrow(final Graphics g, final int arrowType, final int triX, final int triY) {
        g.setColor(0xFFFFFF);
        switch (arrowType) {
            case 0: {
                for (int amount = 8, i = 0; amount >= 0; --amount, ++i) {
                    g.drawLine(triX - amount / 2, triY + i / 2, triX + amount / 2, triY + i / 2);
                }
                break;
            }
            case 1: {
                for (int amount = 0, i = 0; amount < 9; ++amount, ++i) {
                    g.drawLine(triX - amount / 2, triY + i / 2, triX + amount / 2, triY + i / 2);
                }
                break;
            }
        }
    }
    
    /**
     * Resumes the music when this canvas becomes visible again, but only if sound is on;
     * hideNotify below stops it whenever the canvas is hidden, whatever the setting.
     */
    public final void showNotify() {
        if (this.menuItems[2].equals("SOUND ON")) {
            try {
                this.game.player.start();
            }
            catch (MediaException err) {
                err.printStackTrace();
            }
        }
    }
    
    public final void hideNotify() {
        try {
            this.game.player.stop();
        }
        catch (MediaException err) {
            err.printStackTrace();
        }
    }
}
