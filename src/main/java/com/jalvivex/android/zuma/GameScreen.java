/*
 * Runs one level of a ball-chain shooting game on Android: it loads the level asset, steps the
 * simulation each frame, draws the result and turns touches and dialog actions into game changes.
 * The constructor fixes a 360-wide logical playfield and its scale matrix, then loadLevel reads
 * tracks, props, tunnel segments, the shooter path, an optional monster and exit areas from the
 * level stream. update() plays the intro rows while state is 1, then in state 2 moves chains
 * through checkProgress, advances shots through advanceShot and retires particles. While dialog is
 * non-null, update does nothing and touches go to the dialog, whose choices return through
 * onAction.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.jalvivex.android.base.ActionListener;
import com.jalvivex.android.base.BaseScreen;
import com.jalvivex.android.base.Dialog;
import com.jalvivex.android.base.DialogFrame;
import com.jalvivex.android.base.Game;
import com.jalvivex.android.base.MenuButton;
import com.jalvivex.android.base.Prefs;
import com.jalvivex.android.base.Sound;
import com.jalvivex.android.base.Utils;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.brironor.wei.zuman.R;

/**
 * Registers itself as the listener of every dialog it opens, so dialog buttons and menu items
 * arrive in onAction as integer action ids.
 */
public final class GameScreen extends BaseScreen
      implements ActionListener
{
  /**
   * 1 is the opening rows, 2 is play and 3 is paused; onPause() keeps the previous value in
   * savedState.
   */
  private int                               state               = 1;
  /**
   * Shots in flight; advanceShot moves each one every frame and update removes it once advanceShot
   * reports it spent.
   */
  private List<Projectile>             projectiles         = new ArrayList<Projectile>();
  private SpriteSet                         sprites             = new SpriteSet();
  private ScoreKeeper                       score               = new ScoreKeeper( sprites );
  /**
   * Scratch output reused by every Track.position call: elements 0 and 1 are read as x and y, and
   * element 2 is handed to TrackEnd.
   */
  private double[]                          tmpPos              = new double[3];
  private Shooter shooter;


  /**
   * Set on touch down when an on-screen button took the press, so the matching move and up events
   * skip the shooter.
   */
  private boolean buttonTouched;

  private List<Particle>               particles           = new ArrayList<Particle>();
  /**
   * Effects are removed in update as soon as their own update() returns true.
   */
  private List<Effect>                     effects             = new ArrayList<Effect>( 32 );
  /**
   * Number of intro rows placed so far; row n sits n * 18 length units along each track.
   */
  private int spawnStep;

  private Paint                             paint               = new Paint();
  /**
   * Number of single move steps a projectile makes per frame inside advanceShot, each followed by
   * a collision check.
   */
  private byte                              maxProbes           = 9;

  private Bitmap                          background;
  /**
   * The constructor leaves this at 0, so the y shifts in the touch handlers and the black band
   * drawn at the end of draw() are zero.
   */
  static int                                topOffset;
  private Track[]                           tracks;
  private BallChain[]                    chains;
  /**
   * An entry stays null when its track ends at the same point as track 0, and draw() then skips
   * it.
   */
  private TrackEnd[]                        trackEnds;
  /**
   * Flat triples of track index, start and end, read in loadLevel; draw() compares each ball's
   * position against start and end to hide it in a tunnel.
   */
  private short[]                           segments;
  /**
   * Stored already multiplied by 3, so a triple whose array index is below this value counts as a
   * front segment.
   */
  private int                               frontSegmentLimit;
  private Prop[]                            props;
  /**
   * Props with index below backPropCount are drawn under the balls, indices up to frontPropCount
   * over the tunnel balls, and the rest over the chains.
   */
  private int                               backPropCount;
  private int                               frontPropCount;
  private Monster monster;
  private Rect                              exitArea;

  /**
   * Logical width; the constructor derives scaleX from it and every layout coordinate uses this
   * space.
   */
  public static int                         gameWidth           = 360;

  public static int                         gameHeight;

  public static int                         levelNumber         = 1;
  private int                               chainSpeed;
  /**
   * Frame of the last shot; onTouchUp needs more than 3 frames since it before firing again.
   */
  private int                               lastShotFrame;
  private int                               frameCount;
  /**
   * Becomes true once the opening fast run of the chains has slowed to chainSpeed; until then
   * checkProgress retries every frame.
   */
  private boolean                           rushing;
  private boolean                           lost;
  private boolean                           cleared;
  /**
   * Used twice: after a loss it marks that every ball has left its track, and in the win sequence
   * it means no track had room for another explosion.
   */
  private boolean                           finishing;
  /**
   * State to return to when the pause dialog is closed; written only when onPause moves into state
   * 3.
   */
  private int                               savedState;
  /**
   * Subtracted from every level y coordinate, centring the 580-high level layout in a shorter
   * gameHeight.
   */
  private int                               yOffset;
  private Dialog                             dialog;
  private DialogFrame                         dialogFrame;
  private MenuButton                                menu;
  private String                            title;
  private int                               titleOffset;
  /**
   * Id of the looping roll sound started at the end of the intro and stopped once the opening rush
   * ends.
   */
  private int                               soundId;
  /**
   * Ball total over every chain piece, recounted each play frame by checkProgress.
   */
  private int                               remainingBalls;
  private int                               winTick;
  /**
   * Screen pixels per source pixel of the cropped background, passed on when prop bitmaps are
   * loaded.
   */
  private float                             pixelScale;

  public GameScreen( Game host )
  {
    super( host );

    this.paint.setColor( Color.BLACK );
    this.dialogFrame = new DialogFrame();
    this.topOffset = ( int )( 50f * Utils.density );
    // The second assignment is the one kept, so height below is the full screen height.
    this.topOffset = 0;
    int height = super.screenHeight - this.topOffset;

    super.scaled = true;
    // Screen pixels per logical unit across; a 1080-pixel-wide screen gives 3.0.
    super.scaleX = ( ( float )super.screenWidth ) / GameScreen.gameWidth;

    // With scaleX 3.0, a 1920-pixel height gives 640, clamped to gameHeight 580 with yOffset 0; a
    // 1440-pixel height gives 480, clamped to 500 with yOffset 40.
    float scaledHeight = height / super.scaleX;

    // the logical height is kept between 500 and 580, the level is centred vertically
    if( scaledHeight < 500f )
    {
      GameScreen.gameHeight = 500;
      this.yOffset = ( 580 - GameScreen.gameHeight ) >> 1;
    }
    else if( scaledHeight > 580f )
    {
      GameScreen.gameHeight = 580;
      this.yOffset = 0;
    }
    else
    {
      GameScreen.gameHeight = ( ( int )Math.ceil( scaledHeight ) );
      this.yOffset = ( 580 - GameScreen.gameHeight ) >> 1;
    }

    // scaleY can differ from scaleX when the height was clamped: 1440 / 500 gives 2.88 against a
    // scaleX of 3.0, squeezing the view vertically.
    super.scaleY = ( ( float )height ) / GameScreen.gameHeight;
    super.matrix = new Matrix();
    super.matrix.postScale( super.scaleX, super.scaleY );
    super.matrix.postTranslate( 0f, ( ( float )this.topOffset ) );

    // Places the menu button 48 units above the bottom edge in logical coordinates.
    this.menu = new MenuButton( 999, null, null, 0, GameScreen.gameHeight - 48, null );
    this.setMenuMode( ( byte )3 );
    this.addButton( this.menu );

    // Sprites must be loaded before loadLevel, because it builds the Shooter, chains and balls
    // from them.
    this.sprites.load();
    this.loadLevel();
  }

  /**
   * Swaps the button image only when the mode changes; onItemClick passes this mode to onAction,
   * so mode 3 opens the pause menu, mode 5 acts as back, and mode 6 matches no onAction case.
   */
  private void setMenuMode( byte mode )
  {
    if( this.menu.getMode() == mode )
      return;

    this.menu.setMode( mode );

    switch( mode )
    {
      case 3:
        this.menu.setImage( Utils.loadBitmap( "ui/pause.png" ) );
        break;

      case 6:
        this.menu.setImage( Utils.loadBitmap( "ui/ok.png" ) );
        break;

      case 5:
        this.menu.setImage( Utils.loadBitmap( "ui/back2.png" ) );
        break;
    }
  }

  /**
   * Opens a type 4 dialog: "yes" sends yesAction and "no" sends 8, which reopens the pause menu,
   * as back does for type 4.
   */
  private void showConfirm( String message, int yesAction )
  {
    this.dialog = null;
    this.dialog = new Dialog( this.dialogFrame, ( GameScreen.gameWidth - 320 ) >> 1,
                                                ( GameScreen.gameHeight - 348 ) >> 1, 320, 348, this.sprites.fonts[6],
                                                this.sprites.fonts[5], message, 4 );
    this.dialog.setLines( new String[] { "Are you sure?", "You will need to restart", "this level." } );
    this.dialog.setButtons( new String[] { "yes", "no" }, new int[] { yesAction, 8 } );
    this.dialog.setListener( this );
  }

  /**
   * Opens the type 3 pause dialog, whose items send ids 100 to 103 to onAction, and turns the menu
   * button into a back button.
   */
  private void showPauseMenu()
  {
    this.dialog = null;
    this.dialog = new Dialog( this.dialogFrame, ( GameScreen.gameWidth - 306 ) >> 1,
                                                ( GameScreen.gameHeight - 322 ) >> 1, 306, 322, this.sprites.fonts[6],
                                                this.sprites.fonts[5], "level " + GameScreen.levelNumber, 3 );

    this.dialog.setMenu( new String[] { "RESUME", "MAIN MENU", "SOUND " + ( Sound.enabled ? "ON" : "OFF" ), "QUIT" },
                   new int[] { 100, 101, 102, 103 } );

    this.dialog.setListener( this );
    this.setMenuMode( ( byte )5 );
    Sound.pauseMusic();
  }

  /**
   * The saved state is restored only when the game is actually paused, but music resumes whenever
   * sound is enabled.
   */
  private void resumeGame()
  {
    this.dialog = null;
    this.setMenuMode( ( byte )3 );

    if( this.state == 3 )
    {
      this.state = this.savedState;
      if( Sound.enabled )
        Sound.resumeAll();
    }

    if( Sound.enabled )
      Sound.resumeMusic();
  }

  /**
   * Moves a shot up to maxProbes steps, checking after each; returns true as soon as the shot is
   * spent by leaving the field, striking the monster, entering the exit band or hitting a chain,
   * and false if it is still flying after every step.
   */
  private boolean advanceShot( Projectile projectile )
  {
    for( int step = 0; step < this.maxProbes; ++step )
    {
      projectile.move();

      int x = projectile.getX();
      int y = projectile.getY();
      boolean blocked;

      // The field has a 16-unit margin on every side, so a shot at x = -16 is still checked while
      // one at x = -17 is spent.
      if( x >= -16 && y >= -16 && x <= GameScreen.gameWidth + 16 && y <= GameScreen.gameHeight + 16 )
      {
        // The monster is tested before the exit area and chains, so a shot it absorbs can hit
        // nothing behind it.
        if( ( this.monster == null ) || ( !this.monster.onHit( x, y ) ) )
        {
          // a shot is absorbed within 16 pixels of the exit area's edges
          boolean inExit = false;

          if( this.exitArea != null )
          {
            Rect area = this.exitArea;

            // With an area of left 100, top 200, right 140, bottom 240, the point (120, 190) is
            // inside since 190 > 184, and (90, 220) is inside since 90 > 84.
            if( x > area.left && x < area.right )
              inExit = ( y > area.top - 16 ) && ( y < area.bottom + 16 );
            else
              inExit = ( y > area.top ) && ( y < area.bottom ) && ( x > area.left - 16 ) && ( x < area.right + 16 );
          }

          if( inExit )
          {
            this.particles.add( new Particle( this.sprites, x, y, projectile.getColor() ) );
            Sound.play( Sound.hit );
            blocked = true;
          }
          else
          {
            blocked = false;
            // Every linked piece of every track's chain is tried; the first hit stops the search
            // and plays the hit sound once.
            for( int i = 0; i < this.chains.length; ++i )
            {
              BallChain chain = this.chains[i];

              do
              {
                if( chain.hit( projectile ) )
                {
                  blocked = true;
                  break;
                }

                chain = chain.next;
              }
              while( chain != null );

              if( blocked )
              {
                Sound.play( Sound.hit );
                break;
              }
            }
          }
        }
        else
          blocked = true;
      }
      else
        blocked = true;

      if( blocked )
        return true;
    }

    return false;
  }

  /**
   * Clears per-level state, then reads the level stream in fixed order: one skipped byte,
   * background id, tracks, props, segments, shooter, monster, exit areas. Any exception stops
   * reading and is printed, and the music and state are still set afterwards.
   */
  private void loadLevel()
  {
    int i;

    this.effects.clear();
    this.particles.clear();
    this.score.reset();
    this.tracks = null;
    this.chains = null;
    this.trackEnds = null;
    this.monster = null;
    this.lost = false;
    this.cleared = false;
    this.finishing = false;
    this.rushing = false;
    this.spawnStep = 0;
    // Level 1 gives 32, level 8 gives 34 and level 60 gives 47.
    this.chainSpeed = ( GameScreen.levelNumber >> 2 ) + 32;

    if( this.background != null )
    {
      this.background.recycle();
      this.background = null;
    }

    try
    {
      DataInputStream stream = new DataInputStream( this.context.getAssets().open( "lv/" + GameScreen.levelNumber + ".sc" ) );

      stream.read();

      //
      // collect graphics
      //
      Bitmap background = Bitmap.createBitmap( super.screenWidth, super.screenHeight - this.topOffset, Bitmap.Config.ARGB_8888 );
      Canvas canvas = new Canvas( background );

      canvas.setDrawFilter( Utils.drawFilter );

      Bitmap back = Utils.loadBitmap( "lv/s" + stream.readShort() + ".jpg" );
      // Crops the band of the source image matching gameHeight out of the 580-high layout: a
      // 1160-tall image with gameHeight 500 gives ceil(1000) = 1000 rows starting at offsetY 80.
      int height = ( int )Math.ceil( GameScreen.gameHeight * back.getHeight() / 580f );

      height = Math.min( height, back.getHeight() );
      int offsetY = ( back.getHeight() - height ) >> 1;

      canvas.drawBitmap( back, new Rect( 0, offsetY, back.getWidth(), offsetY + height ),
                         new Rect( 0, 0, super.screenWidth, super.screenHeight - this.topOffset ), null );

      // Screen pixels per cropped source row; with a 1500-pixel screen and that 1000-row crop it
      // is 1.5.
      this.pixelScale = ( ( float )( super.screenHeight - this.topOffset ) ) / height;
      back.recycle();

      this.background = background;

      //
      // collect tracks
      //
      int index;
      byte trackCount = stream.readByte();
      int totalLength = 0;

      this.tracks = new Track[trackCount];
      this.chains = new BallChain[trackCount];
      this.trackEnds = new TrackEnd[trackCount];
      for( i = 0; i < trackCount; ++i )
      {
        short pointCount = stream.readShort();
        Point[] path = new Point[pointCount];

        for( index = 0; index < pointCount; ++index )
        {
          int px = stream.readShort();
          int py = stream.readShort();

          path[index] = new Point( px, py - this.yOffset );
        }

        this.tracks[i] = new Track( path, GameScreen.levelNumber );
        this.chains[i] = new BallChain( this.sprites, this.tracks[i], 0 );
        // Puts the track's end point into tmpPos, with the length shifted by 6 into the position
        // units Track.position takes; a TrackEnd is made for track 0 and for every later track
        // whose end differs from track 0's.
        this.tracks[i].position( ( ( int )this.tracks[i].length() ) << 6, this.tmpPos );
        if( ( i == 0 ) || ( !Utils.samePoint( this.trackEnds[0].getX(), this.trackEnds[0].getY(), this.tmpPos[0], this.tmpPos[1] ) ) )
        {
          this.trackEnds[i] = new TrackEnd( path[( path.length - 1 )], this.tmpPos[2] );
        }

        totalLength = ( ( int )( totalLength + this.tracks[i].length() ) );
      }

      // For level 1 with a total length of 1200: 10 + 1200 / 12 + 60 gives a quota of 170.
      this.score.quota = ( ( int )( Math.pow( GameScreen.levelNumber, 1.1 ) * 10.0 + totalLength / 12 + 60.0 ) );

      //
      // collect props
      //
      this.backPropCount = stream.read();
      this.frontPropCount = stream.read();
      this.props = new Prop[stream.read()];
      for( i = 0; i < this.props.length; ++i )
      {
        short type = stream.readShort();
        // Prop positions are converted straight to rounded screen pixels, because draw() paints
        // props with no matrix.
        int propX = ( int )( stream.readShort() * super.scaleX + 0.5 );
        int propY = ( int )( ( stream.readShort() - this.yOffset ) * super.scaleY + 0.5 + this.topOffset );

        Bitmap pb = Utils.loadBitmap( "lv/p" + type + ".png", super.scaleX, this.pixelScale );

        this.props[i] = new Prop( pb, propX, propY );
      }

      //
      // collect segments
      //
      this.frontSegmentLimit = ( stream.read() * 3 );
      i = stream.read();

      this.segments = new short[i * 3];
      index = 0;

      for( int m = 0; m < i; ++m )
      {
        this.segments[index++] = ( short )stream.read();
        this.segments[index++] = stream.readShort();
        this.segments[index++] = stream.readShort();
      }

      //
      // collect shooter
      //
      int shooterType = stream.read();
      Point[] track = new Point[stream.read()];

      for( int n = 0; n < track.length; ++n )
      {
        int shooterX = stream.readShort();
        int shooterY = stream.readShort();

        track[n] = new Point( shooterX, shooterY - this.yOffset );
      }

      // The shooter is created once and reused by later levels; it stays disabled until spawnRows
      // ends the intro.
      if( this.shooter == null )
        this.shooter = new Shooter( this.sprites );

      this.shooter.setEnabled( false );
      this.shooter.setup( track, shooterType );

      //
      // collect monsters
      //
      i = stream.read();
      if( i > 0 )
      {
        this.monster = new Monster( this.shooter );
        track = new Point[i];
        for( index = 0; index < track.length; ++index )
        {
          int monsterX = stream.readShort();
          int monsterY = stream.readShort();

          track[index] = new Point( monsterX, monsterY - this.yOffset );
        }

        this.monster.setPath( track );

        // A level with a monster needs half the released balls, so a quota of 170 becomes 85.
        this.score.quota >>= 1;
      }

      //
      // collect exit area
      //
      this.exitArea = null;
      i = stream.read();
      // Each area read replaces the previous one, so only the last one read stays in exitArea.
      for( index = 0; index < i; ++index )
      {
        int exitX = stream.readShort();
        int exitY = stream.readShort() - this.yOffset;

        this.exitArea = new Rect( exitX, exitY, exitX + stream.readShort(), exitY + stream.readShort() );
      }

      stream.close();
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }

    // Chooses the music by level band: levels below 6 use s0, 6 to 13 use s1, 14 to 23 use s2, and
    // so on up to s5 from level 50.
    i = GameScreen.levelNumber < 6 ? R.raw.s0 :
          GameScreen.levelNumber < 14 ? R.raw.s1 : GameScreen.levelNumber < 24 ? R.raw.s2 : GameScreen.levelNumber < 36 ? R.raw.s3 : GameScreen.levelNumber < 50 ? R.raw.s4 : R.raw.s5;

    Sound.playMusic( i );
    // State 1 makes update() replay the intro rows and draw() show the level title centred.
    this.state = 1;
    this.title = "level " + GameScreen.levelNumber;
  }

  /**
   * Tops up only the first piece of each track's chain, adding balls until tailPos is at or below
   * -2048, which is 32 length units in the 64ths scale.
   */
  private void refillChains()
  {
    int t;
    int color;
    for( t = 0; t < this.chains.length; ++t )
    {
      BallChain chain = this.chains[t];

      while( chain.tailPos > -2048 )
      {
        // While rushing is false, some new balls repeat nextColor, with the bound growing as the
        // level rises. Once rushing is true, every new ball gets Utils.randomInt(5).
        if( !this.rushing && Utils.randomInt( GameScreen.levelNumber + 36 ) < 12 )
        {
          color = chain.nextColor();
        }
        else
        {
          color = Utils.randomInt( 5 );
        }

        chain.add( new Ball( this.sprites, color ) );
      }
    }
  }

  /**
   * Runs once per play frame after the shooter: sets chain speeds, updates every chain piece,
   * counts balls and detects a loss, then handles the opening rush, the win check or the game-over
   * dialog.
   */
  private void checkProgress()
  {
    // After a loss every chain runs at 2048 so the balls empty off the track quickly.
    int speed = this.lost ? 2048 : this.chainSpeed;

    this.remainingBalls = 0;
    for( int t = 0; t < this.chains.length; ++t )
    {
      BallChain chain = this.chains[t];
      chain.speed = speed;

      int head = chain.headPos() >> 6;
      int length = ( int )this.tracks[t].length();

      // chains far from the end of their track get extra speed
      if( head < length )
      {
        // Adds (length - head) * 64 / length: a head at 0 gets 64 more, a head at half the track
        // length gets 32 more.
        chain.speed += ( ( ( length - head ) ) << 6 ) / length;
      }

      chain.link( null );

      do
      {
        chain.update( this.particles, this.score );
        this.remainingBalls += chain.size();
        chain = chain.next;
      }
      while( chain != null );

      // A loss is declared once a head is more than 8 length units past its track's end; the sound
      // and shooter call happen only once.
      if( ( this.lost ) || ( this.chains[t].headPos() >> 6 <= this.tracks[t].length() + 8.0 ) )
        continue;

      this.lost = true;
      this.shooter.lose();
      Sound.play( Sound.lose );
    }

    if( !this.lost )
    {
      if( !this.rushing )
      {
        this.rushing = true;

        for( int t = 0; t < this.chains.length; ++t )
        {
          BallChain chain = this.chains[t];

          // Chains whose head has not passed slowPos get 2304; past it each frame uses four fifths
          // of the current speed, so with chainSpeed 32 the rate falls 2304, 1843, 1474 and so on
          // until it is 416 or less and chainSpeed takes over.
          int chainRate = ( chain.headPos() > this.tracks[t].slowPos ) ? ( ( this.chains[t].currentSpeed() * 4 / 5 ) ) : ( 2304 );

          // Any chain still above the threshold clears rushing again, so the whole block repeats
          // next frame.
          if( chainRate > chainSpeed + 384 )
            rushing = false;
          else
            chainRate = chainSpeed;

          do
          {
            chain.setSpeed( chainRate );
            chain = chain.next;
          }
          while( chain != null );
        }

        this.refillChains();

        if( rushing )
        {
          this.title = null;
          Sound.stop( this.soundId );
        }

        return;
      }

      // With the quota met, new balls stop; once none remain the next level is unlocked and the
      // win sequence starts. Until then chains keep being refilled.
      if( this.score.released >= this.score.quota )
      {
        if( ( this.remainingBalls == 0 ) && ( !this.cleared ) )
        {
          // The stored value defaults to the current level and is only ever raised.
          int unlocked = Prefs.getInt( "lv", GameScreen.levelNumber );

          if( GameScreen.levelNumber + 1 > unlocked )
          {
            Prefs.putInt( "lv", GameScreen.levelNumber + 1 );
          }

          this.cleared = true;
          this.finishing = false;
          this.winTick = 0;
        }
      }
      else
        this.refillChains();

      return;
    }

    // After a loss the game-over dialog waits until every chain piece with balls has its tail past
    // the track end.
    if( !this.finishing )
    {
      this.finishing = true;

      search:
      for( int t = 0; t < this.tracks.length; ++t )
      {
        BallChain chain = this.chains[t];

        do
        {
          if( ( chain.size() > 0 ) && ( chain.tailPos >> 6 < this.tracks[t].length() ) )
          {
            this.finishing = false;
            break search;
          }

          chain = chain.next;
        }
        while( chain != null );
      }

      if( this.finishing )
      {
        this.dialog = new Dialog( this.dialogFrame, ( GameScreen.gameWidth - 280 ) >> 1,
                                                    ( GameScreen.gameHeight - 296 ) >> 1, 280, 296,
                                                    this.sprites.fonts[6], this.sprites.fonts[5], "level " + GameScreen.levelNumber, 11 );

        this.dialog.setLines( new String[] { "Game over.", "" } );
        // "try again" sends 12, which reloads the same level.
        this.dialog.setButtons( new String[] { "try again" }, new int[] { 12 } );
        this.dialog.setListener( this );
        this.setMenuMode( ( byte )5 );
      }
    }
  }

  /**
   * The first call builds 28 rows of sparkles per track at once; later calls add 2 rows per frame,
   * and the intro ends when a row passes the length of any track.
   */
  private void spawnRows()
  {
    if( this.spawnStep == 0 )
    {
      // the first rows are built at once, each one advanced by its age
      while( this.spawnStep < 28 )
      {
        int ty = this.spawnStep * 18;

        for( int t = 0; t < this.tracks.length; ++t )
        {
          this.tracks[t].position( ty << 6, this.tmpPos );
          Effect e = new Effect( this.sprites.sparkle, (int)tmpPos[0], (int)tmpPos[1], 7, true );

          this.effects.add( e );

          int rowCount = 28;

          // Row n gets ceil((28 - n) / 2) updates, so row 0 gets 14 and row 27 gets 1, making
          // earlier rows further along in their animation.
          while( rowCount > this.spawnStep )
          {
            e.update();
            rowCount -= 2;
          }
        }

        this.spawnStep += 1;
      }
    }
    else
    {
      // The first later call moves spawnStep from 28 to 30, so the ready sound plays on the
      // following frame.
      if( this.spawnStep == 30 )
        Sound.play( Sound.ready );

      for( int rowCount = 2; rowCount > 0; rowCount -= 1 )
      {
        int ty = this.spawnStep * 18;
        for( int t = 0; t < this.tracks.length; ++t )
        {
          this.tracks[t].position( ty << 6, this.tmpPos );
          this.effects.add( new Effect( this.sprites.sparkle, (int)tmpPos[0], (int)tmpPos[1], 7, true ) );

          if( ty > this.tracks[t].length() )
          {
            // The first track whose length is passed ends the intro for all tracks and starts the
            // looping roll sound.
            this.shooter.setEnabled( true );
            this.state = 2;
            this.soundId = Sound.loop( Sound.roll );

            return;
          }
        }

        this.spawnStep += 1;
      }
    }
  }

  @Override
  public final void update()
  {
    int i;
    int index;

    // An open dialog freezes the whole game, including effects and the frame counter.
    if( this.dialog != null )
      return;

    this.frameCount += 1;

    for( i = 0; i < this.effects.size(); ++i )
    {
      if( !this.effects.get( i ).update() )
        continue;

      this.effects.remove( i );
      --i;
    }

    this.score.update();
    switch( this.state )
    {
      case 1:
        this.spawnRows();
        this.shooter.update();
        this.shooter.updateIntro();

        break;

      case 2:
        if( this.lost )
        {
          this.shooter.updateLost();
        }
        else if( this.cleared )
        {
          // Runs on frames where winTick was even; after the increment it is odd, so explosion
          // points step 4096 apart, or 64 length units, starting at startPos + 2432.
          if( ( !this.finishing ) && ( this.winTick++ % 2 == 0 ) )
          {
            this.finishing = true;

            for( int t = 0; t < this.tracks.length; ++t )
            {
              int p = this.tracks[t].startPos + ( this.winTick << 11 ) + 384;

              // Tracks within 12 units of their end get no explosion; when none get one, finishing
              // stays true and the results are shown.
              if( p >> 6 >= this.tracks[t].length() - 12.0 )
                continue;

              this.tracks[t].position( p, this.tmpPos );
              Effect e = new Effect( this.sprites.explosion, (int)this.tmpPos[0], (int)this.tmpPos[1], 9, false );

              this.effects.add( e );
              this.score.addBonus( ( int )this.tmpPos[0], ( int )this.tmpPos[1] - 20 );
              this.finishing = false;

              Sound.play( Sound.pop );
            }

            if( this.finishing )
            {
              this.score.finish();
              int bestScore = Prefs.getInt( "bs" + GameScreen.levelNumber, 0 );
              if( this.score.points > bestScore )
              {
                bestScore = this.score.points;
                Prefs.putInt( "bs" + GameScreen.levelNumber, bestScore );
              }

              this.setMenuMode( ( byte )5 );
              this.dialog = new Dialog( this.dialogFrame, ( GameScreen.gameWidth - 340 ) >> 1, ( GameScreen.gameHeight - 356 ) >> 1, 340, 356, this.sprites.fonts[6], this.sprites.fonts[5], "level " + GameScreen.levelNumber, 10 );

              this.dialog.setListener( this );
              // Level 60 is the last, so its result dialog offers quit instead of next.
              if( GameScreen.levelNumber < 60 )
              {
                this.dialog.setButtons( new String[] { "again", "next" }, new int[] { 12, 11 } );
              }
              else
              {
                this.dialog.setButtons( new String[] { "again", "quit" }, new int[] { 12, 7 } );
              }

              this.dialog.setLines( new String[] { "Score : " + this.score.points, "Best Score : " + bestScore, "Max Combo : " + this.score.maxCombo, "Max Chain : " + this.score.maxChain } );
            }
          }
        }
        else
        {
          // The monster moves only once the opening rush has ended; a dead monster throws
          // explosions every third frame at offsets in steps of 5 starting at -30, and is dropped
          // when its update returns true.
          if( ( this.rushing ) && ( this.monster != null ) )
          {
            if( this.monster.isDead() && this.frameCount % 3 == 0 )
            {
              int zx = this.monster.getX();
              int zy = this.monster.getY();

              zx += ( ( Utils.randomRange( 0, 12 ) * 5 ) - 30 );
              zy += ( ( Utils.randomRange( 0, 12 ) * 5 ) - 30 );

              Effect e = new Effect( this.sprites.explosion, zx, zy, 9, false );

              this.effects.add( e );
              Sound.play( Sound.pop );
            }

            if( this.monster.update() )
              this.monster = null;
          }

          this.shooter.update();
        }

        this.checkProgress();

        // The condition pre-increments, so index visits 0 to size - 1, and a removal steps it back
        // to revisit the shifted slot.
        for( index = -1; index++ < this.projectiles.size() - 1; )
        {
          if( !this.advanceShot( this.projectiles.get( index ) ) )
            continue;

          this.projectiles.remove( index-- );
        }

        // Walks backwards so removing a finished particle never skips the next one.
        for( index = this.particles.size() - 1; index >= 0; --index )
        {
          if( !this.particles.get( index ).update() )
            continue;

          this.particles.remove( index );
        }

        break;
    }
  }

  @Override
  public final void onTouchDown( int x, int y )
  {
	// Converts the touch to playfield units by removing topOffset scaled to logical size.
	y = (int) (y - (topOffset / scaleY));
    if( this.dialog != null )
    {
      // With a dialog open, on-screen buttons still receive the touch before the dialog does.
      this.dispatchTouch( x, y, false );
      this.dialog.touchDown( x, y );
    }
    else if( ( this.state != 3 ) && ( !this.lost ) && ( !this.cleared ) )
    {
      // The shooter only sees the touch when no button took it and play is neither paused, lost
      // nor cleared.
      this.buttonTouched = this.dispatchTouch( x, y, false );
      if( !this.buttonTouched )
        this.shooter.touchDown( x, y );
    }
  }

  /**
   * Draws layers in order: background, back props, track ends and tunnel balls, front props,
   * chains, top props, monster, shots, shooter, particles, score, effects, title, then the dialog
   * over a dimmed screen.
   */
  @Override
  public final void draw( Canvas canvas )
  {
    canvas.drawColor( Color.BLACK );
    canvas.drawBitmap( this.background, 0f, this.topOffset, null );

    if( this.backPropCount > 0 )
    {
      // Props hold screen-pixel positions, so the scale matrix is removed while they are drawn.
      canvas.setMatrix( null );

      for( int i = 0; i < this.backPropCount; ++i )
      {
        this.props[i].draw( canvas );
      }
    }

    canvas.setMatrix( super.matrix );
    canvas.setDrawFilter( Utils.drawFilter );

    for( int t = 0; t < this.chains.length; ++t )
    {
      BallChain chain = this.chains[t];

      if( this.trackEnds[t] != null )
      {
        // Passes the distance between the track end and the chain head, in length units.
        this.trackEnds[t].draw( canvas, ( int )( this.tracks[t].length() - ( chain.headPos() >> 6 ) ) );
      }

      do
      {
        List<Ball> balls = chain.balls();

        for( int b = 0; b < balls.size(); ++b )
        {
          Ball ball = balls.get( b );

          boolean hidden = false;
          boolean front = false;

          short start = 0;
          short end = 0;
          int bp = ball.position() >> 6;

          // find the tunnel segment of this track that covers the ball
          for( int s = 0; s < this.segments.length; s += 3 )
          {
            if( this.segments[s] != t )
              continue;

            start = this.segments[( s + 1 )];
            end = this.segments[( s + 2 )];

            // Negative positions count as 0, so balls still before the track start match a segment
            // starting at 0.
            int clamped = ( bp < 0 ) ? 0 : bp;

            if( ( clamped >= start ) && ( clamped <= end ) )
            {
              front = ( s < this.frontSegmentLimit );
              hidden = true;

              break;
            }
          }

          // A ball less than 4 units in gets an inset of 4 - bp, so bp = 1 gives 3.
          if( bp < 4 )
          {
            ball.setInset( 4 - bp );
          }

          // Every ball's visibility is set here each frame, before chain.draw runs further down.
          ball.setVisible( !hidden );

          // Balls in back tunnels are drawn here, before the front props that cover them; balls in
          // front tunnels are not drawn in this loop.
          if( ( hidden ) && ( !front ) )
          {
            if( ( bp - start <= 2048 ) || ( end - bp <= 2048 ) )
              ball.draw( canvas );

            if( ball.overlay() != null )
            {
              ball.overlay().draw( canvas );
            }
          }
        }

        chain = chain.next;
      }
      while( chain != null );
    }

    if( this.frontPropCount > this.backPropCount )
    {
      canvas.setDrawFilter( null );
      canvas.setMatrix( null );

      for( int i = this.backPropCount; i < this.frontPropCount; ++i )
      {
        this.props[i].draw( canvas );
      }

      canvas.setMatrix( super.matrix );
      canvas.setDrawFilter( Utils.drawFilter );
    }

    for( int t = 0; t < this.chains.length; ++t )
    {
      BallChain chain = this.chains[t];

      do
      {
        chain.draw( canvas );
        chain = chain.next;
      }
      while( chain != null );
    }

    // Props from frontPropCount to the end are drawn over the chains.
    if( this.frontPropCount < this.props.length )
    {
      canvas.setDrawFilter( null );
      canvas.setMatrix( null );

      for( int i = this.frontPropCount; i < this.props.length; ++i )
      {
        this.props[i].draw( canvas );
      }

      canvas.setMatrix( super.matrix );
      canvas.setDrawFilter( Utils.drawFilter );
    }

    if( this.monster != null )
    {
      this.monster.draw( canvas );
    }

    for( int p = 0; p < this.projectiles.size(); ++p )
    {
      this.projectiles.get( p ).draw( canvas );
    }

    this.shooter.draw( canvas );

    for( int p = 0; p < this.particles.size(); ++p )
    {
      this.particles.get( p ).draw( canvas );
    }

    this.score.draw( canvas );

    for( int p = 0; p < this.effects.size(); ++p )
    {
      this.effects.get( p ).draw( canvas );
    }

    if( this.title != null )
    {
      int x = ( GameScreen.gameWidth - this.sprites.fonts[6].width( this.title, 0 ) ) >> 1;

      // The title stays centred during the intro, then slides right 21 units per frame: a centred
      // x of 100 reaches 205 after 5 frames.
      if( this.state == 1 )
        this.titleOffset = 0;
      else
        x += ( this.titleOffset += 21 );

      this.sprites.fonts[6].draw( canvas, this.title, x, GameScreen.gameHeight / 3 );
    }

    if( this.dialog != null )
    {
      canvas.drawColor( 0xAA000000 );
    }

    if( this.dialog != null )
    {
      this.dialog.draw( canvas );
    }

    // Covers the band above the playfield, which has zero height while topOffset is 0.
    canvas.drawRect( 0f, -this.topOffset / scaleY, GameScreen.gameWidth, 0f, this.paint );
  }

  @Override
  public final void onPause()
  {
    // A second pause keeps the first savedState instead of storing 3.
    if( this.state == 3 )
      return;

    this.savedState = state;
    this.state = 3;

    Sound.pauseAll();
    Sound.pauseMusic();

    // An open dialog such as a result or game-over dialog stays on screen instead of being
    // replaced by the pause menu.
    if( this.dialog == null )
      this.showPauseMenu();
  }

  @Override
  public final void onItemClick( int id )
  {
    // The item id is ignored; the button's mode picks the action, so the same button pauses or
    // goes back.
    this.onAction( this.menu.getMode() );
  }

  @Override
  public final void onAction( int action )
  {
    switch( action )
    {
      default:
        break;

      case 102:
        Sound.toggle();
        this.dialog.setItemText( action, "SOUND " + ( Sound.enabled ? "ON" : "OFF" ) );
        break;

      case 101:
        this.showConfirm( "main menu?", 9 );
        break;

      case 100:
        this.resumeGame();
        break;

      case 103:
        this.showConfirm( "quit game?", 7 );
        break;

      // Back: with no dialog it resumes; from a confirm it returns to the pause menu; from the
      // pause menu it resumes; from any other dialog, such as results or game over, it leaves for
      // screen 3.
      case 5:
        if( this.dialog == null )
        {
          this.resumeGame();
        }
        else
        {
          int type = this.dialog.getType();
         
          if( type == 4 )
          {
            this.showPauseMenu();
          }
          else if( type == 3 )
          {
            this.resumeGame();
          }
          else
          {
            Sound.stopMusic();
            this.showScreen( 3 );
          }
        }
        break;

      case 11:
        // The level number is capped at 60 before the next level loads.
        GameScreen.levelNumber = Math.min( GameScreen.levelNumber + 1, 60 );
        this.dialog = null;
        this.setMenuMode( ( byte )3 );
        this.loadLevel();
        break;

      case 9:
        Sound.stopMusic();
        this.showScreen( 3 );
        break;

      case 12:
        this.dialog = null;
        this.setMenuMode( ( byte )3 );
        this.loadLevel();
        break;

      case 7:
        Sound.pauseAll();
        System.exit( 0 );
        break;

      case 3:
        this.showPauseMenu();
        break;

      case 8:
        this.showPauseMenu();
        break;
    }
  }

  /**
   * Aiming follows the finger only while play is active and the press did not start on a button.
   */
  @Override
  public final void onTouchMove( int x, int y )
  {
  	y = (int) (y - (topOffset / scaleY));
    if( this.dialog != null )
    {
      this.dispatchTouch( x, y, false );
      this.dialog.touchMove( x, y );
    }
    else if( ( this.state != 3 ) && ( !this.lost ) && ( !this.cleared ) && ( !this.buttonTouched ) )
      this.shooter.touchMove( x, y );
  }

  /**
   * Opens the pause menu, or with a dialog open acts like the menu button in back mode.
   */
  @Override
  public final void onBack()
  {
    if( this.dialog == null )
      this.showPauseMenu();
    else
      this.onAction( 5 );
  }

  @Override
  public final void onTouchUp( int x, int y )
  {
  	y = (int) (y - (topOffset / scaleY));

    if( this.dialog != null )
    {
      if( !this.dispatchTouch( x, y, true ) )
      {
        this.dialog.touchUp( x, y );
      }
    }
    else if( ( !this.buttonTouched ) || ( !this.dispatchTouch( x, y, true ) ) )
    {
      if( ( !this.lost ) && ( !this.cleared ) )
      {
        // A shot needs state 2 and more than 3 frames since the last one: after a shot at frame
        // 100 the next can fire at frame 104.
        if( ( !this.lost ) && ( this.state == 2 ) && ( this.frameCount - this.lastShotFrame > 3 ) )
        {
          Projectile shot = this.shooter.fire( x, y );

          if( shot != null )
          {
            Sound.play( Sound.shoot );

            this.lastShotFrame = this.frameCount;
            this.projectiles.add( shot );

            // with few balls left, the next shot is taken from a ball still on the tracks
            if( ( this.remainingBalls > 0 ) && ( this.remainingBalls < 12 ) )
            {
              // The pick walks chain pieces in track order: with pick 5 and a first piece of 3
              // balls, ball 2 of the next piece is used.
              int pick = Utils.randomInt( this.remainingBalls );

              search:
              for( int i = 0; i < this.chains.length; ++i )
              {
                BallChain chain = this.chains[i];
                do
                {
                  if( pick < chain.size() )
                  {
                    this.shooter.setNextBall( chain.ballAt( pick ) );
                    break search;
                  }

                  pick -= chain.size();
                  chain = chain.next;
                }
                while( chain != null );
              }
            }
          }
        }

        // Cleared after every release so the next press decides afresh whether it belongs to a
        // button.
        this.buttonTouched = false;
      }
      else if( ( this.dialog != null ) && ( this.dialog.contains( x, y ) ) )
      {
        this.dialog = null;

        if( this.cleared )
        {
          GameScreen.levelNumber += 1;
        }

        this.loadLevel();
      }
    }
  }
}
