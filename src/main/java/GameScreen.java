/*
 * A single canvas runs four timed minigames, their attempt cards, a rules screen, a scorecard and
 * the flow between them. All play logic is driven from paint(): each repaint reads the `state`,
 * `level`, `mode`, `phase`, `roundState` and `actionState` fields, draws the frame, and moves the
 * counters and states on. keyPressed and keyReleased only change those same fields, so nothing
 * happens until the next paint. resetLevel primes a level before each attempt, and state 21 keeps
 * the best result per level in `levelScores`. loadAssets and releaseAssets rebuild or drop the
 * per-level images and MIDI players around visibility changes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Every piece of game state is held in fields of this one Canvas. paint() is both the renderer and
 * the per-frame update, so the fields below are read and written on every repaint as well as from
 * the key handlers.
 */
final class GameScreen extends Canvas
{
  /**
   * Owning game object. This screen reads the screen size, the main menu canvas, the text
   * renderers, the display, the session and the ticker from it.
   */
  private Carnival game;
  /**
   * Screen size copied once in the constructor. Some drawing code reads game.screenWidth and
   * game.screenHeight directly instead; both hold the same values.
   */
  private int screenWidth;
  private int screenHeight;
  
  //*Variables....
  private Random random = new Random(); 
  /**
   * totalScore is the sum of the four `levelScores`, set only after the last attempt of level 4.
   * attemptIndex counts 1 to 3 within a level and picks the "/imgattempt<n>.png" card shown before
   * each attempt.
   */
  int totalScore, attemptIndex;
  /**
   * level (1 to 4) picks the minigame. state routes whole screens: 0 play, 1 scorecard, 2 rules
   * text, 21 end of attempt, 22 and 222 loading the rules screen, 133 and 134 leaving this canvas,
   * and 220 preparing an attempt.
   */
  int level, state;
  /**
   * mode 0 is a one-paint setup step, 10 shows the attempt card until key 5 is pressed, and 1 is
   * live play. phase steps through asset loading before play; play runs at phase 3 in level 1 and
   * at phase 1 in levels 2 to 4.
   */
  private int mode, phase;
  /**
   * frame is one animation index shared by both level-1 targets; it cycles 1 to 3. moveDirection
   * holds the keypad code of the direction key held in level 1 (2, 4, 6 or 8), or 0 when none is
   * held. actionState means something different in each level; see the branches in paint.
   */
  private int frame, moveDirection, actionState;
  /**
   * direction is the sweep direction of the idle level-2 cursor (0 right, 1 left). subAction steps
   * a level-2 whack through its three paints.
   */
  private int direction, subAction;
  /**
   * Counts paints and wraps at 1000000. Timers fire on multiples of it, such as every 10th paint
   * for the clock.
   */
  private int frameCounter;
  /**
   * blinkTick cycles 0 to 1000 on every unpaused paint and drives game.ticker. chargeLevel counts
   * successful presses in level 3 (0 to 5) and holds the charge meter in level 4 (0 to 204).
   */
  private int blinkTick, chargeLevel;
  /**
   * score is the raw points of the attempt and accuracy is a percentage. totalPoints is the number
   * that state 21 compares against `levelScores`.
   */
  private int score, accuracy, totalPoints;
  /**
   * slideOffset is how far, in pixels, the result panel has slid up. playerX and playerY are the
   * cursor position in levels 1, 2 and 4 and the meter cursor slot in level 3. timeLeft is the
   * clock, lowered once every 10 paints.
   */
  private int slideOffset, playerX, playerY, timeLeft;
  /**
   * ammo is the number of shots or whacks left. shotsFired counts them for accuracy. aimLimit (4
   * to 8) scales how long the level-3 opponent waits between meter steps.
   */
  private int ammo, shotsFired, aimLimit;
  /**
   * powerFill is the player's level-3 meter, 0 to 60. chargeTimer is a random roll used by the
   * level-3 stage branches. targetX and targetY are the level-4 impact point that updateHitZone
   * scores.
   */
  private int powerFill, chargeTimer, targetX, targetY;
  /**
   * hitZone is the ring struck in level 4, 0 (miss) to 4 (centre). velocityX and velocityY are the
   * level-4 cursor's per-paint step, plus or minus 2, before the charge multiplier. pattern picks
   * their starting signs.
   */
  private int hitZone, velocityX, velocityY, pattern;
  /**
   * startX and startY are random grid cells that set the level-4 start position. scrollOffset is
   * how far the level-4 scene has scrolled down to show the result height.
   */
  private int startX, startY, fallOffset, scrollOffset;
  /**
   * aimCounter times the level-3 opponent's waits. pressCount counts releases of key 0 during a
   * push. powerDown is the opponent's meter, 0 to 60. stage is the level-3 tug position, from -4
   * (lost) through 0 to 4 (won).
   */
  private int aimCounter, pressCount, powerDown, stage;
  /**
   * roundCounter (0 to 5) is how many twelfths of the opponent meter have been filled. targetSlot
   * (0 to 2) is the meter slot the player must hit. swayDirection is the level-3 cursor's
   * direction.
   */
  private int roundCounter, targetSlot, swayDirection;
  /**
   * animFrame and holdTimer time level-3 animations and end delays. swayOffset flips between 0 and
   * 1 to jitter the level-3 wrestler sprite. aimPhase switches the opponent between waiting (0)
   * and filling (1).
   */
  private int animFrame, holdTimer, swayOffset, aimPhase;
  /**
   * Best totalPoints per level, indexed level-1. It only ever increases and survives attempts and
   * levels.
   */
  int levelScores[] = new int[4];
  /**
   * timerX and timerY are where drawTimer puts the clock for the current level. moveStep halves
   * the level-3 cursor's rightward speed. aimThreshold (10 to 15) is the number of key-0 releases
   * that a push must exceed to win a stage.
   */
  private int timerX, timerY, moveStep, aimThreshold;
  /**
   * Round progress shared by all levels: 0 playing, 1 compute the result once, 2 slide the result
   * panel up, 3 hold it until key 5.
   */
  private int roundState;
  /**
   * While paused is true, paint draws only the "PAUSED" band and no state changes. leftHit and
   * rightHit store the last level-1 cursor overlap with each target.
   */
  private boolean paused, leftHit, rightHit;
  /**
   * Per-target arrays, sized by resetLevel: 2 entries for level 1 and 6 for level 2. In level 1
   * they are screen positions, states and a decision timer. In level 2, duckTimers is the wait
   * before a target rises, duckY a frame counter, and duckX how long it stays fully up.
   */
  private int[] duckX, duckY, duckStates, duckTimers;
  /**
   * duckHitX, duckHitY and duckHitFlags track the rising hit sprite of each level-1 target.
   * hitTimers counts the splat frames for each level-2 hole.
   */
  private int[] duckHitX,  duckHitY,  duckHitFlags, hitTimers;
  
  //images...
  private Image[] duckLeftImages, duckRightImages,
                  fireImages, hitImages,
                  eyeImages, splatImages,
                  blinkEyeImages, bloodImages, digitImages;
  
  /**
   * Images shared across levels. Which ones are set depends on the level being played. Fields of a
   * level that is not active may be null, so every draw of them is guarded by the state it belongs
   * to.
   */
  private Image powerBarImage1, powerBarImage2,
                titleImage, headerImage,
                tableImage, bulletImage,
                panelImage, robotImage,
                baseImage, bottomBackground,
                boxImage, endImage0,
                endImage1, weaponImage,
                cursorImage, gunRightImage,
                gunLeftImage, poleImage0,
                poleImage1, powerImage,
                backdrop, overlay,
                background;
  
  //Music Players...
  private InputStream shootStream,correctStream;
  /**
   * shootPlayer plays the shot, whack or push sound. correctPlayer plays the hit sound. Every
   * start() call is gated on the menu's sound item reading "SOUND ON" and wrapped in a catch-all,
   * so a player that failed to load is skipped silently.
   */
  private Player shootPlayer,correctPlayer;
  
  /**
   * Loads the few images that every level needs. The level-specific images are loaded later by the
   * state machine.
   */
  public GameScreen(Carnival c)
  {
    game = c;
    // Screen size is copied here, so it must already be set on `game` before this screen is
    // constructed.
    screenWidth = game.screenWidth;
    screenHeight = game.screenHeight;
    // Ten digit images, indexed by digit value, are used by drawTimer, drawScore, drawTotal,
    // drawAttempts and the level-4 height scale.
    digitImages = new Image[10];
    // A failed load is only printed. The field stays null, and the first draw that uses it will
    // then fail.
    try
    {
      tableImage = Image.createImage("/tbg.png");
      powerBarImage1 = Image.createImage("/power1.png");
      powerBarImage2 = Image.createImage("/power2.png");
      robotImage = Image.createImage("/robot.png");
      // Builds the path by appending the index to a fixed prefix. Index i always holds the image
      // for digit i.
      for (int i = 0; i < digitImages.length; i++)
        digitImages[i] = Image.createImage("/n4"+i+".png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Rebuilds the current level's images and sound players. It is called from showNotify when the
   * canvas becomes visible again, and ends by clearing `paused` so play resumes.
   */
  public final void loadAssets()
  {
    // Asks the main canvas to drop its own resources before this screen loads its set.
    game.mainCanvas.releaseResources();
    try
    {
      // Only a level in live play (state 0, mode 1) needs its play assets back. Every other state
      // loads what it needs when paint reaches it.
      if(state == 0 && mode == 1)
      {
        // Closes any earlier players and streams before the fields below are replaced with new
        // ones.
        closePlayers();
        // The background path is built from the level number, for example "/gamebg3.png" for level
        // 3.
        background = Image.createImage("/gamebg"+level+".png");
        backdrop = Image.createImage("/sbg.png");
        overlay = Image.createImage("/m0.png");
        switch (level)
        {
          case 1:
          {
            try
            {
              // realize() moves the player to the REALIZED state here, so its later start() calls
              // in paint do not have to do that first.
              shootStream = getClass().getResourceAsStream("/shoot1.mid");
              shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
              shootPlayer.realize();
            }
            catch(IOException ioe)
            {
              // A missing MIDI resource is only logged. The player field is left null or stale,
              // and the guarded start() calls tolerate that.
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            
            try
            {
              correctStream = getClass().getResourceAsStream("/correct1.mid");
              correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
              correctPlayer.realize();
            }
            catch(IOException ioe)
            {
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            
            Image.createImage("/bg1l2.png");
            Image.createImage("/bg1r2.png");
            weaponImage = Image.createImage("/gun.png");
            gunRightImage = Image.createImage("/gunr.png");
            gunLeftImage = Image.createImage("/gunl.png");
            cursorImage = Image.createImage("/cursor.png");
            panelImage = Image.createImage("/panel.png");
            bulletImage = Image.createImage("/bullet.png");
            Image.createImage("/dash.png");
            Image.createImage("/imgscore.png");
            // Two muzzle-flash frames and two hit frames: index 0 is the flash over a struck
            // target, index 1 the sprite that rises afterwards.
            fireImages = new Image[2];
            hitImages = new Image[2];
            fireImages[0] = Image.createImage("/fire0.png");
            hitImages[0] = Image.createImage("/hit10.png");
            fireImages[1] = Image.createImage("/fire1.png");
            hitImages[1] = Image.createImage("/hit11.png");
            duckLeftImages = new Image[5];
            duckRightImages = new Image[5];
            // Index 0 is the still frame. Indexes 1 to 4 all load the same second image, so the
            // running animation over frames 1 to 3 shows one pose.
            for (int i = 0; i < duckLeftImages.length; i++)
              if(i == 0)
              {
                duckLeftImages[i] = Image.createImage("/duckl"+i+".png");
                duckRightImages[i] = Image.createImage("/duckr"+i+".png");
              }
              else
              {
                duckLeftImages[i] = Image.createImage("/duckl1.png");
                duckRightImages[i] = Image.createImage("/duckr1.png");
              }
          } break;
          // Level 2 loads the mallet images, three layered target images and three hit images.
          case 2:
          {
            try
            {
              shootStream = getClass().getResourceAsStream("/hit2.mid");
              shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
              shootPlayer.realize();
            }
            catch(IOException ioe)
            {
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            
            try
            {
              correctStream = getClass().getResourceAsStream("/correct2.mid");
              correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
              correctPlayer.realize();
            }
            catch(IOException ioe)
            {
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            
            weaponImage = Image.createImage("/bat1.png");
            cursorImage = Image.createImage("/bat0.png");
            panelImage = Image.createImage("/panel.png");
            bulletImage = Image.createImage("/mallet.png");
            Image.createImage("/dash.png");
            Image.createImage("/imgscore.png");
            hitImages = new Image[3];
            duckLeftImages = new Image[3];
            for (int i = 0;i<duckLeftImages.length;i++)
            {
              duckLeftImages[i] = Image.createImage("/rat" + i + ".png");
              hitImages[i] = Image.createImage("/hit2" + i + ".png");
            }
          } break;
          // Level 3 needs no hit sound, so correctPlayer is not created here.
          case 3:
          {
            try
            {
              shootStream = getClass().getResourceAsStream("/press.mid");
              shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
              shootPlayer.realize();
            }
            catch(IOException ioe)
            {
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            // Level 3 uses a different bottom panel and a down-arrow cursor for the momentum
            // meter.
            panelImage = Image.createImage("/panel1.png");
            Image.createImage("/imgscore.png");
            cursorImage = Image.createImage("/arrowd.png");
            // duckRightImages holds the eight wrestler poses chosen by `stage`, and duckLeftImages
            // the two opponent faces.
            duckRightImages = new Image[8];
            duckLeftImages = new Image[2];
            for (int i = 0;i<duckLeftImages.length;i++)
              duckLeftImages[i] = Image.createImage("/m"+i+".png");
            for (int j = 0;j<duckRightImages.length;j++)
              duckRightImages[j] = Image.createImage("/h"+j+".png");
          } break;
          // Level 4 reloads the robot, tower, end-target and pole images together with both
          // players.
          case 4:
          {
            try
            {
              shootStream = getClass().getResourceAsStream("/hit4.mid");
              shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
              shootPlayer.realize();
            }
            catch(IOException ioe)
            {
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            
            try
            {
              correctStream = getClass().getResourceAsStream("/up4.mid");
              correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
              correctPlayer.realize();
            }
            catch(IOException ioe)
            {
              System.out.println(""+ioe);
            }
            catch(MediaException me)
            {
              me.printStackTrace();
            }
            robotImage = Image.createImage("/robot.png");
            baseImage = Image.createImage("/base.png");
            bottomBackground = Image.createImage("/bbg.png");
            boxImage = Image.createImage("/box.png");
            endImage0 = Image.createImage("/end0.png");
            endImage1 = Image.createImage("/end1.png");
            weaponImage = Image.createImage("/bat41.png");
            cursorImage = Image.createImage("/bat40.png");
            poleImage0 = Image.createImage("/p0.png");
            poleImage1 = Image.createImage("/p1.png");
            panelImage = Image.createImage("/splat.png");
            backdrop = Image.createImage("/sbg.png");
            overlay = Image.createImage("/m0.png");
          } break;
        }
      }
    }
    catch (Exception e)
    {
      // Any failure in the block stops the loading that follows it. The fields loaded so far are
      // kept.
      System.out.println("Error in image loading" + e);
    }
    // Play resumes on the next paint.
    paused = false;
  }
  
  /**
   * Counterpart of loadAssets. It closes the players and, during live play, drops the current
   * level's images so they can be collected, then pauses.
   */
  public final void releaseAssets()
  {
    try
    {
      closePlayers();
      // As in loadAssets, per-level assets are dropped only during live play.
      if(state == 0 && mode == 1)
      {
        switch (level)
        {
          case 1:
          {
            backdrop =  null;
            overlay = null;
            background = null;
            weaponImage = null;
            cursorImage = null;
            panelImage = null;
            bulletImage = null;
            fireImages = null;
            hitImages = null;
            duckLeftImages = null;
            duckRightImages = null;
            shootPlayer = null;
            correctPlayer = null;
            shootStream = null;
            correctStream = null;
            // System.gc() only requests a collection. Nulling the fields above is what makes the
            // images unreachable from this screen.
            System.gc();
          } break;
          case 2:
          {
            backdrop =  null;
            overlay = null;
            background = null;
            weaponImage = null;
            cursorImage = null;
            panelImage = null;
            bulletImage = null;
            hitImages = null;
            duckLeftImages = null;
            shootPlayer = null;
            correctPlayer = null;
            shootStream = null;
            correctStream = null;
            System.gc();
          } break;
          case 3:
          {
            backdrop =  null;
            overlay = null;
            background = null;
            panelImage = null;
            duckLeftImages = null;
            duckRightImages = null;
            cursorImage = null;
            shootPlayer = null;
            shootStream = null;
            System.gc();
          } break;
          case 4:
          {
            backdrop =  null;
            overlay = null;
            background = null;
            baseImage = null;
            bottomBackground = null;
            boxImage = null;
            endImage0 = null;
            endImage1 = null;
            weaponImage = null;
            cursorImage = null;
            poleImage0 = null;
            poleImage1 = null;
            panelImage = null;
            backdrop = null;
            overlay = null;
            shootPlayer = null;
            correctPlayer = null;
            shootStream = null;
            correctStream = null;
            System.gc();
          } break;
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("Error in image loading" + e);
    }
    // paint now draws only the pause band until loadAssets clears the flag again.
    paused = true;
  }
  
  /**
   * Closes both players and then both streams, skipping nulls. An IOException from the first
   * stream's close skips the second.
   */
  private void closePlayers()
  {
    try
    {
      if (shootPlayer != null) shootPlayer.close();
      if (correctPlayer != null) correctPlayer.close();
      if (shootStream != null) shootStream.close();
      if (correctStream != null) correctStream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Axis-aligned rectangle test using the two images' sizes, with each given point taken as that
   * image's top-left corner. The comparisons are inclusive, so edges that only touch count as
   * overlap. For example, a 10-pixel-wide image at x 0 and another at x 10 pass the horizontal
   * test.
   */
  private static boolean overlaps(Image animation, Image fixed, int animationX, int animationY, int fixedX, int fixedY)
  {
    boolean overlaps = false;
    int w1 = animation.getWidth();
    int h1 = animation.getHeight(); 
    int w2 = fixed.getWidth();
    int h2 = fixed.getHeight(); 
    if (animationX + w1 >= fixedX && animationX <= fixedX + w2 && fixedY + h2 >= animationY && animationY + h1 >= fixedY) overlaps = true;
    return overlaps;
  }
  
  /**
   * The main loop body. Each repaint draws the current screen and moves the state machine one step
   * forward.
   */
  public final void paint(Graphics g)
  {
    if (!paused)
    { 
      // blinkTick wraps from 1000 back to 0. On every tenth value, 0 included, the shared ticker's
      // count goes up by one.
      if (blinkTick < 1000) blinkTick++;
      else blinkTick = 0;
      if (blinkTick % 10 == 0) game.ticker.count++;
                
      // Clears a fixed 250 by 320 area to black before each frame.
      g.setColor(0,0,0);
      g.fillRect(0,0, 250, 320);
      // Routes on the screen `state`; case 0 then dispatches on `level` and `mode`.
      switch (state)
      {
        case 0: // game play
        {
          switch (level)
          {
            case 1:
            {
              // Level 1: the background is drawn first, under every mode.
              g.drawImage(background, 0, 0, g.TOP|g.LEFT);
              switch (mode) 
              { 
                // Mode 0 lasts a single paint. It resets the end-animation counters and moves on
                // to the attempt card (mode 10).
                case 0:
                { 
                  animFrame = 0;
                  holdTimer = 0;
                  state = 0;
                  mode = 10;
                } break;
                case 1:
                {
                  // Phases 0 and 1 only pass one paint each. Phase 2 swaps the card images for the
                  // play set, and phase 3 is the game itself.
                  switch (phase)
                  {
                    case 0:
                    {
                      phase = 1;
                    } break;
                    case 1:
                    { 
                      phase = 2;
                    } break;
                    case 2:
                    {
                      // The attempt-card images are dropped before the play images and players are
                      // loaded in their place.
                      backdrop = null; 
                      overlay = null;
                      System.gc();
                      
                      try
                      {
                        shootStream = getClass().getResourceAsStream("/shoot1.mid");
                        shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
                        shootPlayer.realize();
                      }
                      catch(IOException ioe)
                      {
                        System.out.println(""+ioe);
                      }
                      catch(MediaException me)
                      {
                        me.printStackTrace();
                      }
                      
                      try
                      {
                        correctStream = getClass().getResourceAsStream("/correct1.mid");
                        correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
                        correctPlayer.realize();
                      }
                      catch(IOException ioe)
                      {
                        System.out.println(""+ioe);
                      }
                      catch(MediaException me)
                      {
                        me.printStackTrace();
                      }
                      
                      // Any image failure is logged and phase 3 still starts, so a missing image
                      // shows up at its first draw.
                      try
                      {
                        weaponImage = Image.createImage("/gun.png");
                        gunRightImage = Image.createImage("/gunr.png");
                        gunLeftImage = Image.createImage("/gunl.png");
                        cursorImage = Image.createImage("/cursor.png");
                        panelImage = Image.createImage("/panel.png");
                        bulletImage = Image.createImage("/bullet.png");
                        Image.createImage("/dash.png");
                        Image.createImage("/imgscore.png");
                        backdrop = Image.createImage("/sbg.png");
                        overlay = Image.createImage("/m0.png");
                        fireImages = new Image[2];
                        hitImages = new Image[2];
                        fireImages[0] = Image.createImage("/fire0.png");
                        hitImages[0] = Image.createImage("/hit10.png");
                        fireImages[1] = Image.createImage("/fire1.png");
                        hitImages[1] = Image.createImage("/hit11.png");
                        duckLeftImages = new Image[5];
                        duckRightImages = new Image[5];
                        for (int i = 0; i < duckLeftImages.length; i++) if(i == 0)
                        {
                          duckLeftImages[i] = Image.createImage("/duckl"+i+".png");
                          duckRightImages[i] = Image.createImage("/duckr"+i+".png");
                        }
                        else
                        {
                          duckLeftImages[i] = Image.createImage("/duckl1.png");
                          duckRightImages[i] = Image.createImage("/duckr1.png");
                        }
                      }
                      catch (Exception e)
                      {
                        System.out.println("Error in image 0" + e);
                      }
                      phase = 3;
                    } break;
                    case 3:
                    {
                      // Moves the aim cursor 8 pixels per paint while a direction key is held. The
                      // vertical offset stays in -40 to 40 around the base line at 170, and the
                      // horizontal position stays half a cursor width inside each screen edge.
                      switch (moveDirection)
                      {
                        case 2:
                        {
                          if (playerY > -40) playerY = playerY - 8;
                        } break;
                        case 4:
                        {
                          if (playerX > cursorImage.getWidth()/2) playerX = playerX - 8;
                        } break;
                        case 6:
                        {
                          if (playerX < screenWidth - cursorImage.getWidth()/2) playerX = playerX + 8;
                        } break;
                        case 8:
                        {
                          if (playerY < 40) playerY = playerY + 8;
                        } break;
                      }
                      
                      // Targets are clipped to the strip from x 17 to x 227, so they appear and
                      // vanish inside the booth frame.
                      g.setClip(17, 0, 210, game.screenHeight);
                      // Entry 0 crosses left to right and entry 1 right to left. Each one has its
                      // own states but shares the `frame` counter.
                      for (int i = 0; i < duckStates.length; i++)
                      {
                        switch (i)
                        {
                          case 0:
                          {
                            // Target 0 moves 6 pixels per paint while the round runs. Once past
                            // the right edge it respawns at x -50 with its state, timer and hit
                            // sprite cleared.
                            if (roundState == 0)
                            {
                              if (duckX[i] < screenWidth) duckX[i] = duckX[i] + 6;
                              else
                              {
                                duckHitFlags[i] = 0;
                                duckStates[i] = 0;
                                duckTimers[i] = 0;
                                duckX[i] = -50;
                              }
                            }
                            switch (duckStates[i])
                            {
                              // State -1: already hit. The still frame is drawn until the target
                              // leaves the screen and respawns.
                              case -1:
                              {
                                g.drawImage(duckLeftImages[0], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                              } break;
                              // State 0 is a target that has not yet become active. In the left
                              // half it waits 6 paints and then rolls: Math.abs(nextInt() % 2)
                              // gives 0 (wait again) or 1 (activate). Once past the middle it is
                              // forced active.
                              case 0:
                              {
                                if (roundState == 0)
                                {
                                  if (duckX[i] < screenWidth/2)
                                  {
                                    if (duckTimers[i] < 5) duckTimers[i]++;
                                    else
                                    {
                                      duckTimers[i] = 0;
                                      duckStates[i] = Math.abs(random.nextInt() % 2);
                                    }
                                  }
                                  else duckStates[i] = 1;
                                }
                                g.drawImage(duckLeftImages[0], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                              } break;
                              // State 1 is the only hittable state. The frame wraps from 4 to 1,
                              // and the cursor is tested against the target's body box, which is
                              // offset from its drawn position.
                              case 1:
                              {
                                if (frame == 4) frame = 1;
                                g.drawImage(duckLeftImages[frame], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                                leftHit = overlaps(cursorImage, duckLeftImages[1], playerX, 170+playerY+5, duckX[i]+9, duckY[i]-duckLeftImages[1].getHeight()+14);
                                // A hit needs the overlap on the same paint as the shot
                                // (actionState 1). It scores 10 and switches to the hit sequence.
                                if (leftHit && actionState == 1)
                                {
                                  score = score + 10;
                                  duckTimers[i] = 0;
                                  duckStates[i] = 2;
                                  leftHit = false;
                                }
                                frame++;
                              } break;
                              // State 2 lasts one paint: it draws the flash over the target and
                              // starts the hit sound.
                              case 2:
                              {
                                if (frame == 4) frame = 1;
                                g.drawImage(duckLeftImages[frame], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                                g.drawImage(hitImages[0], duckX[i] + duckLeftImages[1].getWidth()/2, duckY[i]+5, g.BOTTOM|g.HCENTER);
                                if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
									try { correctPlayer.start();} catch (Exception e) { }
                                frame++;
                                duckStates[i] = 3;
                              } break;
                              // State 3 starts the rising hit sprite from the target's horizontal
                              // centre, then parks the target in state -1.
                              case 3:
                              {
                                duckHitX[i] = duckX[i] + duckLeftImages[0].getWidth()/2;
                                duckHitY[i] = duckY[i];
                                g.drawImage(duckLeftImages[0], duckX[i], duckY[i] + 5, g.LEFT | g.BOTTOM);
                                g.drawImage(hitImages[1], duckHitX[i], duckHitY[i], g.BOTTOM|g.HCENTER);
                                duckHitFlags[i] = 1;
                                duckStates[i] = -1;
                              } break;
                            }
                            // The hit sprite climbs 15 pixels per paint and is drawn while above y
                            // 70. From y 204 it is drawn at 204, 189, and so on up to 84, nine
                            // frames in all.
                            if (duckHitFlags[i] == 1)
                            {
                              if (duckHitY[i] > 70) 
                              {
                                g.drawImage(hitImages[1], duckHitX[i], duckHitY[i], g.BOTTOM|g.HCENTER);
                                duckHitY[i] = duckHitY[i] - 15;
                              }
                              else duckHitFlags[i] = 0;
                            }
                          } break;
                          // Target 1 moves 4 pixels per paint. It respawns at x 240 once its right
                          // edge has passed x 0.
                          case 1:
                          {
                            if (roundState == 0)
                            {
                              if (duckX[i] + duckLeftImages[0].getWidth() > 0) duckX[i] = duckX[i] - 4;
                              else
                              {
                                duckHitFlags[i] = 0;
                                duckStates[i] = 0;
                                duckTimers[i] = 0;
                                duckX[i] = 240;
                              }
                            }
                            switch (duckStates[i])
                            {
                              case -1:
                              {
                                g.drawImage(duckRightImages[0], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                              } break;
                              case 0:
                              {
                                if (roundState == 0)
                                {
                                  // Mirror of target 0: it waits and rolls while still in the
                                  // right half, and is forced active once past the middle.
                                  if ((duckX[i]) > screenWidth/2)
                                  {
                                    if (duckTimers[i] < 5) duckTimers[i]++;
                                    else
                                    {
                                      duckTimers[i] = 0;
                                      duckStates[i] = Math.abs(random.nextInt() % 2);
                                    }
                                  }
                                  else duckStates[i] = 1;
                                }
                                g.drawImage(duckRightImages[0], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                              } break;
                              case 1:
                              {
                                if (frame == 4) frame = 1;
                                g.drawImage(duckRightImages[frame], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                                rightHit = overlaps(cursorImage, duckRightImages[1], playerX, 170+playerY+5, duckX[i]+ 23, duckY[i]-duckRightImages[1].getHeight()+14);
                                // Target 1 scores only when leftHit is false at this point.
                                // leftHit keeps whatever target 0's state-1 branch last stored,
                                // and is cleared after target 0 scores.
                                if (!leftHit && rightHit && actionState == 1)
                                {
                                  score = score + 10;
                                  duckTimers[i] = 0;
                                  duckStates[i] = 2;
                                }
                                frame++;
                              } break;
                              case 2:
                              {
                                if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	try { correctPlayer.start();} catch (Exception e) { }
                                if (frame == 4) frame = 1;
                                g.drawImage(duckRightImages[frame], duckX[i], duckY[i]+5, g.LEFT | g.BOTTOM);
                                g.drawImage(hitImages[0], duckX[i] + duckRightImages[1].getWidth()/2, duckY[i]+5, g.BOTTOM|g.HCENTER);
                                duckStates[i] = 3;
                              } break;
                              case 3:
                              {
                                duckHitX[i] = duckX[i] + duckLeftImages[0].getWidth()/2;
                                duckHitY[i] = duckY[i];
                                g.drawImage(duckRightImages[0], duckX[i], duckY[i], g.LEFT | g.BOTTOM);
                                g.drawImage(hitImages[1], duckHitX[i], duckHitY[i], g.BOTTOM|g.HCENTER);
                                duckHitFlags[i] = 1;
                                duckStates[i] = -1;
                              } break;
                            }
                            if (duckHitFlags[i] == 1)
                            {
                              if (duckHitY[i] > 70) 
                              {
                                g.drawImage(hitImages[1], duckHitX[i], duckHitY[i], g.BOTTOM|g.HCENTER);
                                duckHitY[i] = duckHitY[i] - 15;
                              }
                              else duckHitFlags[i] = 0;
                            }
                          } break;
                        }
                      }
                      // The clip is restored to the full screen so the cursor, gun and HUD are not
                      // cut off.
                      g.setClip(0, 0, game.screenWidth, game.screenHeight);

                      // The cursor is drawn centred on the point that the movement code above
                      // limits.
                      g.drawImage(cursorImage, playerX, 170+playerY, g.VCENTER | g.HCENTER);
                      // A shot plays over three paints: the sound and first flash, the second
                      // flash, then a blank paint. Key 5 only fires from actionState 0, so shots
                      // are at least three paints apart.
                      switch (actionState)
                      {
                        case 1:
                        {
                        	if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                        		try { shootPlayer.start();} catch (Exception e) { }
                          g.drawImage(fireImages[0], playerX + 10-16, 210+playerY/4-8, g.TOP | g.LEFT);
                          actionState = 2;
                        } break; 
                        case 2:
                        {
                          g.drawImage(fireImages[1], playerX + 10-27, 210+playerY/4-15, g.TOP | g.LEFT);
                          actionState = 3;
                        } break;
                        case 3: actionState = 0; break; 
                      }
                      switch(roundState)
                      {
                        case 0:
                        {
                          // The clock drops one unit every 10 paints, so 60 units last 600 paints.
                          // Time running out or ammo reaching 0 ends the round.
                          if (frameCounter < 1000000) frameCounter++;
                          else frameCounter = 0;
                          if (frameCounter % 10 == 0)
                          {
                            if (timeLeft > 0) timeLeft--;
                            else roundState = 1;
                          }
                          if (ammo == 0) roundState = 1;

                          // The gun image follows the cursor's third of the screen. With a width
                          // of 240, x below 80 uses the left-leaning gun, x above 160 the
                          // right-leaning one, and anything between the centred one.
                          if (playerX < game.screenWidth/3) g.drawImage(gunLeftImage, playerX + 10, 230+playerY/4, g.TOP | g.LEFT);
                          else if (playerX>(game.screenWidth<<1)/3) g.drawImage(gunRightImage, playerX, 230+playerY/4, g.TOP | g.RIGHT);
                          else g.drawImage(weaponImage, playerX + 10, 230+playerY/4, g.TOP | g.HCENTER);

                          g.drawImage(panelImage, 0, screenHeight, g.BOTTOM|g.LEFT);
                          g.drawImage(bulletImage, screenWidth/20, 300, g.TOP | g.LEFT);
                          g.drawImage(tableImage, 144, 57, g.TOP|g.LEFT);
                          drawTimer(g);
                          drawAttempts(g);
                          drawScore(g);
                        } break;
                        case 1:
                        {
                          // Each hit scores 10, so score/10 is the hit count. For example, 150
                          // points from 20 shots gives accuracy 15*100/20 = 75 and totalPoints
                          // 150*75/100 = 112, using integer division throughout.
                          if(shotsFired>0)
                          {
                            accuracy = (score/10) * 100 / shotsFired;
                            totalPoints = score * accuracy / 100;
                          }
                          else
                          {
                            // With no shots fired the whole result is 0, score included.
                            score = 0;
                            accuracy = 0;
                            totalPoints = 0;
                          }
                          roundState = 2;
                        } break;
                        case 2:
                        {
                          // The panel starts off the bottom of the screen (offset 0) and rises 15
                          // pixels per paint. It reaches 300 after 20 paints, and roundState 3
                          // then holds it.
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          game.textRenderer.drawText(g, "Score:"+score, game.screenWidth/2, 245 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Acc%:"+accuracy, game.screenWidth/2, 260 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Total:"+totalPoints, game.screenWidth/2, 275 + screenHeight - slideOffset, g.TOP | g.HCENTER);

                          if (slideOffset < 300) slideOffset = slideOffset + 15;
                          else roundState = 3;
                        } break;
                        // Holds the panel at its final place. Key 5 in roundState 3 moves on to
                        // state 21.
                        case 3:
                        {
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          game.textRenderer.drawText(g, "Score:"+score, game.screenWidth/2, 245 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Acc%:"+accuracy, game.screenWidth/2, 260 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Total:"+totalPoints, game.screenWidth/2, 275 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                        } break;
                      }
                    } break;
                  }
                } break;
                // Attempt card: the "/imgattemptbg.png" and attempt-number images from state 220,
                // with a prompt bar at the bottom. Key 5 switches to mode 1.
                case 10: 
                {
                  g.drawImage(backdrop, screenWidth/2, 85, g.TOP | g.HCENTER);
                  g.drawImage(overlay, 148, 143, g.TOP | g.LEFT); 
                  g.setColor(0);
                  g.fillRect(0, screenHeight -20, screenWidth, 20);
                  game.textRenderer.drawText(g, "Press5/joystick", screenWidth/2, screenHeight-10, g.VCENTER | g.HCENTER);
                } break;
              }
            } break;
            
            // Level 2: six holes that targets rise from, hit with the keypad keys.
            case 2:
            {
              g.drawImage(background, 0, 0, g.TOP|g.LEFT);
              switch (mode) 
              {
                case 0: 
                { 
                  animFrame = 0;
                  holdTimer = 0;
                  state = 0;
                  mode = 10;
                } break;
                case 1:
                {
                  // The clock is drawn in every mode-1 phase, including the loading delay.
                  drawTimer(g);
                  switch (phase)
                  {
                    case 0: 
                    {
                      // Phase 0 waits 13 paints (slideOffset 0 to 65 in steps of 5), then loads
                      // the play set in one paint and resets slideOffset for the result panel.
                      if (slideOffset < 65) {slideOffset = slideOffset + 5;}
                      else
                      {
                        try
                        {
                          // The card images and any previous splat state are dropped before the
                          // play images are loaded.
                          backdrop = null; 
                          overlay = null;
                          headerImage = null;
                          splatImages = null;
                          hitTimers = null;
                          System.gc();
                          
                          try
                          {
                            shootStream = getClass().getResourceAsStream("/hit2.mid");
                            shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
                            shootPlayer.realize();
                          }
                          catch(IOException ioe)
                          {
                            System.out.println(""+ioe);
                          }
                          catch(MediaException me)
                          {
                            me.printStackTrace();
                          }
                          
                          try
                          {
                            correctStream = getClass().getResourceAsStream("/correct2.mid");
                            correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
                            correctPlayer.realize();
                          }
                          catch(IOException ioe)
                          {
                            System.out.println(""+ioe);
                          }
                          catch(MediaException me)
                          {
                            me.printStackTrace();
                          }
                          
                          backdrop = Image.createImage("/sbg.png");
                          overlay = Image.createImage("/m0.png");
                          weaponImage = Image.createImage("/bat1.png");
                          cursorImage = Image.createImage("/bat0.png");
                          panelImage = Image.createImage("/panel.png");
                          bulletImage = Image.createImage("/mallet.png");
                          Image.createImage("/dash.png");
                          Image.createImage("/imgscore.png");
                          hitImages = new Image[3];
                          duckLeftImages = new Image[3];
                          // Three target images are layered in states 1 to 4: image 0 alone when
                          // peeking, 0 and 1 when half up, and all three when fully up.
                          for (int i = 0;i<duckLeftImages.length;i++) duckLeftImages[i] = Image.createImage("/rat" + i + ".png");
                          hitImages[0] = Image.createImage("/hit20.png");
                          hitImages[1] = Image.createImage("/hit21.png");
                          hitImages[2] = Image.createImage("/hit11.png");
                          // All six holes use the same splat image. hitTimers is recreated as
                          // zeros here.
                          splatImages = new Image[6];
                          for (int i = 0; i < splatImages.length; i++)
                          splatImages[i] = Image.createImage("/bd1.png");
                          hitTimers = new int[6];
                        }
                        catch (Exception e)
                        {
                          System.out.println("Error in image 0" + e);
                        }
                        slideOffset = 0;
                        phase = 1;
                      }
                    } break;
                    case 1:
                    {
                      // The top indicator shows hitImages[0] while no key is being handled and
                      // hitImages[1] during a whack.
                      if (actionState == 0) g.drawImage(hitImages[0], 48, 41, g.TOP | g.LEFT);
                      else g.drawImage(hitImages[1], 48, 41, g.TOP | g.LEFT);
                      
                      // A hole's splat shows while its timer runs 1 to 5, one paint each, and is
                      // cleared at 6. A hit restarts it by setting it to 1.
                      if (hitTimers[0] != 0)
                      {
                        if (hitTimers[0] < 6)
                        {
                          g.drawImage(splatImages[0], 0, 107, g.TOP | g.LEFT);
                          hitTimers[0]++;
                        }
                        else hitTimers[0] = 0;
                      }
                      
                      if (hitTimers[1] != 0)
                      {
                        if (hitTimers[1] < 6)
                        {
                          g.drawImage(splatImages[1], 63, 107, g.TOP | g.LEFT);
                          hitTimers[1]++;
                        }
                        else hitTimers[1] = 0;
                      }
                      
                      if (hitTimers[2] != 0)
                      {
                        if (hitTimers[2] < 6)
                        {
                          g.drawImage(splatImages[2], 132, 109, g.TOP | g.LEFT);
                          hitTimers[2]++;
                        }
                        else hitTimers[2] = 0;
                      }
                      
                      if (hitTimers[3] != 0)
                      {
                        if (hitTimers[3] < 6)
                        {
                          g.drawImage(splatImages[3], -12, 149, g.TOP | g.LEFT);
                          hitTimers[3]++;
                        }
                        else hitTimers[3] = 0;
                      }
                      
                      if (hitTimers[4] != 0)
                      {
                        if (hitTimers[4] < 6)
                        {
                          g.drawImage(splatImages[4], 63, 154, g.TOP | g.LEFT);
                          hitTimers[4]++;
                        }
                        else hitTimers[4] = 0;
                      }
                      
                      if (hitTimers[5] != 0)
                      {
                        if (hitTimers[5] < 6)
                        {
                          g.drawImage(splatImages[5], 142, 155, g.TOP | g.LEFT);
                          hitTimers[5]++;
                        }
                        else hitTimers[5] = 0;
                      }
                      
                      // Per-hole cycle: 0 wait, 1 peek, 2 half up, 3 fully up, 4 half up, 5 down,
                      // then back to 0 with new random timings. State -1 marks a hit.
                      for (int i = 0; i < duckStates.length; i++)
                      {
                        switch (duckStates[i])
                        {
                          // A hit starts the hole's splat, scores 10 and re-rolls the hole's wait
                          // (0 to 39 paints) and up-time (0 to 19 paints). While the round is not
                          // running the hole stays at -1, and its splat keeps being restarted.
                          case -1:
                          {
                            switch (i)
                            {
                              case 0: hitTimers[0] = 1; break;
                              case 1: hitTimers[1] = 1; break;
                              case 2: hitTimers[2] = 1; break;
                              case 3: hitTimers[3] = 1; break;
                              case 4: hitTimers[4] = 1; break;
                              case 5: hitTimers[5] = 1; break;
                            }
                            if (roundState == 0)
                            {
                              score = score + 10;
                              duckTimers[i] = Math.abs(random.nextInt() % 40);
                              duckX[i] = Math.abs(random.nextInt() % 20);
                              duckY[i] = 0;
                              duckStates[i] = 0;
                            }
                          } break;
                          // The hole stays empty until its counter in duckY reaches its wait in
                          // duckTimers. The counter is then reused from 0 by state 3.
                          case 0:
                          {
                            if (roundState == 0)
                            {
                              if (duckY[i]<duckTimers[i]) duckY[i]++;
                              else
                              {
                                duckY[i] = 0;
                                duckStates[i] = 1;
                              }
                            }
                          } break;
                          // States 1, 2, 4 and 5 last one paint each. Only state 3 waits, so a
                          // target is visible for about 4 plus duckX paints.
                          case 1:
                          {
                            switch (i)
                            {
                              case 0: g.drawImage(duckLeftImages[0], 36, 116, g.TOP | g.LEFT); break;
                              case 1: g.drawImage(duckLeftImages[0], 104, 119, g.TOP | g.LEFT); break;
                              case 2: g.drawImage(duckLeftImages[0], 186, 118, g.TOP | g.LEFT); break;
                              case 3: g.drawImage(duckLeftImages[0], 26, 164, g.TOP | g.LEFT); break;
                              case 4: g.drawImage(duckLeftImages[0], 100, 165, g.TOP | g.LEFT); break;
                              case 5: g.drawImage(duckLeftImages[0], 181, 163, g.TOP | g.LEFT); break;
                            }
                            if (roundState == 0) duckStates[i] = 2;
                          } break;
                          case 2:
                          {
                            switch (i)
                            {
                              case 0: 
                              {
                                g.drawImage(duckLeftImages[0], 36, 106, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 11, 133, g.TOP | g.LEFT);
                              } break;
                              case 1: 
                              {
                                g.drawImage(duckLeftImages[0], 104, 109, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 79, 136, g.TOP | g.LEFT);
                              } break;
                              case 2:
                              {
                                g.drawImage(duckLeftImages[0], 186, 108, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 143, 135, g.TOP | g.LEFT);
                              } break;
                              case 3: 
                              {
                                g.drawImage(duckLeftImages[0], 26, 154, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 1, 181, g.TOP | g.LEFT);
                              } break;
                              case 4: 
                              {
                                g.drawImage(duckLeftImages[0], 100, 155, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 75, 182, g.TOP | g.LEFT);
                              } break;
                              case 5:
                              {
                                g.drawImage(duckLeftImages[0], 181, 153, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 156, 180, g.TOP | g.LEFT);
                              } break;
                            }
                            if (roundState == 0)
                            {
                              duckY[i] = 0;
                              duckStates[i] = 3;
                            }
                          } break;
                          // Fully up: stays until the counter in duckY reaches the up-time in
                          // duckX. For example, duckX 12 keeps it up for 13 paints.
                          case 3:
                          {
                            switch (i)
                            {
                              case 0:
                              {
                                g.drawImage(duckLeftImages[0], 36, 96, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 11, 123, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[2], 10, 136, g.TOP | g.LEFT);
                              } break;
                              case 1:
                              {
                                g.drawImage(duckLeftImages[0], 104, 99, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 79, 126, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[2], 78, 139, g.TOP | g.LEFT);
                              } break;
                              case 2: 
                              {
                                g.drawImage(duckLeftImages[0], 186, 98, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 143, 125, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[2], 142, 138, g.TOP | g.LEFT);
                              } break;
                              case 3:
                              {
                                g.drawImage(duckLeftImages[0], 26, 144, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 1, 171, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[2], 0, 184, g.TOP | g.LEFT);
                              } break;
                              case 4:
                              {
                                g.drawImage(duckLeftImages[0], 100, 145, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 75, 172, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[2], 74, 185, g.TOP | g.LEFT);
                              } break;
                              case 5:
                              {
                                g.drawImage(duckLeftImages[0], 181, 143, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 156, 170, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[2], 155, 183, g.TOP | g.LEFT);
                              } break;
                            }
                            if (roundState == 0)
                            {
                              if(duckY[i] < duckX[i]) duckY[i]++;
                              else
                              {
                                duckY[i] = 0;
                                duckStates[i] = 4;
                              }
                            }
                          } break;
                          case 4:
                          {
                            switch (i)
                            {
                              case 0:
                              {
                                g.drawImage(duckLeftImages[0], 36, 106, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 11, 133, g.TOP | g.LEFT);
                              } break;
                              case 1:
                              {
                                g.drawImage(duckLeftImages[0], 104, 109, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 79, 136, g.TOP | g.LEFT);
                              } break;
                              case 2:
                              {
                                g.drawImage(duckLeftImages[0], 186, 108, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 143, 135, g.TOP | g.LEFT);
                              } break;
                              case 3:
                              {
                                g.drawImage(duckLeftImages[0], 26, 154, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 1, 181, g.TOP | g.LEFT);
                              } break;
                              case 4:
                              {
                                g.drawImage(duckLeftImages[0], 100, 155, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 75, 182, g.TOP | g.LEFT);
                              } break;
                              case 5:
                              {
                                g.drawImage(duckLeftImages[0], 181, 153, g.TOP | g.LEFT);
                                g.drawImage(duckLeftImages[1], 156, 180, g.TOP | g.LEFT);
                              } break;
                            }
                            if (roundState == 0) duckStates[i] = 5;
                          } break;
                          // Going down ends the cycle without scoring and re-rolls the timings the
                          // same way a hit does.
                          case 5:
                          {
                            switch (i)
                            {
                              case 0: g.drawImage(duckLeftImages[0], 36, 116, g.TOP | g.LEFT); break;
                              case 1: g.drawImage(duckLeftImages[0], 104, 119, g.TOP | g.LEFT); break;
                              case 2: g.drawImage(duckLeftImages[0], 186, 118, g.TOP | g.LEFT); break;
                              case 3: g.drawImage(duckLeftImages[0], 26, 164, g.TOP | g.LEFT); break;
                              case 4: g.drawImage(duckLeftImages[0], 100, 165, g.TOP | g.LEFT); break;
                              case 5: g.drawImage(duckLeftImages[0], 181, 163, g.TOP | g.LEFT); break;
                            }
                            if (roundState == 0)
                            {
                              duckTimers[i] = Math.abs(random.nextInt() % 40);
                              duckX[i] = Math.abs(random.nextInt() % 20);
                              duckY [i]= 0;
                              duckStates[i] = 0;
                            }
                          } break;
                        }
                      }
                      
                      // actionState 0 sweeps the idle cursor across the top at 8 pixels per paint,
                      // bouncing off both edges. Values 1 to 6 are whacks on holes 0 to 5, set by
                      // keys 1 to 6.
                      switch (actionState)
                      {
                        case 0:
                        {
                          g.drawImage(cursorImage, playerX, playerY, g.TOP | g.LEFT);
                          if (roundState == 0)
                          {
                            switch (direction)
                            {
                              case 0:
                              {
                                if (playerX + cursorImage.getWidth() < screenWidth) playerX = playerX + 8;
                                else direction = 1;
                              } break;
                              case 1:
                              {
                                if (playerX > 0) playerX = playerX - 8;
                                else direction = 0;
                              } break;
                            }
                          }
                        } break;
                        // Hole 0 (key 1). Paint 1 shows the raised mallet, and paint 2 strikes and
                        // checks the hole. Any state above 0 (peek through down) counts as a hit,
                        // while waiting (0) or already hit (-1) does not. On a hit paint 3 holds
                        // the strike for one more paint.
                        case 1: 
                        {
                          switch(subAction)
                          {
                            case 0:
                            {
                              g.drawImage(cursorImage, 48, 31, g.TOP | g.LEFT);
                              if (roundState == 0) subAction = 1;
                            } break;
                            case 1:
                            {
                              g.drawImage(weaponImage, 32, 92, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                if (duckStates[0] > 0)
                                {
                                  duckStates[0] = -1;
                                  subAction = 2;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                            		try { correctPlayer.start();} catch (Exception e) { }
                                }
                                else
                                {
                                  // A miss returns to idle at once and plays the shot player's
                                  // sound as the miss sound.
                                  actionState = 0;
                                  subAction = 0;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	try { shootPlayer.start();} catch (Exception e) { }
                                }
                              }
                            } break;
                            case 2: 
                            {
                              g.drawImage(weaponImage, 32, 92, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                actionState = 0;
                                subAction = 0;
                              }
                            } break;
                          }
                        } break;
                        // Hole 1 (key 2), same three-paint whack as hole 0 at this hole's screen
                        // position.
                        case 2:
                        {
                          switch(subAction)
                          {
                            case 0:
                            {
                              g.drawImage(cursorImage, 113, 56, g.TOP | g.LEFT);
                              if (roundState == 0) subAction = 1;
                            } break;
                            case 1:
                            {
                              g.drawImage(weaponImage, 98, 92, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                if(duckStates[1] > 0)
                                {
                                  duckStates[1] = -1;
                                  subAction = 2;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	try { correctPlayer.start();} catch (Exception e) { }
                                }
                                else
                                {
                                  actionState = 0;
                                  subAction = 0;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                              	    try { shootPlayer.start();} catch (Exception e) { }
                                }
                              }
                            } break;
                            case 2:
                            {
                              g.drawImage(weaponImage, 98, 92, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                actionState = 0;
                                subAction = 0;
                              }
                            } break;
                          }
                        } break;
                        // Hole 2 (key 3), same three-paint whack.
                        case 3:
                        {
                          switch(subAction)
                          {
                            case 0:
                            {
                              g.drawImage(cursorImage, 177, 56, g.TOP | g.LEFT);
                              if (roundState == 0) subAction = 1;
                            } break;
                            case 1:
                            {
                              g.drawImage(weaponImage, 162, 92, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                if(duckStates[2] > 0)
                                {
                                  duckStates[2] = -1;
                                  subAction = 2;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                            		try { correctPlayer.start();} catch (Exception e) { }
                                }
                                else
                                {
                                  actionState = 0;
                                  subAction = 0;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	try { shootPlayer.start();} catch (Exception e) { }
                                }
                              }
                            } break;
                            case 2:
                            { 
                              g.drawImage(weaponImage, 162, 92, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                actionState = 0;
                                subAction = 0;
                              }
                            } break;
                          }
                        } break;
                        // Hole 3 (key 4), same three-paint whack.
                        case 4:
                        {
                          switch(subAction)
                          {
                            case 0:
                            {
                              g.drawImage(cursorImage, 37, 102, g.TOP | g.LEFT);
                              if (roundState == 0) subAction = 1;
                            } break;
                            case 1:
                            {
                              g.drawImage(weaponImage, 22, 138, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                if(duckStates[3] > 0)
                                {
                                  duckStates[3] = -1;
                                  subAction = 2;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                            		try { correctPlayer.start();} catch (Exception e) { }
                                }
                                else
                                {
                                  actionState = 0;
                                  subAction = 0;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	 try { shootPlayer.start();} catch (Exception e) { }
                                }
                              }
                            } break;
                            case 2: 
                            {
                              g.drawImage(weaponImage, 22, 138, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                actionState = 0;
                                subAction = 0;
                              }
                            } break;
                          }
                        } break;
                        // Hole 4 (key 5), same three-paint whack.
                        case 5:
                        {
                          switch(subAction)
                          {
                            case 0:
                            {
                              g.drawImage(cursorImage, 138, 77, g.TOP | g.LEFT);
                              if (roundState == 0) subAction = 1;
                            } break;
                            case 1:
                            {
                              g.drawImage(weaponImage, 98, 138, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                if(duckStates[4] > 0)
                                {
                                  duckStates[4] = -1;
                                  subAction = 2;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	try { correctPlayer.start();} catch (Exception e) { }
                                }
                                else
                                {
                                  actionState = 0;
                                  subAction = 0;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                    try { shootPlayer.start();} catch (Exception e) { }
                                }
                              }
                            } break;
                            case 2:
                            { 
                              g.drawImage(weaponImage, 98, 138, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                actionState = 0;
                                subAction = 0;
                              }
                            } break;
                          }
                        } break;
                        // Hole 5 (key 6), same three-paint whack.
                        case 6:
                        {
                          switch(subAction)
                          {
                            case 0:
                            {
                              g.drawImage(cursorImage, 188, 102, g.TOP | g.LEFT);
                              if (roundState == 0) subAction = 1;
                            } break;
                            case 1:
                            {
                              g.drawImage(weaponImage, 173, 138, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                if(duckStates[5] > 0)
                                {
                                  duckStates[5] = -1;
                                  subAction = 2;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	try { correctPlayer.start();} catch (Exception e) { }
                                }
                                else
                                {
                                  actionState = 0;
                                  subAction = 0;
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                	 try { shootPlayer.start();} catch (Exception e) { }
                                }
                              }
                            } break;
                            case 2:
                            { 
                              g.drawImage(weaponImage, 173, 138, g.TOP | g.LEFT);
                              if (roundState == 0)
                              {
                                actionState = 0;
                                subAction = 0;
                              }
                            } break;
                          }
                        } break;
                      }
                      
                      switch (roundState)
                      {
                        case 0:
                        {
                          // Same clock as level 1: one unit per 10 paints, and the round ends on
                          // time or ammo.
                          if (frameCounter < 1000000) frameCounter++;
                          else frameCounter = 0;
                          if (frameCounter % 10 == 0)
                          {
                            if (timeLeft > 0) timeLeft--;
                            else roundState = 1;
                          }
                          if(ammo == 0) roundState = 1;

                          g.drawImage(panelImage, 0, screenHeight, g.BOTTOM|g.LEFT);
                          g.drawImage(bulletImage, 13, 300, g.TOP | g.LEFT);
                          drawTimer(g);
                          drawAttempts(g);
                          drawScore(g);
                        } break;
                        case 1:
                        {
                          // Same accuracy rule as level 1: hits are score/10. For example, 8 hits
                          // (80 points) from 10 whacks gives 80 percent and a total of 64.
                          if(shotsFired>0)
                          {
                            accuracy = (score/10) * 100 / shotsFired;
                            totalPoints = score * accuracy / 100;
                          }
                          else
                          {
                            score = 0;
                            accuracy = 0;
                            totalPoints = 0;
                          }
                          roundState = 2;
                        } break;
                        case 2:
                        {
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          game.textRenderer.drawText(g, "Score:"+score, game.screenWidth/2, 245 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Acc%:"+accuracy, game.screenWidth/2, 260 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Total:"+totalPoints, game.screenWidth/2, 275 + screenHeight - slideOffset, g.TOP | g.HCENTER);

                          if (slideOffset < 300) slideOffset = slideOffset + 15;
                          else roundState = 3;
                        } break;
                        case 3:
                        {
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          game.textRenderer.drawText(g, "Score:"+score, game.screenWidth/2, 245 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Acc%:"+accuracy, game.screenWidth/2, 260 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Total:"+totalPoints, game.screenWidth/2, 275 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                        } break;
                      }
                    } break;
                  }
                } break;
                    
                // Attempt card, with the clock also shown.
                case 10: 
                { 
                  g.drawImage(backdrop, screenWidth/2, 85, g.TOP | g.HCENTER);
                  g.drawImage(overlay, 148, 143, g.TOP | g.LEFT); 
                  g.setColor(0);
                  g.fillRect(0, screenHeight -20, screenWidth, 20);
                  game.textRenderer.drawText(g, "Press5/joystick", screenWidth/2, screenHeight-10, g.VCENTER | g.HCENTER);
                  drawTimer(g);
                } break;
              }
            } break;
            
            // Level 3: a momentum meter game where stage measures who is winning the push.
            case 3:
            {
              g.drawImage(background, 0, 0, g.TOP|g.LEFT);
              switch (mode) 
              {
                case 0:
                { 
                  animFrame = 0;
                  holdTimer = 0;
                  state = 0;
                  mode = 10;
                } break;
                case 1:
                {
                  switch (phase)
                  {
                    case 0:
                    {
                      // Phase 0 shows the header for 13 paints, then swaps in the play set,
                      // including the eight wrestler poses and the opponent faces.
                      if (slideOffset < 65)
                      {
                        g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                        slideOffset = slideOffset + 5;
                      }
                      else
                      {
                        try
                        {
                          backdrop = null; 
                          overlay = null;
                          powerImage = null;
                          eyeImages = null;
                          bloodImages = null;
                          System.gc();

                          try
                          {
                            shootStream = getClass().getResourceAsStream("/press.mid");
                            shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
                            shootPlayer.realize();
                          }
                          catch(IOException ioe)
                          {
                            System.out.println(""+ioe);
                          }
                          catch(MediaException me)
                          {
                            me.printStackTrace();
                          }

                          panelImage = Image.createImage("/panel1.png");
                          Image.createImage("/imgscore.png");
                          cursorImage = Image.createImage("/arrowd.png");
                          backdrop = Image.createImage("/sbg.png");
                          overlay = Image.createImage("/m0.png");
                          powerImage = Image.createImage("/power.png");
                          eyeImages = new Image[3];
                          duckRightImages = new Image[8];
                          duckLeftImages = new Image[2];
                          for (int i = 0;i<duckLeftImages.length;i++) duckLeftImages[i] = Image.createImage("/m" + i + ".png");
                          for (int j = 0;j<duckRightImages.length;j++) duckRightImages[j] = Image.createImage("/h" + j + ".png");
                          bloodImages = new Image[3];
                          for (int i = 0; i < bloodImages.length; i++) bloodImages[i] = Image.createImage("/bloodfall"+(i+1)+".png");
                        }
                        catch (Exception e)
                        {
                          System.out.println("Error in image 0" + e);
                        }
                        // Play starts on the next paint.
                        phase = 1;
                      }
                    } break;
                    case 1:
                    {
                      g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                      switch (roundState)
                      {
                        case 0:
                        {
                          // stage picks the pose and position of both sprites, from -4 (pushed
                          // out) to 4 (won). swayOffset adds one pixel of jitter in the middle
                          // stages.
                          switch (stage)
                          {
                            // Lost: the pose is held for 21 paints, then state 21 ends the
                            // attempt.
                            case -4:
                            {
                              g.drawImage(duckLeftImages[0], 68, 96, g.TOP | g.LEFT);
                              // Random roll repeated in every stage. Until chargeTimer lands on 5,
                              // it is re-rolled to 0 to 99 each paint. While it is 5, holdTimer
                              // counts up to 15, after which holdTimer drops to 5 and chargeTimer
                              // to 0.
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[7], 19 + swayOffset, 214, g.TOP | g.LEFT);
                              animFrame++;
                              if(animFrame > 20) 
                              {
                                state = 21;
                                animFrame = 0;
                                holdTimer = 0;
                              }
                            } break;

                            // A one-paint step into the lost pose that also restarts the -4 delay.
                            case -3:
                            {
                              g.drawImage(duckLeftImages[0], 68, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[7], 19 + swayOffset, 214, g.TOP | g.LEFT);
                              animFrame = 0;
                              stage = -4;
                            } break;

                            // Stages -2 and -1 place the opponent further ahead. animFrame keeps
                            // cycling from 0 to 81.
                            case -2:
                            {
                              g.drawImage(duckLeftImages[0], 64, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[6], 46 + swayOffset, 214, g.TOP | g.LEFT);
                              animFrame = animFrame > 80 ? 0 : animFrame+1;
                            } break;

                            case -1:
                            {
                              g.drawImage(duckLeftImages[0], 62, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[5], 64 + swayOffset, 199, g.TOP | g.LEFT);
                              animFrame = animFrame > 80 ? 0 : animFrame+1;
                            } break;

                            case 0:
                            {
                              g.drawImage(duckLeftImages[0], 60, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[0], 74 + swayOffset, 188, g.TOP | g.LEFT);
                            } break;

                            // Stages 1 and 2: over a cycle of 202 paints, the opponent's face
                            // flips every 8 paints during the first 41 and stays on image 1 after
                            // that.
                            case 1:
                            {
                              if (animFrame <= 40 && animFrame % 16 >= 8) g.drawImage(duckLeftImages[0], 64, 96, g.TOP | g.LEFT);
                              else g.drawImage(duckLeftImages[1], 64, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[2], 74 + swayOffset, 197, g.TOP | g.LEFT);
                              animFrame = animFrame > 200 ? 0 : animFrame+1;
                            } break;

                            case 2:
                            {
                              if (animFrame <= 40 && animFrame % 16 >= 8)  g.drawImage(duckLeftImages[0], 64, 96, g.TOP | g.LEFT);
                              else g.drawImage(duckLeftImages[1], 64, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[3], 72 + swayOffset, 216, g.TOP | g.LEFT);
                              animFrame = animFrame > 200 ? 0 : animFrame+1;
                            } break;

                            // A one-paint step into the winning pose that restarts animFrame.
                            case 3:
                            {
                              if (animFrame <= 40 && animFrame % 16 >= 8) g.drawImage(duckLeftImages[0], 64, 96, g.TOP | g.LEFT);
                              else g.drawImage(duckLeftImages[1], 64, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[4], 76, 217, g.TOP | g.LEFT);
                              stage = 4;
                              animFrame = 0;
                            } break;

                            // Won: the pose is held for 21 paints, then roundState 1 records the
                            // result.
                            case 4: 
                            {
                              g.drawImage(duckLeftImages[1], 64, 96, g.TOP | g.LEFT);
                              if(chargeTimer == 5 && holdTimer < 5) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 10) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer < 15) holdTimer++;
                              else if(chargeTimer == 5 && holdTimer == 15)
                              {
                                holdTimer = 5;
                                chargeTimer = 0;
                              }
                              else chargeTimer = Math.abs(random.nextInt() % 100);
                              g.drawImage(duckRightImages[4], 76, 217, g.TOP | g.LEFT);
                              animFrame++;
                              if(animFrame > 20) 
                              {
                                roundState = 1;
                                animFrame = 0;
                                holdTimer = 0;
                              }
                            } break;
                          }
                          g.drawImage(panelImage, 0, screenHeight, g.BOTTOM|g.LEFT);

                          // The player's bar is revealed from the left, in proportion to powerFill
                          // out of 60. For example, powerFill 30 shows the left half of the bar.
                          g.setClip(0, 305, (powerFill*powerBarImage1.getWidth())/60, powerBarImage1.getHeight());  
                          g.drawImage(powerBarImage1, 0, 305, g.TOP | g.LEFT);
                          // The opponent's bar at x 145 is revealed from its right end, in
                          // proportion to powerDown out of 60.
                          g.setClip(145+powerBarImage2.getWidth()-(powerDown*powerBarImage2.getWidth()/60), 305, (powerDown*powerBarImage2.getWidth())/60, powerBarImage1.getHeight());  
                          g.drawImage(powerBarImage2, 145, 305, g.TOP | g.LEFT);

                          g.setClip(0, 0, game.screenWidth, game.screenHeight);
                          // Each cursor slot is 24*129/96 pixels, about 32, wide. For example,
                          // playerX 2 puts the arrow's centre at 102 + 64 - 2 = 164, the same
                          // centre as the targetSlot 1 marker (131 + 32 - 2 = 161, which is 6
                          // pixels wide).
                          g.drawImage(cursorImage, 102+(playerX*24*129/96)-2, 50, g.BOTTOM | g.HCENTER);
                          g.drawImage(powerImage, 100, 49, g.TOP | g.LEFT);

                          //Changing position and Power Meter.....
                          if (stage > -4 && stage < 4)
                          {
                            // The meter logic runs only between the end stages. The clock counts
                            // only while nobody is pushing (actionState 0 or 1), and running out
                            // of time forces the lost stage.
                            if (actionState < 2)
                            {
                              if (frameCounter < 1000000) frameCounter++;
                              else frameCounter = 0;
                              if (frameCounter % 10 == 0)
                              {
                                if (timeLeft > 0) timeLeft--;
                                else
                                {
                                  stage = -4;
                                  animFrame = 0;
                                }
                              }
                            }

                            if (swayOffset < 1) swayOffset++;
                            else swayOffset = 0;
                            switch (actionState)
                            {
                              case 0:
                              {
                                // The opponent waits 6*aimLimit paints (24 to 48), then raises its
                                // meter by one twelfth. roundCounter (1 to 5) sets which multiple
                                // of 12 it fills to.
                                switch (aimPhase)
                                {
                                  case 0:
                                  {
                                    if (aimCounter < aimLimit*6) aimCounter++;
                                    else if(roundCounter < 5)
                                    {
                                      roundCounter++;
                                      aimPhase = 1;
                                    }
                                    g.setColor(0,0,0);
                                  } break;
                                  case 1:
                                  {
                                    // Raises powerDown by 1 per paint to 12 times roundCounter. It
                                    // then re-rolls aimLimit and waits again.
                                    switch (roundCounter)
                                    {
                                      case 1:
                                      {
                                        if (powerDown < 12) powerDown++;
                                        else
                                        {
                                          aimCounter = 0;
                                          aimLimit = Math.abs(random.nextInt() % 5) + 4;
                                          aimPhase = 0;
                                        }
                                      } break;
                                      case 2:
                                      {
                                        if (powerDown < 24) powerDown++;
                                        else
                                        {
                                          aimCounter = 0;
                                          aimLimit = Math.abs(random.nextInt() % 5) + 4;
                                          aimPhase = 0;
                                        }
                                      } break;
                                      case 3:
                                      {
                                        if (powerDown < 36) powerDown++;
                                        else
                                        {
                                          aimCounter = 0;
                                          aimLimit = Math.abs(random.nextInt() % 5) + 4;
                                          aimPhase = 0;
                                        }
                                      } break;
                                      case 4:
                                      {
                                        if (powerDown < 48) powerDown++;
                                        else
                                        {
                                          aimCounter = 0;
                                          aimLimit = Math.abs(random.nextInt() % 5) + 4;
                                          aimPhase = 0;
                                        }
                                      } break;
                                      // The fifth step fills the opponent's meter to 60 and starts
                                      // its push (actionState 3).
                                      case 5:
                                      {
                                        if (powerDown < 60) powerDown++;
                                        else
                                        {
                                          aimCounter = 0;
                                          aimLimit = Math.abs(random.nextInt() % 5) + 4;
                                          aimPhase = 0;
                                          actionState = 3;
                                        }
                                      } break;
                                    }
                                  } break;
                                }
                              } break;
                              case 1: 
                              {
                                // An aligned press raises chargeLevel. The player's bar then fills
                                // 2 per paint to 12 times chargeLevel: from 24 to 36 for
                                // chargeLevel 3, which takes 6 paints. Filling to 60 on the fifth
                                // press starts the push (actionState 2).
                                switch (chargeLevel)
                                {
                                  case 1:
                                  {
                                    if (powerFill < 12) powerFill = powerFill + 2;
                                    else actionState = 0;
                                  } break;
                                  case 2:
                                  {
                                    if (powerFill < 24) powerFill = powerFill + 2;
                                    else actionState = 0;
                                  } break;
                                  case 3:
                                  {
                                    if (powerFill < 36) powerFill = powerFill + 2;
                                    else actionState = 0;
                                  } break;
                                  case 4:
                                  {
                                    if (powerFill < 48) powerFill = powerFill + 2;
                                    else actionState = 0;
                                  } break;
                                  case 5:
                                  {
                                    if (powerFill < 60) powerFill = powerFill + 2;
                                    else actionState = 2;
                                  } break;                               
                                }
                              } break;		
                              // Push: "Press '0'" flashes on 2 of every 4 paints. The bar drains 1
                              // per paint, about 60 paints from full, while releases of key 0 are
                              // counted. The shot player's start() is called on every paint of the
                              // drain.
                              case 2:
                              {
                                if (frameCounter < 1000000) frameCounter++;
                                else frameCounter = 0;
                                if (frameCounter % 4 < 2)   
                                {
                                  g.setColor(0, 0, 0);
                                  g.fillRect(screenWidth/2 - 40, screenHeight/2 - 4, 80, 15);
                                  game.textRenderer.drawText(g, "Press '0'", screenWidth/2, screenHeight/2 - 8, g.TOP | g.HCENTER);
                                  animFrame = 0; 
                                }
                                if (powerFill > 0)
                                {
                                  if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                            		try { shootPlayer.start();} catch (Exception e) { }
                                  powerFill--;
                                }
                                else
                                {
                                	if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                                    	try { shootPlayer.start();} catch (Exception e) { }
                                	// The push wins a stage only if the releases exceed
                                	// aimThreshold. For example, with aimThreshold 12, 13 releases
                                	// moves stage up by one, but 12 does not. swayOffset is reset
                                	// to the unshifted sprite.
                                	if (pressCount > aimThreshold && stage < 3)
                                  	{
                                    	swayOffset = 0;
                                    	stage++;
                                  	}
                                	// After a push the player starts again from chargeLevel 0,
                                	// with a new threshold of 10 to 15.
                                	chargeLevel = 0;
                                	aimThreshold = Math.abs(random.nextInt() % 6)+10;
                                	pressCount = 0;
                                	actionState = 0;
                                }
                              } break;
                              // The opponent's push drains its meter 1 per paint, then moves stage
                              // down one, never below -3, and restarts its count from roundCounter
                              // 0.
                              case 3:
                              {
                                if (powerDown > 0) powerDown--;
                                else
                                {
                                  if (stage > -3)
                                  {
                                    stage--;
                                    swayOffset = 0;
                                  }
                                  roundCounter = 0;
	                              actionState = 0;
                                }
                              } break;
                            }
                          }

                          g.drawImage(tableImage, 5, 39, g.TOP | g.LEFT);
                          drawTimer(g);

                          //Power Bar Movement.....
                          if (stage > -3 && stage < 3)
                          {
                            // The meter cursor moves only in stages -2 to 2 and while the player
                            // is idle or filling, so it freezes during pushes.
                            if (actionState == 0 || actionState == 1)
                            {
                              switch (swayDirection)
                              {
                                case 0:
                                {
                                  // Rightward the cursor moves every other paint through moveStep,
                                  // leftward every paint. Going from slot 0 to 4 takes 8 paints
                                  // and coming back takes 4.
                                  if (playerX < 4)
                                  {
                                    if (moveStep == 0)
                                    {
                                      playerX++;
                                      moveStep++;
                                    }
                                    else moveStep = 0;
                                  }
                                  else swayDirection = 1;
                                } break;
                                case 1:
                                {
                                  if (playerX > 0) playerX--;
                                  else swayDirection = 0;
                                } break;
                              }
                            }
                          }

                          // The target-slot marker turns black while the player is filling or
                          // pushing and green when a new press can be made.
                          switch (actionState)
                          {
                            case 1:
                            case 2:
                            {
                              g.setColor(0,0,0);
                              g.fillRect(131+((24*targetSlot*129/96))-2, 50, 6, 10);
                            } break;
                            case 0:
                            case 3:
                            {
                              g.setColor(0,255,0); 
                              g.fillRect(131+((24*targetSlot*129/96))-2, 50, 6, 10);
                            } break;
                          }
                        } break;

                        // The one-paint win step: the time left becomes the result.
                        case 1:
                        {
                          g.drawImage(duckLeftImages[1], 56, 92, g.TOP | g.LEFT);
                          g.drawImage(duckRightImages[3], 89, 189, g.TOP | g.LEFT);

                          g.drawImage(panelImage, 0, screenHeight, g.BOTTOM|g.LEFT);
                          totalPoints = timeLeft;
                          roundState = 2;
                        } break;

                        case 2:
                        {
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          game.textRenderer.drawText(g, "You Win", game.screenWidth/2, 250 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Your Score:"+totalPoints, game.screenWidth/2, 270 + screenHeight - slideOffset, g.TOP | g.HCENTER);

                          if (slideOffset < 300) slideOffset = slideOffset + 15;
                          else roundState = 3;
                        } break;

                        case 3:
                        {
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          game.textRenderer.drawText(g, "You Win", game.screenWidth/2, 250 + screenHeight - slideOffset, g.TOP | g.HCENTER);
                          game.textRenderer.drawText(g, "Your Score:"+totalPoints, game.screenWidth/2, 270 + screenHeight - slideOffset, g.TOP | g.HCENTER);

                        } break;
                      }
                    } break;
                  }
                } break;
                case 10: 
                { 
                  g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                  g.drawImage(backdrop, screenWidth/2, 85, g.TOP | g.HCENTER);
                  g.drawImage(overlay, 148, 143, g.TOP | g.LEFT); 
                  g.setColor(0);
                  g.fillRect(0, screenHeight - 20, screenWidth, 20);
                  game.textRenderer.drawText(g, "Press5/joystick", screenWidth/2, screenHeight-10, g.VCENTER | g.HCENTER);
                } break;
              }
            } break;
            
            // Level 4: charge up, then stop the bouncing cursor over the target. The scene scrolls
            // to show how high the strike went.
            case 4:
            {
              switch (mode) 
              { 
                case 0:
                {
                  animFrame = 0;
                  holdTimer = 0;
                  state = 0;
                  mode = 10;
                } break;
                case 1:
                {
                  // The static tower scene is redrawn under every phase of mode 1.
                  g.drawImage(background, 0, 0, g.TOP|g.LEFT);
                  g.drawImage(baseImage, 0, game.screenHeight, g.BOTTOM|g.LEFT);

                  g.drawImage(bottomBackground, 72, -39, g.TOP|g.LEFT);
                  g.drawImage(bottomBackground, 72, 32, g.TOP|g.LEFT);
                  g.drawImage(boxImage, 95, 106, g.TOP|g.LEFT);

                  g.drawImage(robotImage, 66, 170, g.TOP|g.LEFT);

                  switch (phase)
                  {
                    case 0:
                    {
                      // Phase 0 shows the header for 13 paints, then loads the play set and both
                      // players and resets slideOffset.
                      if (slideOffset < 65)
                      {
                        g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                        slideOffset = slideOffset + 5;
                      }
                      else
                      {
                        try
                        {
                          backdrop = null; 
                          overlay = null;
                          System.gc();
                          // The second eye images are made by mirroring the first, so only one eye
                          // file per pair is read.
                          eyeImages = new Image[2];
                          eyeImages[0] = Image.createImage("/eye.png");
                          eyeImages[1] = mirrorImage(eyeImages[0]);
                          blinkEyeImages = new Image[2];
                          blinkEyeImages[0] = Image.createImage("/eye1.png");
                          blinkEyeImages[1] = mirrorImage(blinkEyeImages[0]);
                          endImage0 = Image.createImage("/end0.png");
                          endImage1 = Image.createImage("/end1.png");
                          weaponImage = Image.createImage("/bat41.png");
                          cursorImage = Image.createImage("/bat40.png");
                          poleImage0 = Image.createImage("/p0.png");
                          poleImage1 = Image.createImage("/p1.png");
                          panelImage = Image.createImage("/splat.png");
                          backdrop = Image.createImage("/sbg.png");
                          overlay = Image.createImage("/m0.png");
                          
                          try
                          {
                            shootStream = getClass().getResourceAsStream("/hit4.mid");
                            shootPlayer = Manager.createPlayer(shootStream, "audio/midi");
                            shootPlayer.realize();
                          }
                          catch(IOException ioe)
                          {
                            System.out.println(""+ioe);
                          }
                          catch(MediaException me)
                          {
                            me.printStackTrace();
                          }
                          
                          try
                          {
                            correctStream = getClass().getResourceAsStream("/up4.mid");
                            correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
                            correctPlayer.realize();
                          }
                          catch(IOException ioe)
                          {
                            System.out.println(""+ioe);
                          }
                          catch(MediaException me)
                          {
                            me.printStackTrace();
                          }
                          
                        }
                        catch (Exception e)
                        {
                          System.out.println("Error in image 0" + e);
                        }
                        slideOffset = 0;
                        phase = 1;
                      }
                    } break;
                    case 1:
                    {
                      // Five background tiles are stacked upward, tile i at y = scrollOffset -
                      // i*screenHeight. Only tiles whose top lies from -screenHeight up to just
                      // under screenHeight are drawn.
                      for (int i =0;i<5;i++)
                        if((0-i*screenHeight)+scrollOffset >= -screenHeight && (0-i*screenHeight)+scrollOffset < screenHeight) g.drawImage(background, 0, (0-i*screenHeight)+scrollOffset, g.TOP|g.LEFT);
                      g.drawImage(baseImage, 0, game.screenHeight+scrollOffset, g.BOTTOM|g.LEFT);
                      g.drawImage(robotImage, 66, 170+scrollOffset, g.TOP|g.LEFT);
                      
                      // Height scale: mark j sits 71 pixels above mark j-1 and reads j followed by
                      // 0 (j=12 reads "120"). 71 pixels per 10 points matches the final rule
                      // totalPoints = scrollOffset*170/1200.
                      for(int j=0;j<17;j++)
                      {
                        if(27-j*71+scrollOffset >= -screenHeight/2 && 27-j*71+scrollOffset< screenHeight+screenHeight/2)
                        {
                          if(j>=0 && j<=9)
                          {
                            g.drawImage(digitImages[j], game.screenWidth-digitImages[0].getWidth(), 90-j*71+scrollOffset, g.TOP|g.RIGHT);
                            g.drawImage(digitImages[0], game.screenWidth-5, 90-j*71+scrollOffset, g.TOP|g.RIGHT);
                          }
                          else
                          {
                            g.drawImage(digitImages[1], game.screenWidth-5-(digitImages[0].getWidth()<<1), 90-j*71+scrollOffset, g.TOP|g.RIGHT);
                            g.drawImage(digitImages[j-10], game.screenWidth-5-digitImages[0].getWidth(), 90-j*71+scrollOffset, g.TOP|g.RIGHT);
                            g.drawImage(digitImages[0], game.screenWidth-5, 90-j*71+scrollOffset, g.TOP|g.RIGHT);
                            // On marks j 10 to 16, a fixed "170" label at y -1106 is drawn as
                            // well.
                            g.drawImage(digitImages[1], game.screenWidth-5-(digitImages[0].getWidth()<<1), -1106+scrollOffset, g.TOP|g.RIGHT);
                            g.drawImage(digitImages[7], game.screenWidth-5-digitImages[0].getWidth(), -1106+scrollOffset, g.TOP|g.RIGHT);
                            g.drawImage(digitImages[0], game.screenWidth-5, -1106+scrollOffset, g.TOP|g.RIGHT);
                          }
                          g.drawImage(bottomBackground, 72, 27-j*71+scrollOffset+5, g.TOP|g.LEFT);
                        }
                      }
                      
                      // The end target comes into view near the top of the scale. With a screen
                      // height of 320 it appears once scrollOffset reaches 1087 and switches to
                      // endImage0 with blinking eyes from 1184.
                      if(33 - (screenHeight<<2)+scrollOffset >= -screenHeight/2)
                      {
                        if((94 - (screenHeight<<2)+scrollOffset+ 131 - 23) >= 106) 
                        {
                          g.drawImage(endImage0, 89, 90 - (screenHeight<<2)+scrollOffset, g.TOP|g.LEFT);   
                          g.drawImage(blinkEyeImages[0], 73+28, 55 - (screenHeight<<2)+scrollOffset+80, g.TOP|g.LEFT);
                          g.drawImage(blinkEyeImages[1], 73+55, 55 - (screenHeight<<2)+scrollOffset+80, g.TOP|g.LEFT);
                        }
                        else
                        {
                          g.drawImage(endImage1, 89, 10 - (screenHeight<<2)+scrollOffset+80, g.TOP|g.LEFT);
                          g.drawImage(eyeImages[0], 73+28, 54 - (screenHeight<<2)+scrollOffset+80, g.TOP|g.LEFT);
                          g.drawImage(eyeImages[1], 73+55, 54 - (screenHeight<<2)+scrollOffset+80, g.TOP|g.LEFT);
                        }
                      }
                      // The box is drawn last in the scene, over the scale and tiles.
                      g.drawImage(boxImage, 95, 106, g.TOP|g.LEFT);
                      
                      // 0 is charging and aiming, 1 the strike, 2 scoring, 3 the scroll up, and 4
                      // the result panel.
                      switch (actionState)
                      {
                        case 0:
                        {
                          // Charge decays by 6 every third paint, not below 0. For example, 50
                          // drops to 44.
                          if (frameCounter < 1000000) frameCounter++;
                          else frameCounter = 0;
                          if (frameCounter % 3 == 0)
                          {
                            if(chargeLevel > 6) chargeLevel = chargeLevel-6;
                            else chargeLevel = 0;
                          }
                          g.drawImage(cursorImage, playerX, playerY, g.TOP | g.LEFT);
                          // The cursor bounces inside x 17 to 177 and y 100 to 150. It is clamped
                          // back and the matching velocity is reversed.
                          if(playerX < 17)
                          {
                            playerX = 17;
                            velocityX  = -velocityX;
                          }
                          if(playerX > 177)
                          {
                            playerX = 177;
                            velocityX  = -velocityX;
                          }
                          if(playerY < 100)
                          {
                            playerY = 100;
                            velocityY  = -velocityY;
                          }
                          if(playerY > 150)
                          {
                            playerY = 150;
                            velocityY  = -velocityY;
                          }
                          // Speed grows with charge: the step is velocity times chargeLevel/30 +
                          // 1. A full charge of 204 gives 7 times 2, which is 14 pixels per paint.
                          playerX = playerX + (velocityX*((chargeLevel/30)+1));
                          playerY = playerY + (velocityY*((chargeLevel/30)+1));
                          g.drawImage(poleImage1, 211, 5+scrollOffset, g.TOP | g.LEFT);
                          // The filled pole is clipped to a height that shrinks as charge grows. A
                          // charge of 204 leaves 305 - 300 = 5 pixels.
                          g.setClip(211, 0+scrollOffset, 29, 305+scrollOffset-((chargeLevel*300)/204));
                          g.drawImage(poleImage0, 211, 5+scrollOffset, g.TOP | g.LEFT);
                        } break;
                        case 1:
                        {
                          g.drawImage(weaponImage, playerX-15, playerY+35, g.TOP | g.LEFT);
                          g.drawImage(poleImage1, 211, 5+scrollOffset, g.TOP | g.LEFT);
                          g.setClip(211, 0+scrollOffset, 29, 305+scrollOffset-((chargeLevel*300)/204));
                          g.drawImage(poleImage0, 211, 5+scrollOffset, g.TOP | g.LEFT);
                          // The impact point is a fixed offset (22, 52) from where the strike
                          // image is drawn, so updateHitZone tests the strike's tip and not the
                          // cursor's corner.
                          targetX = playerX-15+22;
                          targetY = playerY+35+52;
                          actionState = 2;
                        } break;
                        case 2:
                        {
                          if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                        		try { shootPlayer.start();} catch (Exception e) { }
                          g.drawImage(weaponImage, playerX-15, playerY+35, g.TOP | g.LEFT);
                          g.drawImage(poleImage1, 211, 5+scrollOffset, g.TOP | g.LEFT);
                          g.setClip(211, 0+scrollOffset, 29, 305+scrollOffset-((chargeLevel*300)/204));
                          g.drawImage(poleImage0, 211, 5+scrollOffset, g.TOP | g.LEFT);
                          updateHitZone();
                          // Charge, scaled to 0 to 1200, is multiplied by (hitZone+1)/5. For
                          // example, charge 204 on ring 4 gives 1200, and charge 102 on ring 2
                          // gives 600*3/5 = 360. A miss keeps a fifth.
                          score = (chargeLevel*1200/204)*(hitZone+1)/5;
                          if (game.mainCanvas.menuItems[2].equals("SOUND ON"))
                      		try { correctPlayer.start();} catch (Exception e) { }
                          actionState = 3;
                        } break;
                        case 3:
                        {
                          g.drawImage(cursorImage, playerX, playerY+scrollOffset, g.TOP | g.LEFT);
                          // Scrolls 10 pixels per paint until within 10 of the score, then snaps
                          // to it exactly.
                          if (scrollOffset < score-10) scrollOffset = scrollOffset + 10;
                          else
                          {
                            scrollOffset = score;
                            // The height becomes the result: 1200 gives 170 and 360 gives
                            // 360*170/1200 = 51.
                            totalPoints = (scrollOffset*170)/1200;
                            actionState = 4;
                          }
                        } break;
                        // Slides the result panel up 15 per paint. At 300, roundState 3 lets key 5
                        // end the attempt.
                        case 4:
                        {
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          drawTotal(g);

                          if (slideOffset < 300) slideOffset = slideOffset + 15;
                          else roundState = 3;
                          g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                        } break;
                        case 5:
                        {
                          roundState = 3;
                          g.drawImage(overlay, 53, 144 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          g.drawImage(backdrop, 28, 229 + screenHeight - slideOffset, g.TOP | g.LEFT);
                          drawTotal(g);
                        } break;
                      }
                      // The clip left by the pole drawing is reset, so the header is drawn in full
                      // on top.
                      g.setClip(0,0,screenWidth,screenHeight);
                      g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                    } break;
                  }
                } break;
                
                // Attempt card drawn over the static tower scene.
                case 10: 
                { 
                  g.drawImage(background, 0, 0, g.TOP|g.LEFT);
                  g.drawImage(baseImage, 0, game.screenHeight, g.BOTTOM|g.LEFT);

                  g.drawImage(bottomBackground, 72, -39, g.TOP|g.LEFT);
                  g.drawImage(bottomBackground, 72, 32, g.TOP|g.LEFT);
                  g.drawImage(boxImage, 95, 103, g.TOP|g.LEFT);

                  g.drawImage(robotImage, 66, 170, g.TOP|g.LEFT);
                  g.drawImage(headerImage, screenWidth/2, 0, g.TOP | g.HCENTER);
                  g.drawImage(backdrop, screenWidth/2, 85, g.TOP | g.HCENTER);
                  g.drawImage(overlay, 148, 143, g.TOP | g.LEFT); 
                  g.setColor(0);
                  g.fillRect(0, screenHeight - 20, screenWidth, 20);
                  game.textRenderer.drawText(g, "Press5/joystick", screenWidth/2, screenHeight-10, g.VCENTER | g.HCENTER);
                } break;
              }
            } break;
          }
        } break;
        
        // Scorecard: the menu background is loaded here if an earlier step left it null. It lists
        // each level's best and the total.
        case 1: // Scorecard Screen
        {
          try
          {
            if (background == null) background = Image.createImage("/menubg.png");
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          g.drawImage(background, 0, 0, g.TOP | g.LEFT);
          g.drawImage(titleImage, game.screenWidth/2, 63, g.TOP | g.HCENTER);
          game.textRenderer.drawText(g, "Scorecard", game.screenWidth/2, 138, g.TOP | g.HCENTER);
          // Rows start at y 168 and step 15, one per level name from the main canvas.
          for (int i = 0;i<4;i++)
            game.textRenderer.drawText(g, game.mainCanvas.gameNames[i]+":"+levelScores[i], game.screenWidth/2, 123 + i*15 + 45, g.TOP | g.HCENTER);
          game.textRenderer.drawText(g, "Total Score: " + totalScore, game.screenWidth/2, 228, g.TOP | g.HCENTER);
          game.textRenderer.drawText(g, "Back(#)", game.screenWidth - 60, game.screenHeight - 30, g.TOP | g.LEFT);
        } break;
        
        // Rules screen for the upcoming level, drawn over the menu background loaded in state 22.
        case 2: // Game Information Screen
        {
          g.setColor(0,0,0);
          g.fillRect(0,0,250,320);
          g.drawImage(backdrop, 0, 0, g.TOP | g.LEFT);
          g.drawImage(titleImage, game.screenWidth/2, 37, g.TOP | g.HCENTER);
          // Level names are zero-based in the main canvas, hence level-1.
          game.textRenderer.drawText(g, game.mainCanvas.gameNames[level-1]+"", game.screenWidth/2, 125, g.TOP | g.HCENTER);
          game.textRenderer.drawText(g, "Press5/joystick", screenWidth/2, screenHeight-15, g.VCENTER | g.HCENTER);
          switch (level)
          {
            case 1:
            {
              game.mainCanvas.textLines = new String[]{"Use your mobile keypad ", 
                                      "to shoot as many evil ", 
                                      "robots as you can in ", 
                                      "60 seconds. You have 3 ", 
                                      "attempts and your best ",
                                      "attempt score is carried ",
                                      "forward to the total ", 
                                      "scorecard."};
              game.mainCanvas.drawPagedText(g, game.mainCanvas.textLines, 150, 8, 15);
            } break;
            case 2:
            {
              game.mainCanvas.textLines = new String[]{"Use the mallet to whack ", 
                                      "the brains of the evil ", 
                                      "robots that pop up. Press ", 
                                      "the corresponding number ", 
                                      "on the hole where the evil ",
                                      "robot appear to give them ",
                                      "a sound whack. You have ", 
                                      "60 seconds per attempt ", 
                                      "and the best of 3 attempt ", 
                                      "scores is carried forward ",
                                      "to the total scorecard."};
              game.mainCanvas.drawPagedText(g, game.mainCanvas.textLines, 160, 7, 15);
            } break;
            case 3:
            {
              game.mainCanvas.textLines = new String[]{"Press the joystick / 5 ",
                                      "when the arrow is over ",
                                      "the bar in the momentum ",
                                      "meter to build up your ",
                                      "power. When the power ",
                                      "meter is full, rapidly ",
                                      "press '0' to push against", 
                                      "your opponent. You have ", 
                                      "3 attempts and your best ",
                                      "attempt score is carried ",
                                      "forward to the total ", 
                                      "scorecard"};
              game.mainCanvas.drawPagedText(g, game.mainCanvas.textLines, 160, 7, 15);
            } break;
            case 4:
            {
              game.mainCanvas.textLines = new String[]{"Press joystick / 5 to ",
                                      "rapidly build up your ",
                                      "power meter. When you ",
                                      "have built up enough ",
                                      "power, time yourself ",
                                      "perfectly and press '0' ",
                                      "to punch the target in ", 
                                      "the centre. You have 3 ", 
                                      "attempts and your best ",
                                      "attempt score is carried ",
                                      "forward to the total ", 
                                      "scorecard"};
              game.mainCanvas.drawPagedText(g, game.mainCanvas.textLines, 160, 7, 15);
            } break;
          }
          
        } break;
        
        // End of attempt: closes the players, drops the level's images, finishes the result and
        // advances attempt, level or game. All of this happens in one paint, and the next paint
        // shows the new state.
        case 21:
        {
          closePlayers();
          switch(level)
          {
            case 1:
            {
              background = null;
              weaponImage = null;
              cursorImage = null;
              panelImage = null;
              bulletImage = null;
              fireImages = null;
              hitImages = null;
              duckLeftImages = null;
              duckRightImages = null;
              shootPlayer = null;
              correctPlayer = null;
              shootStream = null;
              correctStream = null;
              System.gc();
            } break;
            case 2:
            {
              background = null;
              weaponImage = null;
              cursorImage = null;
              panelImage = null;
              bulletImage = null;
              hitImages = null;
              duckLeftImages = null;
              shootPlayer = null;
              correctPlayer = null;
              shootStream = null;
              correctStream = null;
              System.gc();
              // Recomputes level 2's result from score and shotsFired with the same rule used in
              // roundState 1.
              if(shotsFired>0)
              {
                accuracy = (score/10) * 100 / shotsFired;
                totalPoints = score * accuracy / 100;
              }
              else
              {
                score = 0;
                accuracy = 0;
                totalPoints = 0;
              }
            } break;
            case 3:
            {
              background = null;
              panelImage = null;
              duckLeftImages = null;
              duckRightImages = null;
              cursorImage = null;
              shootPlayer = null;
              shootStream = null;
              powerImage = null;
              System.gc();
              // Level 3 scores the time left only when the attempt was won (stage above 0), and 0
              // otherwise.
              totalPoints = stage > 0 ? timeLeft : 0;
            } break;
            case 4:
            {
              background = null;
              baseImage = null;
              bottomBackground = null;
              boxImage = null;
              endImage0 = null;
              endImage1 = null;
              eyeImages = null;
              blinkEyeImages = null;
              weaponImage = null;
              cursorImage = null;
              poleImage0 = null;
              poleImage1 = null;
              panelImage = null;
              backdrop = null;
              overlay = null;
              shootPlayer = null;
              correctPlayer = null;
              shootStream = null;
              correctStream = null;
              powerImage = null;
              System.gc();
            } break;
          }
          // Keeps the best of the three attempts. A lower or equal result leaves the stored value.
          if (totalPoints > levelScores[level-1]) levelScores[level-1] = totalPoints;
          try
          {
            // Menu background and hand images are loaded for the next screens. State 220 replaces
            // them again before play.
            if (backdrop == null) backdrop = Image.createImage("/menubg.png");
            if (overlay == null) overlay = Image.createImage("/imghand.png");
          }
          catch (Exception e)
          {
            System.out.println("Error in image 220" + e);
          }
          
          // Attempts 1 and 2 go straight to the next attempt. After attempt 3 the next level
          // starts at attempt 1 through the loading and rules screens (222, 22, 2). After level 4
          // the scorecard is shown.
          if(attemptIndex < 3)
          {
            attemptIndex++;
            resetLevel();
            state = 220;
          }
          else if(level < 4)
          {
            level++;
            resetLevel();
            attemptIndex = 1;
            state = 222;
          }
          else
          {
            // Game total: the sum of the four per-level bests.
            totalScore = levelScores[0] + levelScores[1] + levelScores[2] + levelScores[3];
            state = 1;
          }
        } break;
        
        // Loads the rules screen's images. It is reached one paint after 222 has drawn
        // "Loading...".
        case 22:
        {
          background = null; 
          overlay = null;
          backdrop = null;
          System.gc();
          try
          {
            if (backdrop == null) backdrop = Image.createImage("/menubg.png");
            if (overlay == null) overlay = Image.createImage("/imghand.png");
            titleImage = Image.createImage("/menutitle.png");
          }
          catch (Exception e)
          {
            System.out.println("Error in image 220" + e);
          }
          state = 2;
        } break;
        
        // Leaves play for the main canvas, setting the game-wide state to 15.
        case 133:
        {
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          Carnival.state = 15;
          game.display.setCurrent(game.mainCanvas);
        } break;
        
        // Ends the whole game: finishes the session, clears the total and shows the main canvas
        // with its first item renamed "PLAY AGAIN".
        case 134:
        {
          game.session.finish();
          totalScore = 0;
          Carnival.state = 2;
          game.mainCanvas.menuCursor = 0;
          game.mainCanvas.menuItems[0] = "PLAY AGAIN";
          game.display.setCurrent(game.mainCanvas);
        } break;
        
        // Prepares an attempt: resets the level, then loads the card images and the level's header
        // or scene images. The path uses the attempt number, for example "/imgattempt2.png".
        case 220:
        {
          resetLevel();
          background = null;
          overlay = null;
          backdrop = null;
          System.gc();
          try
          {
            backdrop = Image.createImage("/imgattemptbg.png");
            background = Image.createImage("/gamebg"+level+".png");
            overlay = Image.createImage("/imgattempt"+attemptIndex+".png");
            switch (level)
            {
              case 1:
              {
                Image.createImage("/bg1l0.png");
                Image.createImage("/bg1r0.png");
                Image.createImage("/bg1l1.png");
                Image.createImage("/bg1r1.png");
                Image.createImage("/bg1l2.png");
                Image.createImage("/bg1r2.png");
              } break;
              case 2:
              {
                headerImage = Image.createImage("/header2.png");
              } break;
              case 3:
              {
                headerImage = Image.createImage("/header3.png");
              } break;
              case 4:
              {
                headerImage = Image.createImage("/header4.png");
                baseImage = Image.createImage("/base.png");
                bottomBackground = Image.createImage("/bbg.png");
                boxImage = Image.createImage("/box.png");
              } break;
            }
          }
          catch (Exception e)
          {
            System.out.println("Error in image 220" + e);
          }
          // resetLevel left mode at 0, so the next paint runs the setup step and then shows the
          // card.
          state = 0;
        } break;
        
        // Draws one "Loading..." frame before state 22 does the loading.
        case 222:
        {
          g.setColor(0,0,0);
          g.fillRect(0,0,250,320);
          game.textRenderer.drawText(g, "Loading...", game.screenWidth/2, game.screenHeight/2, g.TOP | g.HCENTER);
          state = 22;
        } break;
      }
    }
    else
    {
      // Paused view: a white band with "PAUSED" across the middle, and no game logic runs.
      g.setColor(255,255,255);
      g.fillRect(0,screenHeight/2 - 10, screenWidth, 20);
      g.setColor(0,0,0);
      game.largeFont.drawText(g,"PAUSED", screenWidth/2, screenHeight/2 - 10, g.TOP | g.HCENTER);
    }
  }

  /**
   * Key presses only set flags and counters. paint acts on them at its next run. Each negative
   * code is handled the same way as the keypad key listed beside it.
   */
  public final void keyPressed(int keyCode)
  {
    switch(keyCode)
    {
      case -5:case KEY_NUM5:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              switch (mode)
              {
                case 1:
                {
                  switch(level)
                  {
                    case 1:
                    {
                      if (phase == 3)
                      {
                        if (roundState == 0)
                        {
                          // A shot needs time left, ammo and no shot already animating. It counts
                          // toward accuracy whether it hits or not.
                          if(timeLeft>0 && ammo > 0 && actionState == 0)
                          {
                            shotsFired++;
                            ammo--;
                            actionState = 1;
                          }
                        }
                        else if (roundState == 3) state = 21;
                      }
                    } break;
                    case 2:
                    {
                      if (phase == 1)
                      {
                        if (roundState == 0)
                        {
                          // In level 2, key 5 whacks hole 4, the same as the matching branch under
                          // KEY_NUM5 in paint.
                          if(timeLeft>0 && actionState == 0 && ammo > 0)
                          {
                            shotsFired++;
                            ammo--;
                            subAction = 0;
                            actionState = 5;
                          }
                        }
                        else if (roundState == 3) state = 21;
                      }
                    } break;
                    case 3:
                    {
                      if (mode == 1 && phase == 1)
                      {
                        if (roundState == 0)
                        {
                          // A press counts only when the cursor slot (playerX - 1) equals the
                          // target slot, no move is in progress, and fewer than 5 presses have
                          // been made. For example, with targetSlot 1 the press must land while
                          // playerX is 2.
                          if(timeLeft>0 && stage > -3 && stage < 3 && actionState == 0 && (playerX-1) == targetSlot && chargeLevel < 5)
                          {
                            chargeLevel++;
                            actionState = 1;
                          }
                        }
                        else if (roundState == 3) state = 21;
                      }
                    } break;
                    case 4:
                    {
                      if (mode == 1 && phase == 1)
                      {
                        if (roundState == 0)
                        {
                          // In level 4, key 5 presses only advance the result. Charging is done on
                          // key release.
                          if (actionState == 5) state = 21;
                        }
                        else if (roundState == 3) state = 21;
                      }
                    } break;
                  }
                } break;
                // Any key 5 press on the attempt card starts play.
                case 10: mode = 1; break;
              }
            } break;
            // Scorecard: the counters follow the same rule as state 21. When reached from state 21
            // both are at their limits, so this goes to state 134.
            case 1:
            {
              if (attemptIndex < 3)
              {
                attemptIndex++;
                resetLevel();
                state = 220;
              }
              else if(level < 4)
              {
                attemptIndex = 1;
                level++;
                resetLevel();
                state = 220;
              }
              else state = 134;
            } break;
            // Rules screen: starts the attempt and resets the text paging.
            case 2: 
            {
              state = 220;
              game.mainCanvas.page = 0;
            } break;
          }
        }
      } break;
      // Key 0 strikes in level 4 while the cursor is still moving.
      case KEY_NUM0: 
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              if(mode == 1)
              {
                switch(level)
                {
                  case 4:
                  {
                    if (phase == 1)
                    {
                      if(roundState == 0)
                      {
                        if (actionState == 0) actionState = 1;
                      }
                    }
                  } break;
                }
              }
            } break;
          }
        }
      } break;
      // Key 1 whacks hole 0 in level 2, under the same conditions as the other hole keys.
      case KEY_NUM1:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 2:
                {
                  if (mode == 1 && phase == 1 && roundState == 0 && timeLeft>0 && actionState == 0 && ammo > 0)
                  {
                    shotsFired++;
                    ammo--;
                    subAction = 0;
                    actionState = 1;
                  }
                } break;
              }
            } break;
          }
        }
      } break;
      // Key 2 moves the level-1 cursor up while held, whacks hole 1 in level 2, and pages back on
      // the rules screen.
      case KEY_NUM2: case -1:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 1:
                {
                  switch (mode)
                  {
                    case 1:
                    {
                      if(phase == 3 && roundState == 0 && timeLeft > 0) moveDirection = 2;
                    } break;
                  }
                } break;
                case 2:
                {
                  if (mode == 1 && phase == 1 && roundState == 0 && timeLeft>0 && actionState == 0 && ammo > 0)
                  {
                    shotsFired++;
                    ammo--;
                    subAction = 0;
                    actionState = 2;
                  }
                } break;
              }
            } break;
            case 2: game.mainCanvas.page--; break;
          }
        }
      } break;
      // Key 3 whacks hole 2 in level 2.
      case KEY_NUM3:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 2:
                {
                  if (mode == 1 && phase == 1 && roundState == 0 && timeLeft>0 && actionState == 0 && ammo > 0)
                  {
                    shotsFired++;
                    ammo--;
                    subAction = 0;
                    actionState = 3;
                  }
                } break;
              }
            } break;
          }
        }
      } break;
      // Key 4 moves the level-1 cursor left while held and whacks hole 3 in level 2.
      case KEY_NUM4: case -3:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 1:
                {
                  switch (mode)
                  {
                    case 1:
                    { 
                      if(phase == 3 && roundState == 0 && timeLeft > 0) moveDirection = 4;
                    } break;
                  }
                } break;
                case 2:
                {
                  if (mode == 1 && phase == 1 && roundState == 0 && timeLeft>0 && actionState == 0 && ammo > 0)
                  {
                    shotsFired++;
                    ammo--;
                    subAction = 0;
                    actionState = 4;
                  }
                } break;
              }
            } break;
          }
        }
      } break;
      // Key 6 moves the level-1 cursor right while held and whacks hole 5 in level 2.
      case KEY_NUM6: case -4:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 1:
                {
                  switch (mode)
                  {
                    case 1:
                    { 
                      if(phase == 3 && roundState == 0 && timeLeft > 0) moveDirection = 6;
                    } break;
                  }
                } break;
                case 2:
                {
                  if (mode == 1 && phase == 1 && roundState == 0 && timeLeft>0 && actionState == 0 && ammo > 0)
                  {
                    shotsFired++;
                    ammo--;
                    subAction = 0;
                    actionState = 6;
                  }
                } break;
              }
            } break;
          }
        }
      } break;
      // Key 8 moves the level-1 cursor down while held and pages forward on the rules screen.
      case KEY_NUM8: case -2:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 1:
                {
                  switch (mode)
                  {
                    case 1:
                    { 
                      if(phase == 3 && roundState == 0 && timeLeft > 0) moveDirection = 8;
                    } break;
                  }
                } break;
              }
            } break;
            case 2: game.mainCanvas.page++; break;
          }
        }
      } break;
      // Unlike the other keys, this one is handled while paused, so it can also unpause. During
      // play it toggles the pause and repaints.
      case KEY_POUND: case -7:
      {
        switch(state)
        {
          case 0:
          {
            if(mode == 1)
            {
              switch(level)
              {
                case 1:
                {
                  if(phase == 3)
                  {
                    paused = !paused;
                    repaint();
                  }
                } break;
                case 2: case 3: case 4:
                {
                  if (phase == 1)
                  {
                    paused = !paused;
                    repaint();
                  }
                } break;
              }
            }
          } break;
          // On the rules screen it starts the attempt, the same as key 5.
          case 2: state = 220; game.mainCanvas.page = 0; break;
          // In any other state it skips ahead with the same attempt and level rule as key 5 on the
          // scorecard.
          default:
          {
            if (attemptIndex < 3)
            {
              attemptIndex++;
              resetLevel();
              state = 220;
            }
            else if(level < 4)
            {
              attemptIndex = 1;
              level++;
              resetLevel();
              state = 220;
            }
            else state = 134;
          } break;
        }
      } break;
      // Star quits to the main canvas, but only from live play.
      case KEY_STAR: case -6:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              if(mode == 1)
              {
                switch(level)
                {
                  case 1:
                  {
                    if(phase == 3) state = 133;
                  } break;
                  case 2: case 3: case 4:
                  {
                    if (phase == 1) state = 133;
                  } break;
                }
              }
            } break;
          }
        }
      } break;
    }
  }

  /**
   * Releases stop level-1 movement, charge level 4, and count pushes in level 3.
   */
  public final void keyReleased(int keyCode)
  {
    switch(keyCode)
    {
      case -1: case KEY_NUM2:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              switch(level)
              {
                case 1:
                {
                  // Releasing any of the four direction keys clears the movement, whichever
                  // direction was active.
                  if (phase == 3 && roundState == 0) moveDirection = 0;
                } break;
              }
            } break;
          }
        }
      } break;
      case -2: case KEY_NUM8:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              switch(level)
              {
                case 1:
                {
                  if (phase == 3 && roundState == 0) moveDirection = 0;
                } break;
              }
            } break;
          }
        }
      } break;
      case -5: case KEY_NUM5:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              switch(level)
              {
                case 4:
                {
                  if (mode == 1 && phase == 1 && roundState == 0 && actionState == 0)
                  {
                    // Each release adds 8 to the charge. From 196 upward it jumps to the 204 cap,
                    // so 196 is never stored: the 25th release from 0 reaches 204.
                    if (chargeLevel < 196) chargeLevel = chargeLevel+8;
                    else chargeLevel = 204;
                  }
                } break;
              }
            } break;
          }
        }
      } break;
      case KEY_NUM0: 
      {
        if(!paused)
        {
          switch(state)
          {
            case 0:
            {
              if(mode == 1)
              {
                switch(level)
                {
                  case 3:
                  {
                    if (phase == 1)
                    {
                      if(roundState == 0)
                      {
                        // Only releases during the push (actionState 2) count toward beating
                        // aimThreshold.
                        if (actionState == 2) pressCount++;
                      }
                    }
                  } break;
                }
              }
            } break;
          }
        }
      } break;
      case -4: case KEY_NUM6:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 1:
                {
                  if(phase == 3 && roundState == 0) moveDirection = 0;
                } break;
              }
            } break;
          }
        }
      } break;
      case -3: case KEY_NUM4:
      {
        if(!paused)
        {
          switch(state)
          {
            case 0: 
            {
              switch(level)
              {
                case 1:
                {
                  if(phase == 3 && roundState == 0) moveDirection = 0;
                } break;
              }
            } break;
          }
        }
      } break;
    }
  }
  
  /**
   * Draws the clock as two digits with a leading zero at a spot chosen per level. Values outside 0
   * to 99 draw nothing.
   */
  private void drawTimer(Graphics g)
  {
    int digitWidth = digitImages[0].getWidth();
    switch(level)
    {
      case 1: timerX = 155; timerY = 79; break;
      case 2: timerX = 100; timerY = 57; break;
      case 3: timerX = 17; timerY = 61; break;
    }
    // For example, 7 draws "07" and 42 draws "4" then "2".
    if ((timeLeft) >= 0 && (timeLeft) <= 9)
    {
      g.drawImage(digitImages[0], timerX, timerY, g.TOP|g.LEFT);
      g.drawImage(digitImages[(timeLeft)], timerX + digitWidth, timerY, g.TOP|g.LEFT);
    }        	
    else if ((timeLeft) >= 10 && (timeLeft) <= 99)
    {
      g.drawImage(digitImages[(timeLeft)/10], timerX, timerY, g.TOP|g.LEFT);
      g.drawImage(digitImages[(timeLeft)-((timeLeft)/10)*10], timerX + digitWidth, timerY, g.TOP|g.LEFT);
    }
  }
  
  /**
   * Draws score left-aligned from x 175 with up to four digits, each digit taken by subtracting
   * the higher places. For example, 347 gives 3, (347-300)/10 = 4 and 347-300-40 = 7. Negative
   * values or values above 9999 draw nothing.
   */
  private void drawScore(Graphics g)
  {
    int digitWidth = digitImages[0].getWidth();
    if ((score)>=0 && (score)<=9)
      g.drawImage(digitImages[(score)], 175, 300, g.TOP|g.LEFT);
    else if ((score)>=10 && (score)<=99)
    {
      g.drawImage(digitImages[(score)/10], 175, 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[(score)-((score)/10)*10], digitWidth+175, 300, g.TOP|g.LEFT);
    }
    else if ((score)>=100 && (score)<=999)
    {
      g.drawImage(digitImages[(score)/100], 175, 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[((score)-((score)/100)*100)/10], digitWidth+175, 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[(score)-((score)/100)*100-(((score)-((score)/100)*100)/10)*10], 175+(digitWidth<<1), 300, g.TOP|g.LEFT);
    }
    else if ((score)>=1000 && (score)<=9999)
    {
      g.drawImage(digitImages[(score)/1000], 175, 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[((score)-(((score)/1000)*1000))/100], digitWidth+175, 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[((score)-(((score)/1000)*1000) -(((score)-(((score)/1000)*1000))/100)*100)/10], 175+(digitWidth<<1), 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[((score)-(((score)/1000)*1000) -(((score)-(((score)/1000)*1000))/100)*100) -(((score)-(((score)/1000)*1000) 
                  -(((score)-(((score)/1000)*1000))/100)*100)/10)*10], 175+digitWidth*3, 300, g.TOP|g.LEFT);
    }
  }
  
  /**
   * Draws totalPoints on the level-4 result panel, moving with slideOffset. One, two and three
   * digits start at x 110, 100 and 90, 20 pixels apart. Values above 999 draw nothing.
   */
  private void drawTotal(Graphics g)
  {
    if ((totalPoints)>=0 && (totalPoints)<=9) g.drawImage(digitImages[(totalPoints)], 110, (250 + screenHeight - slideOffset)+10, g.TOP|g.LEFT);
    else if ((totalPoints)>=10 && (totalPoints)<=99)
    {
      g.drawImage(digitImages[(totalPoints)/10], 100, (250 + screenHeight - slideOffset)+10, g.TOP|g.LEFT);
      g.drawImage(digitImages[(totalPoints)-((totalPoints)/10)*10], 120, (250 + screenHeight - slideOffset)+10, g.TOP|g.LEFT);
    }
    else if ((totalPoints)>=100 && (totalPoints)<=999)
    {
      g.drawImage(digitImages[(totalPoints)/100], 90, (250 + screenHeight - slideOffset)+10, g.TOP|g.LEFT);
      g.drawImage(digitImages[((totalPoints)-((totalPoints)/100)*100)/10], 110, (250 + screenHeight - slideOffset)+10, g.TOP|g.LEFT);
      g.drawImage(digitImages[(totalPoints)-((totalPoints)/100)*100-(((totalPoints)-((totalPoints)/100)*100)/10)*10], 130, (250 + screenHeight - slideOffset)+10, g.TOP|g.LEFT);
    }
  }
  
  /**
   * Draws the remaining ammo as two digits with a leading zero, so 7 shows "07" and 50 shows "50".
   */
  private void drawAttempts(Graphics g)
  {
    int digitWidth = digitImages[0].getWidth();
    if (ammo >= 0 && ammo <= 9)
    {
      g.drawImage(digitImages[0], 33, 300, g.TOP|g.LEFT);
      g.drawImage(digitImages[ammo], digitWidth+33, 300, g.TOP|g.LEFT);
    }
    else if (ammo >= 10 &&ammo <= 99)
    {
      g.drawImage(digitImages[ammo/10], 33, 300,  g.TOP|g.LEFT);
      g.drawImage(digitImages[ammo-(ammo/10)*10], digitWidth+33, 300,  g.TOP|g.LEFT);
    }
  }
  
  /**
   * Returns a left-right mirror of the image. Each row is read into a buffer and written back
   * reversed. Pixels with the exact value 0 become opaque black and all others are copied
   * unchanged.
   */
  private static Image mirrorImage(Image img)
  {
    int width = img.getWidth();
    int height = img.getHeight();
    int[] rgbData = new int[width];                     
    int[] inverseRgbData = new int[width * height];
    Image inverseImage;
    
    for(int y=0; y<height; y++)
    {
      img.getRGB(rgbData, 0, width, 0, y, width, 1);
      for (int i=0;i<width; i++)
      {
        // Pixel i of row y goes to index y*width + (width - 1 - i). With width 4, pixel 0 of row 0
        // lands at 3 and pixel 3 at 0.
        if(rgbData[i]!=0) inverseRgbData[width+ y*width -i-1] = rgbData[i];
        else inverseRgbData[width+ y*width -i-1] = 0xff000000;
      }
    }    
    // The last argument keeps each pixel's alpha byte in the new image.
    inverseImage = Image.createRGBImage(inverseRgbData, width, height, true); 
    System.gc();
    return inverseImage;
  }
  
  /**
   * Maps the level-4 impact point to a ring score by checking 2-pixel horizontal bands of targetY
   * and then x ranges within the band. 0 is a miss, and inner ranges score up to 4. A point
   * matching no band is a miss.
   */
  private void updateHitZone()
  {
    // The top bands are narrow and score only ring 1, so a shallow strike gains little even on
    // centre.
    if (targetY  >  179 && targetY <=   181)
    {
      if(targetX >= 110 && targetX <=  130) hitZone = 1;
      else hitZone = 0;
    }
    else if (targetY  >  181 && targetY <=   183)
    {
      if(targetX >= 96 && targetX <=  144) hitZone = 1;
      else hitZone = 0;
    }
    else if (targetY  >  183 && targetY <=  185)
    {
      if(targetX >= 88 && targetX <=  152) hitZone = 1;
      else hitZone = 0;
    }
    else if (targetY  >  185 && targetY <=  187)
    {
      if((targetX >= 82 && targetX <= 102) || (targetX >= 138 && targetX <= 158)) hitZone = 1;
      else if(targetX > 102 && targetX < 138) hitZone = 2;
      else hitZone = 0;
    }
    else if(targetY  >  187 && targetY  <=  189)
    {
      if((targetX >= 78 && targetX <=  94) || (targetX >= 146 && targetX <=  162)) hitZone = 1;
      else if((targetX > 94 && targetX < 114) || (targetX > 126 && targetX < 146)) hitZone = 2;
      else if(targetX >=114 && targetX <=126) hitZone = 3;
      else hitZone = 0;
    }
    else if(targetY  >  189 && targetY  <=  191)
    {
      if((targetX >= 74 && targetX <=  88) || (targetX >= 152 && targetX <=  166)) hitZone = 1;
      else if((targetX > 88 && targetX < 106) || (targetX > 136 && targetX < 152)) hitZone = 2;
      else if(targetX >=106 && targetX <=136) hitZone = 3;
      else hitZone = 0;
    }
    else if(targetY  >  191 && targetY  <=  193)
    {
      if((targetX >= 70 && targetX <=  84) || (targetX >= 156 && targetX <=  170)) hitZone = 1;
      else if((targetX > 84 && targetX < 98) || (targetX > 142 && targetX < 156)) hitZone = 2;
      else if(targetX >= 98 && targetX <=142) hitZone = 3;
      else hitZone = 0;
    }
    else if(targetY  >  193 && targetY  <=  195)
    {
      // From here down to y 223 the centre range scores 4. For example, targetY 200 with targetX
      // 120 falls in the band above 199 and up to 201, inside 96 to 144, so hitZone becomes 4.
      if((targetX >=  66 && targetX <=  80) || (targetX >= 160 && targetX <= 174)) hitZone = 1;
      else if((targetX > 80 && targetX < 94) || (targetX > 146 && targetX < 160)) hitZone = 2;
      else if((targetX >= 94 && targetX < 112) || (targetX > 130 && targetX <= 146)) hitZone = 3;
      else if(targetX >= 112 && targetX <= 130) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  195 && targetY  <=  197)
    {
      if((targetX >= 64 && targetX <=  76) || (targetX >= 164 && targetX <= 176)) hitZone = 1;
      else if((targetX > 76 && targetX < 90) || (targetX > 150 && targetX < 164)) hitZone = 2;
      else if((targetX >= 90 && targetX < 104) || (targetX > 136 && targetX <= 150)) hitZone = 3;
      else if(targetX >= 104 && targetX <= 136) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  197 && targetY  <=  199)
    {
      if((targetX >= 62 && targetX <=  74) || (targetX >= 166 && targetX <= 178)) hitZone = 1;
      else if((targetX > 74 && targetX < 86) || (targetX > 154 && targetX < 166)) hitZone = 2;
      else if((targetX >= 86 && targetX < 100) || (targetX > 140 && targetX <= 154)) hitZone = 3;
      else if(targetX >= 100 && targetX <= 140) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  199 && targetY  <=  201)
    {
      if((targetX >= 60 && targetX <=  72) || (targetX >= 168 && targetX <= 180)) hitZone = 1;
      else if((targetX > 72 && targetX < 84) || (targetX > 156 && targetX < 168)) hitZone = 2;
      else if((targetX >= 84 && targetX < 96) || (targetX > 144 && targetX <= 156)) hitZone = 3;
      else if(targetX >= 96 && targetX <= 144) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  201 && targetY  <=  203)
    {
      if((targetX >= 58 && targetX <=  70) || (targetX >= 170 && targetX <= 182)) hitZone = 1;
      else if((targetX > 70 && targetX < 82) || (targetX > 158 && targetX < 170)) hitZone = 2;
      else if((targetX >= 82 && targetX < 94) || (targetX > 146 && targetX <= 158)) hitZone = 3;
      else if(targetX >= 94 && targetX <= 146) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  203 && targetY  <=  211)
    {
      if((targetX >= 56 && targetX <=  68) || (targetX >= 172 && targetX <= 184)) hitZone = 1;
      else if((targetX > 68 && targetX < 80) || (targetX > 160 && targetX < 172)) hitZone = 2;
      else if((targetX >= 80 && targetX < 92) || (targetX > 148 && targetX <= 160)) hitZone = 3;
      else if(targetX >= 92 && targetX <= 148) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  211 && targetY  <=  213)
    {
      if((targetX >= 56 && targetX <=  68) || (targetX >= 172 && targetX <= 184)) hitZone = 1;
      else if((targetX > 68 && targetX < 80) || (targetX > 160 && targetX < 172)) hitZone = 2;
      else if((targetX >= 80 && targetX < 94) || (targetX > 146 && targetX <= 160)) hitZone = 3;
      else if(targetX >= 94 && targetX <= 146) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  213 && targetY  <=  215)
    {
      if((targetX >= 56 && targetX <=  68) || (targetX >= 172 && targetX <= 184)) hitZone = 1;
      else if((targetX > 68 && targetX < 82) || (targetX > 158 && targetX < 172)) hitZone = 2;
      else if((targetX >= 82 && targetX < 96) || (targetX > 144 && targetX <= 158)) hitZone = 3;
      else if(targetX >= 96 && targetX <= 144) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  215 && targetY  <=  217)
    {
      if((targetX >= 56 && targetX <=  68) || (targetX >= 172 && targetX <= 184)) hitZone = 1;
      else if((targetX > 68 && targetX < 84) || (targetX > 156 && targetX < 172)) hitZone = 2;
      else if((targetX >= 84 && targetX < 98) || (targetX > 142 && targetX <= 156)) hitZone = 3;
      else if(targetX >= 98 && targetX <= 142) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  217 && targetY  <=  219)
    {
      if((targetX >= 56 && targetX <=  70) || (targetX >= 170 && targetX <= 184)) hitZone = 1;
      else if((targetX > 70 && targetX < 86) || (targetX > 154 && targetX < 170)) hitZone = 2;
      else if((targetX >= 86 && targetX < 102) || (targetX > 138 && targetX <= 154)) hitZone = 3;
      else if(targetX >= 102 && targetX <= 138) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  219 && targetY  <=  221)
    {
      if((targetX >= 58 && targetX <=  72) || (targetX >= 168 && targetX <= 182)) hitZone = 1;
      else if((targetX > 72 && targetX < 88) || (targetX > 152 && targetX < 168)) hitZone = 2;
      else if((targetX >= 88 && targetX < 106) || (targetX > 134 && targetX <= 152)) hitZone = 3;
      else if(targetX >= 106 && targetX <= 134) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  221 && targetY  <=  223)
    {
      if((targetX >= 60 && targetX <=  74) || (targetX >= 166 && targetX <= 180)) hitZone = 1;
      else if((targetX > 74 && targetX < 92) || (targetX > 148 && targetX < 166)) hitZone = 2;
      else if((targetX >= 92 && targetX < 114) || (targetX > 126 && targetX <= 148)) hitZone = 3;
      else if(targetX >= 114 && targetX <= 126) hitZone = 4;
      else hitZone = 0;
    }
    else if(targetY  >  223 && targetY  <=  225)
    {
      if((targetX >= 62 && targetX <=  76) || (targetX >= 164 && targetX <= 178)) hitZone = 1;
      else if((targetX > 76 && targetX < 96) || (targetX > 144 && targetX < 164)) hitZone = 2;
      else if((targetX >= 96  && targetX <= 144)) hitZone = 3;
      else hitZone = 0;
    }
    else if(targetY  >  225 && targetY  <=  227)
    {
      if((targetX >= 64 && targetX <=  78) || (targetX >= 162 && targetX <= 176)) hitZone = 1;
      else if((targetX > 78 && targetX < 100) || (targetX > 140 && targetX < 162)) hitZone = 2;
      else if((targetX >= 100  && targetX <= 140)) hitZone = 3;
      else hitZone = 0;
    }
    else if(targetY  >  227 && targetY  <=  229)
    {
      if((targetX >= 66 && targetX <=  84) || (targetX >= 156 && targetX <= 174)) hitZone = 1;
      else if((targetX > 84 && targetX < 110) || (targetX > 130 && targetX < 156)) hitZone = 2;
      else if((targetX >= 110  && targetX <= 130)) hitZone = 3;
      else hitZone = 0;
    }
    else if(targetY  >  229 && targetY  <=  231)
    {
      if((targetX  >=  68 && targetX <=  88) || (targetX >= 152 && targetX <= 172)) hitZone = 1;
      else if((targetX > 88 && targetX < 152)) hitZone = 2;
      else hitZone = 0;
    }
    else if (targetY  >  231 && targetY  <=  233)
    {
      if((targetX >= 72 && targetX <=  92) || (targetX >= 148 && targetX <= 168)) hitZone = 1;
      else if((targetX > 92 && targetX < 148)) hitZone = 2;
      else hitZone = 0;
    }
    else if (targetY  >  233 && targetY  <=  235)
    {
      if((targetX >= 76 && targetX <=  100) || (targetX >= 140 && targetX <= 164)) hitZone = 1;
      else if((targetX > 100 && targetX < 140)) hitZone = 2;
      else hitZone = 0;
    }
    else if (targetY  >  235 && targetY  <=  237)
    {
      if((targetX >= 80 && targetX <=  108) || (targetX >= 132 && targetX <= 160)) hitZone = 1;
      else if((targetX > 108 && targetX < 132)) hitZone = 2;
      else hitZone = 0;
    }
    else if (targetY  >  237 && targetY  <=  239)
    {
      if((targetX >= 86 && targetX <=  154))hitZone = 1;
      else hitZone = 0;
    }
    else if (targetY  >  239 && targetY  <=  241)
    {
      if((targetX >= 92 && targetX <=  148)) hitZone = 1;
      else hitZone = 0;
    }
    else if (targetY  >  239 && targetY  <=  241)
    {
      if((targetX >= 106 && targetX <=  134)) hitZone = 1;
      else hitZone = 0;
    }
    else hitZone = 0;
  }
  
  /**
   * Primes the current level's fields for a fresh attempt, then clears the state common to all
   * levels. It is called from state 220, state 21 and the key handlers before play starts.
   */
  public final void resetLevel()
  {
    switch(level)
    {
      case 1:
      {
        ammo = 50;
        playerX = screenWidth/2;
        playerY = 0;
        duckHitFlags = new int[2];
        duckHitX = new int[2];
        duckHitY = new int[2];
        duckStates = new int[2];
        duckTimers = new int[2];
        // Level 1 targets start just off their entry edges, target 0 on the left and target 1 at x
        // 240 on the right, on two lines.
        duckX = new int[]{-50, 240};
        duckY = new int[]{204, 169};
        timeLeft = 60;
      } break;
      case 2:
      {
        ammo = 50;
        playerX = 0;
        playerY = 188;
        swayOffset = 0;
        duckStates = new int[6];
        duckTimers = new int[6];
        duckX = new int[6];
        duckY = new int[6];
        // Level 2 holes each get a random wait of 0 to 39 paints and an up-time of 0 to 19.
        // Math.abs turns the negative remainders of nextInt() into the same range.
        for (int i = 0; i < duckTimers.length; i++)
        {
          duckTimers[i] = Math.abs(random.nextInt() % 40);
          duckX[i] = Math.abs(random.nextInt() % 20);
        }
        timeLeft = 60;
      } break;
      case 3:
      {
        playerX = 0;
        playerY = 135;
        chargeLevel = 0;
        roundCounter = 0;
        swayDirection = 0;
        stage = 0;
        powerFill = 0;
        powerDown = 0;
        pressCount = 0;
        // Opponent wait factor 4 to 8, push threshold 10 to 15, target slot 0 to 2. Level 3 also
        // gets 90 clock units instead of 60.
        aimLimit = Math.abs(random.nextInt() % 5)+4;
        aimThreshold = Math.abs(random.nextInt() % 6)+10;
        targetSlot = Math.abs(random.nextInt() % 3);
        aimPhase = 0;
        aimCounter = 0;
        timeLeft = 90;
      } break;
      case 4:
      {
        targetX = 0;
        targetY = 0;
        hitZone = 0;
        scrollOffset = 0;
        fallOffset = 0;
        chargeLevel = 0;
        startX = Math.abs(random.nextInt() % 20)+1;
        startY = Math.abs(random.nextInt() % 5)+1;
        // Level 4 starts on an 8-pixel grid: x from 25 to 177 and y from 110 to 150. For example,
        // startX 3 and startY 2 give (41, 120).
        playerX = 17 + (startX<<3);
        playerY = 100 + startY*10;
        pattern = Math.abs(random.nextInt() % 4);
        // One of the four diagonals is chosen at random as the starting direction.
        switch (pattern)
        {
          case 0: 
            velocityX = 2;
            velocityY = -2;
          break;
          case 1: 
            velocityX = 2;
            velocityY = 2;
          break;
          case 2: 
            velocityX = -2;
            velocityY = -2;
          break;
          case 3: 
            velocityX = -2;
            velocityY = 2;
          break;
        }
      } break;
    }
    // Every level restarts at the setup mode and first phase with a zero score, clock divisor,
    // shot count and round state.
    phase = 0;
    mode = 0;
    score = 0;
    frameCounter = 0;
    shotsFired = 0;
    moveDirection = 0;
    actionState = 0;
    direction = 0;
    subAction = 0;
    slideOffset = 0;
    roundState = 0;
  }
  
  /**
   * Restores the level's assets and unpauses whenever the canvas is shown again.
   */
  public final void showNotify()
  {
    loadAssets();
  }

  /**
   * Hiding the canvas only pauses the game. Loaded images and players stay in memory.
   */
  public final void hideNotify()
  {
    paused = true;
  }
}
