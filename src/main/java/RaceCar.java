/*
 * Simulates and draws the race cars, with physics kept in fixed-point integers. updateRace is the
 * per-tick entry point. It copies the key flags into car 0's inputs and generates inputs for
 * active opponents. It then runs updateCar on every unfinished car, resolves marker and car-to-car
 * hits, applies bar damage, recomputes the place and handles the finish. paint is called per car
 * and draws the sprite from the pre-baked tables indexed [lane][carType][frame], plus the HUD for
 * the player. Cars share state through static fields (cars, coins, sinkLevel, place) and through
 * RoadRenderer and GameScreen statics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * A single car, either the player-controlled car or an AI opponent.
 *
 * Holds the car's stats and fixed-point physics state, sets the AI inputs,
 * resolves marker and car-to-car collisions, and draws the car sprite plus,
 * for the player car, the HUD.
 */
public final class RaceCar {

    // -- Collision state --
    public int collisionTimer = 0;
    /**
     * Set by checkMarkers or checkCollisions during a tick. updateRace turns it into one bar unit
     * of damage and then clears it for every car, so it never carries over to the next tick.
     */
    private boolean collided = false;

    // -- Track surface analysis --
    protected int curveOffset = 0;
    /**
     * trackPos minus the player's trackPos, recomputed at the end of updateCar; positive means
     * ahead of the player. It decides the active window and the speed caps applied while inactive.
     */
    protected int gapToPlayer = 0;

    // -- Global accumulators shared across all cars --
    protected static int coins = 0;
    /**
     * Prefixed to the formatted race time in RoadRenderer.statusText when the player crosses the
     * finish line.
     */
    protected static String timeLabel = null;

    /**
     * One reward per track, indexed by GameScreen.selectedTrack (twelve entries for tracks 0..11).
     * It is added to coins on each cash pickup by the player.
     */
    private static final int[] coinRewards =
        {10, 20, 30, 40, 50, 60, 70, 100, 250, 500, 1000, 1500};

    // Four cars: [0]=player, [1..3]=AI opponents
    public static RaceCar[] cars = new RaceCar[4];

    // -- Vehicle performance stats --
    private short gripLevel = 0;
    /**
     * Each handling point adds 20 to steerRate in the constructor, which is how much lateralSpeed
     * changes per steering tick.
     */
    private short handling = 0;
    /**
     * Offsets speedLimit from 25. For example, an AI on track 0 has accelBonus -5, so speedLimit
     * is 20 and the speed cap is 20 << 8 = 5120.
     */
    private short accelBonus = 0;
    /**
     * Top speed in units of speed >> 8. updateCar clamps to it unless boosting, and each quarter
     * of the bar lost lowers it by one.
     */
    private int speedLimit = 0;

    /**
     * Sets the bar size: barValue = 10 + 2 * sizeClass. AI cars always get 5 here, so they start
     * with 20 units.
     */
    private byte sizeClass = 0;
    /**
     * Static, so one counter serves every car. updatePhysics resets it to 0 when a car goes off
     * track, paint increments it once slide-back is over, and passing 5 finishes the car.
     */
    private static byte sinkLevel = 5;
    /**
     * Half-width in lateralPos >> 8 units, used for marker hits, car hits and the AI nudge. The
     * off-track slide step is hitRange / 3 << 8 = 4 << 8 = 1024 per tick.
     */
    private static byte hitRange = 14;

    /**
     * Track-distance window: markers count within ±30 of trackPos, cars collide within spacing +
     * spacing = 60, and a forward push moves a car by 30 or 45.
     */
    protected static byte spacing = 30;

    // Track length per level, used for the progress bar
    private static final int[] trackLengths =
        {26600, 31200, 32800, 41400, 27600, 29000, 40600, 25000, 32200, 36000, 57800, 34400};

    /**
     * Pixel length of the mini-map line. A car is drawn at 19 + trackPos * barWidth / trackLength;
     * for example, trackPos 13300 on track 0 (26600) gives 19 + 50 = 69.
     */
    private static int barWidth = 100;
    /**
     * One plus the number of opponents whose trackPos is strictly greater than the player's, so a
     * tie counts in the player's favour. It is frozen once results are shown.
     */
    protected static byte place = 0;

    // -- Per-frame sprite render state --
    protected byte steerAngle = 0;
    /**
     * Per-call scratch values for paint; each is recomputed at the start of every draw.
     */
    private int flipFlag = 0;
    private int frameIndex = 0;
    private int offsetX = 0;
    private int screenX = 0;
    private int screenY = 0;

    // -- HUD health-bar geometry --
    private int barLength = 0;
    /**
     * Bar thresholds kept in barValue << 2 units at 3/4, 1/2 and 1/4 of the full bar. Crossing one
     * costs one point of speedLimit and 30 of grip.
     */
    private int barMarkA = 0;
    private int barMarkB = 0;
    private int barMarkC = 0;
    /**
     * Current health. The constructor sets it to 10 + 2 * sizeClass and copies it to barLength,
     * then each tick spent in a collision removes one unit. At 0 the car is finished.
     */
    private int barValue = 10;

    // -- Per-frame road projection results --
    protected int laneY = 0;
    /**
     * Row index into RoadRenderer.projectedX and projectedWidth for drawing. It is also compared
     * against the spacing window in checkCollisions and tested for being negative in the AI nudge.
     */
    protected int relativePos = 0;
    /**
     * First index of every sprite table and the lane index into RoadRenderer.spriteSizes and
     * spriteFrames. The tables have 8 entries, so it must stay in 0..7.
     */
    protected short lane = 7;
    private static short lastValue = 0;

    // -- Pre-baked scale tables (8 lanes x 4 body types x 8 steer frames) --
    protected static final short[][][] spriteWidths  = new short[8][4][8];
    /**
     * Horizontal offset per frame. paint subtracts half of it while centring and then adds it back
     * whole.
     */
    protected static final short[][][] spriteShift   = new short[8][4][8];
    /**
     * Overlay offsets are stored in pairs: paint reads index frameIndex * 2 for the first side and
     * frameIndex * 2 + 1 for the second. A zero in the second entry means the frame draws no
     * overlay.
     */
    protected static final byte[][][]  wheelX        = new byte[8][4][8];
    protected static final byte[][][]  wheelY        = new byte[8][4][8];
    protected static final byte[][][]  flameX        = new byte[8][4][8];
    protected static final byte[][][]  flameY        = new byte[8][4][8];

    // -- Animation state --
    private byte animFrame = 0;
    /**
     * 0 is the player, who takes stats from the selected car slot and gets the HUD; 1 is an AI
     * car, which takes stats from the track and a fixed screen row.
     */
    private byte driverType = 0;
    /**
     * Per-tick change applied to steerAngle while spinOut is set: +1 or -1.
     */
    private byte steerDir = 0;

    // -- Physics flags --
    protected byte cooldown = 0;
    /**
     * spinning means speed is over the skid limit and the countdown is running. spinOut is the
     * forced rotation that follows, during which braking is forced. touching marks a car already
     * hit this tick.
     */
    protected boolean spinning  = false;
    protected boolean spinOut   = false;
    protected boolean touching  = false;
    /**
     * Set by a solid marker hit. It keeps the spin from ending until the car has braked to zero,
     * at which point wall recovery starts.
     */
    protected boolean wallHit   = false;
    protected boolean recovering = false;
    protected boolean offTrack  = false;
    protected boolean active    = true;

    // -- Wall-recovery state --
    protected int recoveryStep = 0;
    /**
     * Number of slide ticks. A wall recovery uses a step of lateralPos / 4, so four ticks bring
     * the car back to the centre line; for example 6000 gives four steps of 1500.
     */
    protected byte recoverySteps = 4;
    protected byte recoveryCount = 0;
    /**
     * Counts ticks of a forced spin. The spin may end only after more than 7 of them.
     */
    protected byte spinTicks = 0;

    // -- Core physics state --
    protected int lateralPos      = 0;
    /**
     * Copy of lateralPos taken before this tick's steering and curve pull. checkMarkers compares
     * the two to pick the spin direction. lateralPos is 0 at the centre, ±16384 at the road edges,
     * and clamped at ±24576.
     */
    protected int prevLateralPos  = 0;
    /**
     * Distance along the track, advanced by speed >> 7 each tick; for example, speed 5120 adds 40.
     */
    protected int trackPos        = 0;
    protected int prevTrackPos    = 0;
    /**
     * Speed with 8 fractional bits. speed >> 8 indexes speedTable and wobbleDelays and is capped
     * at 36 by the boost limit of 9216.
     */
    protected int speed           = 0;
    protected int lateralSpeed    = 0;
    /**
     * Ticks of boost remaining, set to 10 when a nitro charge fires. Each tick adds 1024 to speed
     * and bypasses the speedLimit cap.
     */
    protected int boostTimer      = 0;
    /**
     * Number of nitro charges left; the HUD draws one icon per charge.
     */
    protected int nitro           = 0;
    protected boolean outOfBounds = false;
    protected boolean braking     = false;
    protected boolean accelerating = false;
    protected boolean turnLeft    = false;
    protected boolean turnRight   = false;
    protected boolean finished    = false;
    protected boolean nitroReady  = false;
    /**
     * Body type, used as the second index of the sprite tables and the first index of heights and
     * frames. Values run from 0 to 3.
     */
    public byte carType = 0;

    public static final String[] imageSuffixes =
        {"c", "pc", "yc", "oc"};

    // -- Sprite pixel-data cache: [bodyType][lane][steerAngle] --
    protected static short[][][][] frames = null;
    /**
     * Indexed [carType][lane]: the full pixel height of each body sprite.
     */
    protected static final short[][] heights = new short[4][8];
    /**
     * Static scratch value holding the clipped height of the car currently being drawn.
     */
    protected static byte spriteHeight = 0;

    /**
     * Change in lateralSpeed per steering tick: 600 plus 20 per handling point.
     */
    private int steerRate = 600;
    /**
     * Steering held, from -3 to 3. Turning right raises it, and it indexes skidSpeeds by its
     * absolute value.
     */
    protected byte steerTicks = 0;

    // -- Wobble timing table --
    protected static final short[] wobbleDelays =
        {0, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
         12, 12, 12, 12, 12, 7, 7, 7, 7, 7, 7, 7,
         7, 7, 7, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5};

    // -- Skid/spin entry speed thresholds --
    protected static final short[] skidSpeeds = {60, 40, 30, 10};

    // -- Speed dynamics table: index = speed>>8 → [acceleration, slowdown] --
    protected static final short[][] speedTable =
    {
        {256, 96}, {256, 96}, {256, 128}, {256, 128}, {256, 128},
        {256, 160}, {256, 160}, {256, 192}, {256, 192}, {256, 192},
        {256, 224}, {256, 224}, {192, 224}, {192, 224}, {192, 256},
        {192, 256}, {128, 256}, {128, 256}, {64, 512}, {64, 512},
        {64, 512}, {64, 512}, {28, 512}, {28, 512}, {28, 512},
        {0, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512},
        {28, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512},
        {0, 512}, {0, 512}, {0, 512}
    };

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    protected RaceCar(byte driver, int bodyType)
    {
        // Stats come from GameScreen.carLevels for the player (driver 0) and from the track table
        // for AI (driver 1). The derived values are then computed at the end.
        driverType = driver;
        barValue   = 10;
        collisionTimer = 0;
        carType = (byte)bodyType;

        // Player car reads stats from the selected car; AI cars scale with level
        if (driverType == 0)
        {
            // Columns 0 to 4 of the selected slot's row are acceleration bonus, nitro charges,
            // grip, handling and size class.
            accelBonus = (short)GameScreen.carLevels[GameScreen.selectedSlot][0];
            nitro      = GameScreen.carLevels[GameScreen.selectedSlot][1];
            gripLevel  = (short)GameScreen.carLevels[GameScreen.selectedSlot][2];
            handling   = (short)GameScreen.carLevels[GameScreen.selectedSlot][3];
            sizeClass  = GameScreen.carLevels[GameScreen.selectedSlot][4];
        }

        // For AI body type 1, the row is bottom-aligned to the 208-pixel screen using that body's
        // last height entry. Every other AI body type uses row 157.
        if (driverType == 1)
        {
            // Screen row used when drawing an AI car
            if (bodyType == 1)
                laneY = 208 - heights[carType][heights[carType].length - 1];
            else
                laneY = 157;

            // Difficulty ramp: stats improve with each level
            switch (GameScreen.selectedTrack)
            {
                // Difficulty rises with the track index: acceleration, grip, handling and nitro go
                // up from track 0 to track 11. A track index outside 0..11 leaves all of these at
                // 0.
                case 0:
                    accelBonus = -5; nitro = 0; gripLevel = 0; handling = 0; sizeClass = 5;
                    break;
                case 1:
                    accelBonus = -4; nitro = 0; gripLevel = 0; handling = 0; sizeClass = 5;
                    break;
                case 2:
                    accelBonus = -3; nitro = 0; gripLevel = 1; handling = 1; sizeClass = 5;
                    break;
                case 3:
                    accelBonus = -2; nitro = 0; gripLevel = 1; handling = 1; sizeClass = 5;
                    break;
                case 4:
                    accelBonus = -1; nitro = 0; gripLevel = 1; handling = 1; sizeClass = 5;
                    break;
                case 5:
                    accelBonus = 0; nitro = 0; gripLevel = 2; handling = 2; sizeClass = 5;
                    break;
                case 6:
                    accelBonus = 1; nitro = 0; gripLevel = 3; handling = 2; sizeClass = 5;
                    break;
                case 7:
                    accelBonus = 2; nitro = 0; gripLevel = 3; handling = 2; sizeClass = 5;
                    break;
                case 8:
                    accelBonus = 3; nitro = 1; gripLevel = 3; handling = 3; sizeClass = 5;
                    break;
                case 9:
                    accelBonus = 3; nitro = 1; gripLevel = 3; handling = 3; sizeClass = 5;
                    break;
                case 10:
                    accelBonus = 4; nitro = 2; gripLevel = 3; handling = 3; sizeClass = 5;
                    break;
                case 11:
                    accelBonus = 5; nitro = 3; gripLevel = 4; handling = 4; sizeClass = 5;
                    break;
            }

            // Opponents with body types 2 and 3 get lower stats
            if (bodyType == 2)
            {
                // Weaker opponent bodies. For example, body 3 on track 0 ends with accelBonus -9
                // (speedLimit 16) and gripLevel -4. That grip becomes -120 below, so each drive
                // step of 256 shrinks to 136.
                accelBonus -= 2;
                gripLevel  -= 2;
            }
            else if (bodyType == 3)
            {
                accelBonus -= 4;
                gripLevel  -= 4;
            }
        }

        // 10 base units plus 2 per size point; for example, sizeClass 3 gives a 16-unit bar.
        barValue += sizeClass << 1;
        barLength = barValue;

        // Derive health-bar threshold markers from bar length
        int segmentSize = (barLength << 2) / 4;
        barMarkA = (barLength << 2) - segmentSize;
        barMarkB = (barLength << 2) - segmentSize * 2;
        barMarkC = (barLength << 2) - segmentSize * 3;

        // Stat scaling
        gripLevel   *= 30;
        steerRate   += handling * 20;
        speedLimit   = 25 + accelBonus;
    }

    // -------------------------------------------------------------------------
    // Per-frame render: car body sprite, overlay sprites and, for the player
    // car, the HUD.
    // -------------------------------------------------------------------------

    protected final void paint(Graphics g)
    {
        // Off track: advance the sink counter; the car is out once it passes 5
        if (offTrack && recoveryCount == 0)
            sinkLevel++;

        // Sinking starts only once the off-track slide-back has used up recoveryCount. Counting
        // from 0, the sixth paint call pushes the counter past 5 and finishes the car.
        if (sinkLevel > 5)
        {
            sinkLevel = 5;
            finished = true;
        }

        // Steering directly determines which pre-baked sprite frame to select
        flipFlag = 0;
        // Frames 0..7 cover one steering direction; negative angles reuse the frame for the
        // absolute value, drawn mirrored.
        frameIndex = steerAngle;
        offsetX = 0;

        if (steerAngle < 0)
        {
            frameIndex = steerAngle * -1;
            offsetX = 0;
            flipFlag = DirectGraphics.FLIP_HORIZONTAL;
        }
        else
        {
            offsetX = 0;
        }

        // Centre the sprite on the projected road coordinate
        screenX = RoadRenderer.projectedX[relativePos]
                  - (spriteWidths[lane][carType][frameIndex]
                     + spriteShift[lane][carType][frameIndex] >> 1);

        // screenX above is projectedX minus half of (width + shift), because + binds tighter than
        // >>. screenY is rebuilt below.
        screenY = 0;

        // Player car sits at the bottom of the 208-pixel screen; AI cars use
        // their own row
        spriteHeight = (byte)heights[carType][lane];

        // Crop example: a 32-pixel sprite loses 8 pixels per sinkLevel step, so level 2 leaves 16
        // and level 4 leaves 0. Level 5 would give -8 and is clamped to 0.
        if (offTrack && !recovering)
        {
            // Progressive vertical crop of the sprite
            spriteHeight -= spriteHeight / 4 * sinkLevel;

            if (spriteHeight < 0)
                spriteHeight = 0;
        }

        // The player's row drops as spriteHeight shrinks, while the clip keeps only the top part
        // of the full-height blit. This makes the car look as if it sinks.
        if (driverType == 0)
            screenY = 208 - spriteHeight + 6;
        else
            screenY = laneY;

        // Lateral offset from the road centre-line
        if (driverType == 0)
            screenX += RoadRenderer.projectedWidth[0] * lateralPos >> 14;
        else
            screenX += RoadRenderer.projectedWidth[relativePos] * lateralPos >> 14;

        // The lateral term above scales projectedWidth by lateralPos / 16384, so a car at the road
        // edge shifts by one full projected width. Adding the shift here after half was subtracted
        // leaves a net half-shift.
        screenX += spriteShift[lane][carType][frameIndex];

        // Clip to the car body rectangle and blit
        g.setClip(screenX, screenY,
                  spriteWidths[lane][carType][frameIndex],
                  spriteHeight);

        // The full sprite height is passed, but the clip set just before limits what appears to
        // spriteHeight rows.
        RoadRenderer.drawSpritePixels(g, frames[carType][lane][frameIndex],
                                      screenX - offsetX, screenY,
                                      spriteWidths[lane][carType][frameIndex],
                                      heights[carType][lane], flipFlag);

        // Overlay sprites, drawn while skidding, out of bounds or boosting.
        // The two sides are mirrored copies of each other.
        if ((this.spinning && frameIndex != 7)
                || outOfBounds
                || boostTimer > 0)
        {
            // Overlay sizes come from RoadRenderer.spriteSizes as (width, height) pairs per lane
            // at lane * 2 and lane * 2 + 1. Table 3 holds the wheel-side sprite and table 4 the
            // flame.
            short wheelH = RoadRenderer.spriteSizes[3][lane * 2 + 1];
            int halfH = wheelH >> 1;
            short wheelW = RoadRenderer.spriteSizes[3][lane * 2];
            short flameW = RoadRenderer.spriteSizes[4][lane * 2];
            short flameH = RoadRenderer.spriteSizes[4][lane * 2 + 1];

            int wheelX1;
            int wheelX2;
            int flameX1;
            int flameX2;

            // For non-negative angles the table offsets are used as stored with the flipped
            // sprite. For mirrored frames each offset is reflected: x = width - offset -
            // overlayWidth, so width 40, offset 5 and wheelW 8 give 27.
            if (steerAngle >= 0)
            {
                wheelX1 = screenX + wheelX[lane][carType][frameIndex * 2];
                wheelX2 = screenX + wheelX[lane][carType][frameIndex * 2 + 1];
                flameX1 = screenX + flameX[lane][carType][frameIndex * 2];
                flameX2 = screenX + flameX[lane][carType][frameIndex * 2 + 1];
                flipFlag = DirectGraphics.FLIP_HORIZONTAL;
            }
            else
            {
                // Mirror: reflect offsets about the car centre-line
                wheelX1 = screenX + spriteWidths[lane][carType][frameIndex]
                          - wheelX[lane][carType][frameIndex * 2] - wheelW;
                wheelX2 = screenX + spriteWidths[lane][carType][frameIndex]
                          - wheelX[lane][carType][frameIndex * 2 + 1] - wheelW;
                flameX1 = screenX + spriteWidths[lane][carType][frameIndex]
                          - flameX[lane][carType][frameIndex * 2] - flameW;
                flameX2 = screenX + spriteWidths[lane][carType][frameIndex]
                          - flameX[lane][carType][frameIndex * 2 + 1] - flameW;
                flipFlag = 0;
            }

            int wheelY1 = screenY + wheelY[lane][carType][frameIndex * 2];
            int wheelY2 = screenY + wheelY[lane][carType][frameIndex * 2 + 1];
            int flameY1 = screenY + flameY[lane][carType][frameIndex * 2];
            int flameY2 = screenY + flameY[lane][carType][frameIndex * 2 + 1];

            // Cycle the overlay animation: first frame for two calls, second for two
            animFrame++;

            // After the increment, value 1 selects spriteFrames[3] and values 2 to 4 select [14],
            // then 4 wraps to 0. Each cycle therefore shows one call of the first sprite and three
            // of the second. updatePhysics also resets animFrame when a skid or a departure from
            // the road starts.
            short[] wheelFrames = null;
            if (animFrame < 2)
                wheelFrames = RoadRenderer.spriteFrames[3][lane];
            else
                wheelFrames = RoadRenderer.spriteFrames[14][lane];

            if (animFrame > 3)
                animFrame = 0;

            // Draw left-side overlay (and boost sprite)
            if (wheelX[lane][carType][frameIndex * 2 + 1] != 0)
            {
                // The clip starts halfH below the overlay's top and is halfH tall, so only the
                // lower half of the wheel sprite shows.
                g.setClip(wheelX1, wheelY1 + halfH, wheelW, halfH);
                RoadRenderer.drawSpritePixels(g, wheelFrames, wheelX1, wheelY1,
                                              wheelW, wheelH, flipFlag);

                // The flame shows only on odd boostTimer values and only for frames 0..3. Since
                // boostTimer drops by one per physics tick, the flame flickers.
                if (boostTimer > 0 && boostTimer % 2 > 0 && frameIndex < 4)
                {
                    g.setClip(flameX1, flameY1, flameW, flameH);
                    RoadRenderer.drawSpritePixels(g, RoadRenderer.spriteFrames[4][lane],
                                                  flameX1, flameY1, flameW, flameH, flipFlag);
                }
            }

            // Draw right-side overlay (flip the sprite flag)
            if (flipFlag == 0)
                flipFlag = DirectGraphics.FLIP_HORIZONTAL;
            else
                flipFlag = 0;

            // The second side is drawn with the opposite flip from the first, so the two overlays
            // mirror each other.
            if (wheelX[lane][carType][frameIndex * 2 + 1] != 0)
            {
                g.setClip(wheelX2, wheelY2 + halfH, wheelW, halfH);
                RoadRenderer.drawSpritePixels(g, wheelFrames, wheelX2, wheelY2,
                                              wheelW, wheelH, flipFlag);

                if (boostTimer > 0 && boostTimer % 2 > 0 && frameIndex < 4)
                {
                    g.setClip(flameX2, flameY2, flameW, flameH);
                    RoadRenderer.drawSpritePixels(g, RoadRenderer.spriteFrames[4][lane],
                                                  flameX2, flameY2, flameW, flameH, flipFlag);
                }
            }
        }

        // -- HUD overlay (player car only) --
        g.setClip(0, 0, 176, 208);

        // The full-screen clip just set undoes the car's clip, so HUD drawing is not cut off. Only
        // the player car draws the HUD.
        if (driverType == 0)
        {
            // Background panels
            g.setColor(0x000000);
            g.fillRect(2, 4, 38, 13);

            g.fillRect(36, 4, 54, 9);
            g.fillRect(90, 4, 4, 5);
            // The bar panel width follows barLength, so larger cars get a longer frame.
            g.fillRect(48, 12, barLength + 2, 5);

            // Border outlines
            g.setColor(0x707070);
            g.drawLine(2, 4, 98, 4);
            g.drawLine(2, 4, 2, 17);
            g.drawLine(2, 17, 39, 17);
            g.drawLine(44, 12, 90, 12);
            g.drawLine(48, 17, 49 + barLength, 17);

            // Panel corner pieces
            RoadRenderer.drawSpritePixels(g, GameScreen.rivetSprite, 40, 13, 4, 4, 0);
            RoadRenderer.drawSpritePixels(g, GameScreen.boltSprite, 43, 13, 5, 5, 0);
            // This rivet caps the right end of the bar panel, just past barLength.
            RoadRenderer.drawSpritePixels(g, GameScreen.rivetSprite, 50 + barLength, 13, 4, 4, 0);
            RoadRenderer.drawSpritePixels(g, GameScreen.rivetSprite, 90, 9, 4, 4, 0);
            RoadRenderer.drawSpritePixels(g, GameScreen.rivetSprite, 94, 5, 4, 4, 0);

            // Health bar background & fill
            g.setColor(0x335555);
            // The dark track spans the full barLength and the red fill spans barValue; for
            // example, 12 of 16 units fills 12 of 16 pixels.
            g.fillRect(49, 14, barLength, 2);
            g.setColor(0xff7777);
            g.fillRect(49, 14, barValue, 2);

            // Speed readout: speed * 5 / 256, drawn as three digits
            int speedKmh = (speed >> 6) + (speed >> 8);

            // For example, speed 6400 gives 100 + 25 = 125, so hundreds is 1, ones is 5 and tens
            // is (125 - 100 - 5) / 10 = 2. Each digit shifts the 5-pixel-wide digit strip left
            // inside its own 5x9 clip.
            int hundreds = speedKmh / 100;
            int ones = speedKmh % 10;
            int tens = (speedKmh - 100 * hundreds - ones) / 10;

            g.setClip(7, 6, 5, 9);
            g.drawImage(GameScreen.digitsImage, 7 - 5 * hundreds, 6, Graphics.TOP | Graphics.LEFT);
            g.setClip(13, 6, 5, 9);
            g.drawImage(GameScreen.digitsImage, 13 - 5 * tens, 6, Graphics.TOP | Graphics.LEFT);
            g.setClip(19, 6, 5, 9);
            g.drawImage(GameScreen.digitsImage, 19 - 5 * ones, 6, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, 176, 208);
            // The clip is reset first so the unit label is not cut by the last digit's clip. The
            // loop after it draws one 6x6 icon per nitro charge, 7 pixels apart from x = 47.
            g.drawImage(GameScreen.mphImage, 27, 6, Graphics.TOP | Graphics.LEFT);

            // Nitro life-pips rendered as individual glyphs
            for (int lifeIndex = 0; lifeIndex < nitro; lifeIndex++)
                RoadRenderer.drawSpritePixels(g, GameScreen.nitroIcon,
                        47 + lifeIndex * 7, 5, 6, 6, 0);

            // -- Indicator icons: fewer as the counter grows, flipped on even values --
            if (RoadRenderer.markerTypes[0] != 0)
            {
                // DirectGraphics is used for its manipulation argument, which lets the chevron be
                // mirrored on even counter values. The counter maps to icon counts as follows: up
                // to 12 gives 4, 13 to 18 gives 3, 19 to 26 gives 2, 27 to 30 gives 1, and above
                // 30 draws none. For example, 15 gives three unflipped icons.
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                int flashPhase = 0;

                if (RoadRenderer.markerTypes[0] % 2 == 0)
                    flashPhase = DirectGraphics.FLIP_HORIZONTAL;

                int flashCount = 0;

                if (RoadRenderer.markerTypes[0] <= 12)
                    flashCount = 4;
                else if (RoadRenderer.markerTypes[0] <= 18)
                    flashCount = 3;
                else if (RoadRenderer.markerTypes[0] <= 26)
                    flashCount = 2;
                else if (RoadRenderer.markerTypes[0] <= 30)
                    flashCount = 1;

                int drawX = 100;

                for (int iconIdx = 0; iconIdx < flashCount; iconIdx++)
                {
                    dg.drawImage(GameScreen.chevron, drawX, 5, Graphics.TOP | Graphics.LEFT, flashPhase);
                    drawX += 6;
                }
            }

            // -- Track progress mini-map --
            if (!RoadRenderer.messageMode && !RoadRenderer.resultsMode)
            {
                // The white line marks the track, from x = 23 for barWidth pixels.
                g.setColor(0xffffff);
                g.fillRect(23, 22, barWidth, 1);

                // Positions are capped at barWidth + 19 (119), so a car past the track length
                // stays pinned at the end.
                int playerX = 19 + cars[0].trackPos * barWidth / trackLengths[GameScreen.selectedTrack];

                // Opponents run from index 1 to carCount - 1. Finished ones use a separate
                // 7-pixel-wide marker.
                for (int carIndex = 1; carIndex < RoadRenderer.carCount; carIndex++)
                {
                    int markerX = 19 + cars[carIndex].trackPos * barWidth / trackLengths[GameScreen.selectedTrack];

                    if (markerX > barWidth + 19)
                        markerX = barWidth + 19;

                    if (cars[carIndex].finished)
                        RoadRenderer.drawSpritePixels(g, GameScreen.finishedMarker,
                                                      markerX, 18, 7, 7, 0);
                    else
                        RoadRenderer.drawSpritePixels(g, GameScreen.rivalMarker,
                                                      markerX, 18, 8, 7, 0);
                }

                // The player marker is drawn after all opponents, so it sits on top where they
                // overlap.
                if (playerX > barWidth + 19)
                    playerX = barWidth + 19;

                RoadRenderer.drawSpritePixels(g, GameScreen.playerMarker,
                                              playerX, 18, 8, 7, 0);
            }

            // Race position, taken from a vertical image strip
            g.setClip(0, 18, 19, 9);
            // posImage is a vertical strip of 9-pixel rows. Place 1 draws it at y 18 and place 2
            // at y 9, so the clip (rows 18..26) shows the row matching the place.
            g.drawImage(GameScreen.posImage, 0, 18 - 9 * (place - 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Wrap the steer angle into the range -6..7.
     */
    private final void wrapSteer()
    {
        // During a spin steerAngle moves by one per tick, so it cycles through 14 values: 7 wraps
        // to -6 and -6 wraps to 7. A spin therefore passes every frame and its mirror before
        // returning to 0.
        if (steerAngle > 7)
            steerAngle = -6;

        if (steerAngle < -6)
            steerAngle = 7;
    }

    /**
     * One tick of recovery: move the car laterally by the recovery step and
     * count down the remaining steps.
     */
    private final void tickRecovery()
    {
        // The step is lateralPos / recoverySteps after a wall stop, or ±1024 when off track.
        // Integer division can leave a remainder; for example, 6001 gives a step of 1500 and
        // finishes at 1. The flag is cleared when the count reaches 0.
        lateralPos -= recoveryStep;
        recoveryCount--;

        if (recoveryCount == 0)
            recovering = false;
    }

    /**
     * Begin a spin-out in the given direction, clearing lateral speed and
     * steering.
     */
    private static final void startSpin(RaceCar car, byte dir)
    {
        // lateralSpeed and steerTicks are zeroed, so steering drift does not carry into the spin.
        // Because spinOut forces braking in updatePhysics, the car slows until the spin ends.
        // spinTicks is not reset here.
        car.steerDir = dir;
        car.lateralSpeed = 0;
        car.steerTicks = 0;
        car.spinOut = true;
    }

    // -------------------------------------------------------------------------
    // Physics tick — called from updateCar while the car is active and not
    // recovering.  Handles acceleration, braking, steering, skid, wall
    // collision recovery, and off-track penalties.
    // -------------------------------------------------------------------------

    private final void updatePhysics()
    {
        // Look up per-frame acceleration from the speed bracket
        int speedIdx = speed >> 8;

        // Capping at 36 keeps the index inside wobbleDelays (37 entries) as well as speedTable.
        if (speedIdx > 36)
            speedIdx = 36;

        int drive = speedTable[speedIdx][0];

        // In the zero-drive rows (25 and above), a car whose speedLimit is higher still gets row
        // 24's 28. For example, speed 6400 (index 25) with limit 27 adds 28 plus grip per tick.
        // gripLevel is then added only to non-zero drive, so it cannot move a capped car.
        if (drive == 0 && speedIdx < speedLimit)
            drive = speedTable[24][0];

        // Grip bonus is added only while there is drive
        if (drive != 0)
            drive += gripLevel;

        // Braking removes a fixed 512 per tick, so a car at 5120 stops in 10 ticks.
        int brakeRate = 512;

        // Driver input state machine --------------------------------------
        // Spin-out overrides everything and forces braking
        if (spinOut)
            braking = true;
        else if (accelerating)
            braking = false;
        else if (braking)
            accelerating = false;

        // Nitro activation -------------------------------------------------
        if (nitroReady && boostTimer == 0 && nitro > 0
                && !RoadRenderer.messageMode && !RoadRenderer.resultsMode)
        {
            // A charge fires only when no boost is running and no message or results screen is up.
            // It lasts 10 ticks and consumes the request flag.
            boostTimer = 10;
            nitro--;
            nitroReady = false;
        }

        // Speed integration -------------------------------------------------
        if (!spinOut)
        {
            // Boost ignores the accelerate key and is capped at 9216 (index 36). updateCar clamps
            // to speedLimit only once boostTimer is 0, so a boosted car can run above its limit
            // for the boost's duration.
            if (boostTimer > 0)
            {
                boostTimer--;
                speed += 1024;

                if (speed > 9216)
                    speed = 9216;
            }
            else if (accelerating)
                speed += drive;
        }

        // Deceleration & wall recovery ---------------------------------------
        if (braking)
        {
            // Braking also applies during spinOut, since spinOut forces the braking flag.
            speed -= brakeRate;

            if (speed < 0)
                speed = 0;

            // Once we've come to a stop after a wall impact, trigger recovery
            if (speed == 0 && wallHit && !offTrack)
            {
                // Recovery starts only once a wall-hit car has braked to a full stop. It clears
                // the spin and sets up tickRecovery to slide the car back to lateral 0 in
                // recoverySteps equal moves.
                wallHit = false;
                steerAngle = 0;
                steerTicks = 0;
                spinOut = false;
                spinning = false;
                recovering = true;
                recoveryCount = recoverySteps;
                recoveryStep = lateralPos / recoverySteps;
            }
        }

        // Saved before any spin, steering or curve movement, so the comparison in checkMarkers
        // reflects this tick's lateral motion only.
        prevLateralPos = lateralPos;

        // -- Sub-controller ---------------------------------------------
        if (spinOut)
        {
            // Forced spin: rotate the steering angle until it re-centres
            steerAngle += steerDir;
            // A wall hit keeps the car spinning until the braking block clears wallHit at zero
            // speed. Otherwise the spin may stop at the first return to angle 0 after 8 ticks.
            wrapSteer();
            spinTicks++;

            // The check at 0 ends the spin on an upright frame; lateralSpeed and steerTicks are
            // zeroed again so the car restarts straight.
            if (spinTicks > 7 && steerAngle == 0 && !wallHit)
            {
                steerDir = 0;
                spinOut = false;
                spinning = false;
                lateralSpeed = 0;
                steerTicks = 0;
                spinTicks = 0;
            }
        }
        else if (speed > 0)
        {
            // Steering input integration ---------------------------------
            if (turnRight && steerTicks < 3)
            {
                // Each steering tick adds steerRate to lateralSpeed, which then accumulates into
                // lateralPos. For example, with rate 600, three right ticks give speeds 600, 1200
                // and 1800, for 3600 of movement, then 1800 per tick while held.
                steerTicks++;
                steerAngle--;
                lateralSpeed += steerRate;
            }
            else if (turnLeft && steerTicks > -3)
            {
                steerTicks--;
                steerAngle++;
                lateralSpeed -= steerRate;
            }

            // Re-centre when steering is released (option 2 of the settings, or AI)
            if ((GameScreen.settings[2] == 1 || driverType == 1)
                    && !turnLeft && !turnRight)
            {
                // Auto-centring undoes one steering tick per update together with its steerRate. A
                // full release therefore returns lateralSpeed to what it was before steering.
                // Without this setting, a player's held steerTicks and drift persist.
                if (steerTicks > 0)
                {
                    steerTicks--;
                    steerAngle++;
                    lateralSpeed -= steerRate;
                }

                if (steerTicks < 0)
                {
                    steerTicks++;
                    steerAngle--;
                    lateralSpeed += steerRate;
                }
            }

            // Skid / wobble initiation --------------------------------------
            byte absTicks;

            // absTicks, from 0 to 3, selects the skid threshold. At speed >> 8 = 31, two ticks
            // exceed 30 and start a skid, while one tick (limit 40) does not.
            if (steerTicks < 0)
                absTicks = (byte)(steerTicks * -1);
            else
                absTicks = steerTicks;

            short limit = skidSpeeds[absTicks];

            if (speed >> 8 > limit)
            {
                // On the first skid tick the countdown is loaded from wobbleDelays, overwriting
                // the decrement. With speed >> 8 = 31 it is loaded with 5 and falls to -1 on the
                // seventh continuous skid tick, which starts the spin against the lateral drift.
                cooldown--;

                if (!spinning)
                {
                    cooldown = (byte)wobbleDelays[speed >> 8];
                    animFrame = 0;
                    spinning = true;

                    if (driverType == 0)
                        GameScreen.playSound((byte)6);
                }

                if (cooldown < 0)
                {
                    if (lateralSpeed < 0)
                        startSpin(this, (byte)1);
                    else
                        startSpin(this, (byte)-1);
                }
            }
            else
            {
                // Dropping under the limit re-arms the countdown for the next skid. lateralSpeed
                // is applied to lateralPos just below only in this moving, non-spinning branch, so
                // a stopped car does not drift.
                spinning = false;

                if (!outOfBounds)
                    animFrame = 0;
            }

            // Lateral position update
            lateralPos += lateralSpeed;
        }

        // -- Road curve centrifugal force -----------------------------------
        int rel = trackPos - RoadRenderer.trackPosition;
        // rel is the car's distance ahead of the camera in a 500-entry segment ring, and rel + 32
        // must stay in the window. The product is formed before >> 13; for example, a sine result
        // of 100 at speed 4096 gives 50. Without steering or a spin that full 50 is subtracted,
        // otherwise 50 >> 2 = 12.
        curveOffset = 0;

        if (rel >= 0 && rel < 468)
        {
            int first = RoadRenderer.writeIndex + rel;

            if (first >= 500)
                first -= 500;

            int second = RoadRenderer.writeIndex + rel + 32;

            if (second >= 500)
                second -= 500;

            curveOffset = RoadRenderer.interpolatedSine(
                RoadRenderer.segmentX[second] - RoadRenderer.segmentX[first]) * speed >> 13;
        }

        // Full centrifugal pull when neither steering nor spinning; a quarter otherwise
        if (!turnLeft && !turnRight && !spinOut)
            lateralPos -= curveOffset;
        else
            lateralPos -= curveOffset >> 2;

        // -- Off-track / wall detection -------------------------------------
        // Road outer wall occupies lateralPos > 16384 or < -16384
        if (lateralPos <= 16384 && lateralPos >= -16384)
        {
            // Within ±16384 the car is on the road surface; outside, the out-of-bounds handling
            // below runs.
            outOfBounds = false;
        }
        else
        {
            // The overlay animation restarts on the tick the car first leaves the road.
            if (!outOfBounds)
                animFrame = 0;

            outOfBounds = true;

            // Inside the marked stretch of track, leaving the road puts the car off track
            if (!offTrack
                    && (trackPos >= RoadRenderer.markerA && trackPos <= RoadRenderer.markerB
                        || trackPos >= RoadRenderer.markerA && RoadRenderer.markerToggle))
            {
                // In the marked stretch, leaving the road stops the car and starts the sinking
                // sequence. Four ticks of ±1024 slide it about 4096 back toward the road while it
                // spins away from the edge it crossed.
                outOfBounds = false;
                offTrack = true;
                sinkLevel = 0;
                speed = 0;
                int hit = 0;

                if (lateralPos > 0)
                {
                    hit = 1;

                    if (16384 - hitRange < 16384)
                        startSpin(this, (byte)-1);

                    recoveryStep = -(hitRange / 3 << 8);
                }
                else if (lateralPos < 0)
                {
                    hit = 1;

                    if (-16384 + hitRange > -16384)
                        startSpin(this, (byte)1);

                    recoveryStep = (hitRange / 3 << 8);
                }

                if (hit != 0)
                    recoveryCount = recoverySteps;
            }

            // Slow down while out of bounds
            short slowdown = speedTable[speed >> 8][1];

            // Off-road drag uses the speedTable slowdown column only while speed >> 8 exceeds 9,
            // so a car slowed to 2559 or below keeps its speed. The clamp that follows stops it
            // between the road edge and ±24576.
            if (speed >> 8 > 9)
                speed -= slowdown;

            if (speed < 0)
                speed = 0;

            // Clamp lateral position to physical wall boundary
            if (lateralPos > 24576)
                lateralPos = 24576;
            else if (lateralPos < -24576)
                lateralPos = -24576;
        }
    }

    // -------------------------------------------------------------------------
    // Main race tick: sets the player and AI inputs, runs every car, resolves
    // collisions, computes the race position and handles the finish.
    // -------------------------------------------------------------------------

    protected static final void updateRace()
    {
        // -- Player input ---------------------------------------------------
        if (cars[0].recovering || cars[0].offTrack || cars[0].finished)
        {
            // The player's inputs are copied from the key flags each tick, so they follow held
            // keys. While recovering, off track or finished, every input is cleared, so
            // updatePhysics neither accelerates nor brakes.
            cars[0].accelerating = false;
            cars[0].braking = false;
            cars[0].turnLeft = false;
            cars[0].turnRight = false;
            cars[0].nitroReady = false;
        }
        else
        {
            cars[0].accelerating = GameScreen.keyUp;
            cars[0].braking = GameScreen.keyDown;
            cars[0].turnLeft = GameScreen.keyLeft;
            cars[0].turnRight = GameScreen.keyRight;
            cars[0].nitroReady = GameScreen.keyFire;
        }

        // -- Per-car update: physics + AI decisions --------------------------
        for (int carIndex = 0; carIndex < RoadRenderer.carCount; carIndex++)
        {
            // Cleared before any car moves. checkCollisions sets it on both cars of a pair, so the
            // second car skips its own check and a pair is handled once per tick.
            cars[carIndex].touching = false;

            // AI-specific logic: look ahead for corners & throttle accordingly
            if (carIndex > 0 && cars[carIndex].active)
            {
                // Counts down only while the AI car is active. A hit sets 11 at the end of a tick,
                // so the first decrement leaves 10 ticks during which steering is suppressed.
                if (cars[carIndex].collisionTimer > 0)
                    cars[carIndex].collisionTimer--;

                if (cars[carIndex].recovering || cars[carIndex].offTrack
                        || cars[carIndex].finished)
                {
                    cars[carIndex].accelerating = false;
                    cars[carIndex].braking = false;
                    cars[carIndex].turnLeft = false;
                    cars[carIndex].turnRight = false;
                    cars[carIndex].nitroReady = false;
                }
                else
                {
                    // The AI accelerates by default; curve, lane-centre, skid and collision rules
                    // then decide steering and whether to brake instead.
                    int steerLeft = 0;
                    int steerRight = 0;

                    cars[carIndex].accelerating = true;
                    cars[carIndex].braking = false;

                    // Curve prediction: steer against the road's pull, and
                    // brake when already far out to that side
                    if (cars[carIndex].curveOffset < 0
                            && cars[carIndex].curveOffset > cars[carIndex].steerTicks)
                    {
                        // Both curve tests compare curveOffset with steerTicks (-3..3), so they
                        // fire only for offsets between the current steer count and zero. For
                        // example, curveOffset -1 with steerTicks -2 sets steerRight; -5 never
                        // does.
                        steerRight = 1;

                        // Past 8192, halfway to the road edge, the car brakes instead of
                        // accelerating.
                        if (cars[carIndex].lateralPos > 8192)
                        {
                            cars[carIndex].accelerating = false;
                            cars[carIndex].braking = true;
                        }
                    }

                    if (cars[carIndex].curveOffset > 0
                            && cars[carIndex].curveOffset < cars[carIndex].steerTicks)
                    {
                        steerLeft = 1;

                        if (cars[carIndex].lateralPos < -8192)
                        {
                            cars[carIndex].accelerating = false;
                            cars[carIndex].braking = true;
                        }
                    }

                    // Lane-centre preference
                    if (cars[carIndex].lateralPos > 4096)
                        steerLeft = 1;
                    else if (cars[carIndex].lateralPos < -4096)
                        steerRight = 1;

                    // Opposing requests cancel. For example, a curve rule asking right while the
                    // car sits beyond 4096 (asking left) leaves both flags off.
                    if (steerLeft == 1 && steerRight == 1)
                    {
                        steerLeft = 0;
                        steerRight = 0;
                    }

                    if (steerLeft != 0)
                    {
                        cars[carIndex].turnRight = false;
                        cars[carIndex].turnLeft = true;
                    }
                    else if (steerRight != 0)
                    {
                        cars[carIndex].turnRight = true;
                        cars[carIndex].turnLeft = false;
                    }
                    else
                    {
                        cars[carIndex].turnRight = false;
                        cars[carIndex].turnLeft = false;
                    }

                    // When the skid countdown reaches 1, steering is released. updatePhysics then
                    // re-centres steerTicks, which lowers absTicks and raises the skid limit.
                    if (cars[carIndex].spinning && cars[carIndex].cooldown == 1)
                    {
                        cars[carIndex].turnRight = false;
                        cars[carIndex].turnLeft = false;
                    }

                    // Nitro is only used when not steering, in the second half
                    if (cars[carIndex].nitro > 0
                            && cars[carIndex].trackPos > trackLengths[GameScreen.selectedTrack] >> 1
                            && !cars[carIndex].turnRight && !cars[carIndex].turnLeft)
                    {
                        // Nitro is requested only past half the track length and only on ticks
                        // with no steering.
                        cars[carIndex].nitroReady = true;
                    }

                    if (cars[carIndex].collisionTimer > 0)
                    {
                        cars[carIndex].turnRight = false;
                        cars[carIndex].turnLeft = false;
                    }
                }
            }

            // Finished cars are skipped entirely, so their trackPos and speed stay frozen.
            if (!cars[carIndex].finished)
                cars[carIndex].updateCar(carIndex);
        }

        // -- Marker collisions & standard car collisions --------------------
        for (int carIndex = 0; carIndex < RoadRenderer.carCount; carIndex++)
        {
            // Markers and car contacts are checked only for active cars not already hit this tick,
            // not recovering and not spinning.
            if (cars[carIndex].active && !cars[carIndex].touching
                    && !cars[carIndex].recovering && !cars[carIndex].spinOut)
            {
                cars[carIndex].checkMarkers();
                cars[carIndex].checkCollisions(carIndex);
            }
        }

        // -- Post-collision damage --------------------------------------------
        for (int carIndex = 0; carIndex < RoadRenderer.carCount; carIndex++)
        {
            // One bar unit is lost per flagged tick, except while a message or results screen is
            // up.
            if (cars[carIndex].collided && !RoadRenderer.messageMode && !RoadRenderer.resultsMode)
            {
                int before = cars[carIndex].barValue << 2;
                cars[carIndex].barValue--;
                int after = cars[carIndex].barValue << 2;

                // An empty bar finishes the car and forces a spin. Otherwise, crossing a quarter
                // mark costs one point of speedLimit and 30 grip; for example, grip 90 becomes 60.
                if (cars[carIndex].barValue == 0)
                {
                    cars[carIndex].finished = true;
                    cars[carIndex].spinOut = true;
                }
                else if (before >= cars[carIndex].barMarkA && after < cars[carIndex].barMarkA
                         || before >= cars[carIndex].barMarkB && after < cars[carIndex].barMarkB
                         || before >= cars[carIndex].barMarkC && after < cars[carIndex].barMarkC)
                {
                    cars[carIndex].speedLimit--;
                    cars[carIndex].gripLevel = (short)(byte)(cars[carIndex].gripLevel - 30);
                }
            }

            cars[carIndex].collided = false;
        }

        // -- Position determination -----------------------------------------------
        int ahead = 0;

        // Each opponent strictly ahead pushes the player down one place.
        for (int other = 1; other < RoadRenderer.carCount; other++)
        {
            if (cars[0].trackPos < cars[other].trackPos)
                ahead++;
        }

        // The place is frozen once the results screen is up, so shuffles after the line do not
        // change it.
        if (!RoadRenderer.resultsMode)
            place = (byte)(1 + ahead);

        // -- Finish-line check ------------------------------------------------
        if (RoadRenderer.finishLine != 0 && cars[0].trackPos >= RoadRenderer.finishLine
                && !RoadRenderer.resultsMode)
        {
            // resultsMode is set first, so this block runs only once per race.
            RoadRenderer.resultsMode = true;
            RoadRenderer.statusText = timeLabel + RoadRenderer.formatTime(RoadRenderer.startTime);
            RoadRenderer.resultTimer = 100;

            if (place == 1)
            {
                GameScreen.playSound((byte)4);
                // The next track is unlocked only if it is beyond the slot's current count and is
                // a valid track (below 12). For example, finishing track 3 first with count 3 sets
                // and saves 4.
                byte nextLevel = (byte)(GameScreen.selectedTrack + 1);

                if (nextLevel > GameScreen.trackCounts[GameScreen.selectedSlot]
                        && nextLevel < 12)
                {
                    GameScreen.trackCounts[GameScreen.selectedSlot] = nextLevel;
                    GameScreen.saveRecord("tracks");
                    GameScreen.unlockedLevel = nextLevel;
                }
            }
            else
            {
                GameScreen.playSound((byte)5);
            }

            // Lap-time tracking — save best-recorded time if beaten
            if (RoadRenderer.startTime <= GameScreen.trackTimes[GameScreen.selectedTrack])
            {
                // A time equal to or better than the stored one saves the input buffer as the
                // ghost, the time, and three name characters. For track 2 and slot 1, timeNames
                // 6..8 receive nameBuf 3..5.
                RoadRenderer.newRecord = true;

                System.arraycopy(HiScore.inputBuffer, 0, GameScreen.playerGhosts[GameScreen.selectedTrack], 0, HiScore.inputBuffer.length);
                GameScreen.trackTimes[GameScreen.selectedTrack] = (int)RoadRenderer.startTime;

                int slotBase = GameScreen.selectedTrack * 3;
                int slotEnd = slotBase + 2;
                int slotNow = slotBase;
                int charIndex = 0;

                for (; slotNow <= slotEnd; ++slotNow)
                {
                    GameScreen.timeNames[slotNow] = GameScreen.nameBuf[GameScreen.selectedSlot * 3 + charIndex];
                    charIndex++;
                }

                // The ghost is marked not uploaded and four records are saved.
                GameScreen.ghostUploaded[GameScreen.selectedTrack] = false;
                GameScreen.saveRecord("ghupload");
                GameScreen.saveRecord("plghost");
                GameScreen.saveRecord("times");
                GameScreen.saveRecord("timenames");
            }

            // Award cash prizes based on ranking
            if (place <= 3)
            {
                // Only the top three earn the prize for their place plus collected coins. For a
                // lower place, coins are not paid out here and stay in the static counter.
                GameScreen.cash[GameScreen.selectedSlot] += GameScreen.prizeTable[GameScreen.selectedTrack][place - 1];
                GameScreen.cash[GameScreen.selectedSlot] += coins;
                coins = 0;
                GameScreen.saveRecord("cash");
            }

            // Build the results-screen message text shown during finish anim
            if (place == 1 && GameScreen.selectedTrack == 11)
            {
                // Tests run in order: winning the last track, winning with enough cash for the
                // next price, winning without enough cash, then any other place on the slot's
                // highest unlocked track. trackCounts may already have advanced above.
                RoadRenderer.gameFinished = true;
                RoadRenderer.resultText = GameScreen.finalWinText;
            }
            else if (place == 1
                    && GameScreen.cash[GameScreen.selectedSlot]
                       >= GameScreen.priceList[GameScreen.trackCounts[GameScreen.selectedSlot]])
            {
                RoadRenderer.resultText = GameScreen.canBuyText
                    + " "
                    + GameScreen.rows[7][GameScreen.trackCounts[GameScreen.selectedSlot]];
            }
            else if (place == 1
                    && GameScreen.cash[GameScreen.selectedSlot]
                       < GameScreen.priceList[GameScreen.trackCounts[GameScreen.selectedSlot]])
            {
                RoadRenderer.resultText = GameScreen.needCashText
                    + " "
                    + GameScreen.rows[7][GameScreen.trackCounts[GameScreen.selectedSlot]];
            }
            else if (place >= 1
                    && GameScreen.selectedTrack != 11
                    && GameScreen.trackCounts[GameScreen.selectedSlot] == GameScreen.selectedTrack)
            {
                RoadRenderer.resultText = GameScreen.finishFirstText
                    + " "
                    + GameScreen.rows[7][GameScreen.trackCounts[GameScreen.selectedSlot] + 1];
            }
            else
            {
                RoadRenderer.resultText = GameScreen.betterLuckText;
            }

            // The winner's text is wrapped narrower, leaving room for girlImage's width plus 2
            // pixels.
            if (place == 1)
                GameScreen.lines = GameScreen.wrapText(
                    176 - GameScreen.girlImage.getWidth() - 2,
                    RoadRenderer.resultText, GameScreen.smallFont);
            else
                GameScreen.lines = GameScreen.wrapText(166,
                    RoadRenderer.resultText, GameScreen.smallFont);
        }

        // Covers a player car finished before crossing the line, for example an empty bar or a
        // sunk car. Setting messageMode means it runs once.
        if (cars[0].finished && !RoadRenderer.messageMode)
        {
            RoadRenderer.resultText = GameScreen.betterLuckText;
            GameScreen.lines = GameScreen.wrapText(166,
                RoadRenderer.resultText, GameScreen.smallFont);
            RoadRenderer.messageMode = true;
            RoadRenderer.resultTimer = 100;
            GameScreen.playSound((byte)5);
        }
    }

    // -------------------------------------------------------------------------
    // Per-car tick
    // -------------------------------------------------------------------------

    private final void updateCar(int carIndex)
    {
        // Saved before moving; checkCollisions compares these values to decide which car was
        // behind.
        prevTrackPos = trackPos;

        // Recovering cars skip physics and just slide. Active cars run physics, then any off-track
        // slide. Inactive cars skip physics and are moved at the capped speed below.
        if (recovering)
        {
            steerAngle = 0;
            tickRecovery();
        }
        else if (active)
        {
            updatePhysics();

            if (offTrack && recoveryCount > 0)
                tickRecovery();
        }

        // Speed caps by proximity to player — prevents opponents from
        // overtaking the player by too much or falling behind too far
        if (!active)
        {
            // Far behind (more than 150), the speed is set to speedLimit * 272, for example 5440
            // at limit 20. More than 500 ahead, it is set to half the limit, 2560. In between, the
            // speed is unchanged.
            if (gapToPlayer < -150)
                speed = (speedLimit << 8) + (speedLimit << 4);

            if (gapToPlayer > 500)
                speed = speedLimit << 8 >> 1;
        }
        else if (speed >> 8 > speedLimit && boostTimer == 0)
        {
            // When active, speed is clamped to the limit only once any boost has ended.
            speed = speedLimit << 8;
        }

        // Lateral nudge to prevent AI cars from getting stacked on the player
        if (driverType != 0 && relativePos < 0)
        {
            // While this car is within hitRange of the player laterally, it is pushed 1024 to the
            // right, wrapping from the right edge to -16384. For example, with the player at 0 and
            // the AI at 2000, the car moves to 3024 and then 4048 (15 units), where the loop
            // stops.
            int keepGoing = 1;

            while (keepGoing != 0)
            {
                int pos = lateralPos >> 8;
                byte range = hitRange;

                if (Math.abs(pos - (cars[0].lateralPos >> 8)) < range)
                    keepGoing = 1;
                else
                    keepGoing = 0;

                if (keepGoing != 0)
                {
                    cars[carIndex].lateralPos += 1024;

                    if (cars[carIndex].lateralPos > 16384)
                        cars[carIndex].lateralPos = -16384;
                }
            }
        }

        // Track progression via speed integration
        trackPos += speed >> 7;
        // The player is updated first in updateRace, so each AI compares against the player's new
        // position. For the player itself the gap is always 0.
        gapToPlayer = trackPos - cars[0].trackPos;

        // Active = close enough to the player to be rendered / processed
        if (gapToPlayer >= 0 && gapToPlayer <= 450 || driverType == 0)
            active = true;
        else
            active = false;
    }

    // -------------------------------------------------------------------------
    // Marker collision detection — checks proximity to all visible track
    // markers (pickups, obstacles, traps) within the current render queue.
    // -------------------------------------------------------------------------

    protected final void checkMarkers()
    {
        // The marker ring holds 35 slots, from queueHead for queueCount entries. The first loop
        // skips entries below trackPos. The second scans while entries stay strictly inside
        // trackPos ± spacing, so in practice it covers [trackPos, trackPos + 30).
        int pos = lateralPos >> 8;
        byte range = hitRange;
        byte spacing1 = spacing;
        int idx = RoadRenderer.queueHead;
        int remaining;

        // Fast-forward past markers we've already passed (trackPos comparison)
        for (remaining = RoadRenderer.queueCount; remaining > 0
                && RoadRenderer.queuePositions[idx] < trackPos;
                remaining--)
        {
            if (++idx >= 35)
                idx -= 35;
        }

        // Iterate over markers within the "interesting zone" around trackPos
        for (; remaining > 0
                && RoadRenderer.queuePositions[idx] > trackPos - spacing1
                && RoadRenderer.queuePositions[idx] < trackPos + spacing1;
                remaining--)
        {
            // A hit needs a lateral distance of at most hitRange, that is, under 15 units.
            if (Math.abs(pos - RoadRenderer.queueValues[idx]) < range + 1)
            {
                byte kind = RoadRenderer.queueTypes[idx];

                // Solid obstacle types
                if ((kind == 0
                        || kind == 10
                        || kind == 11
                        || kind == 8
                        || kind == 9
                        || kind == 5
                        || kind == 6)
                    && !wallHit)
                {
                    // Wall impact — spin direction from lateral movement
                    if (prevLateralPos < lateralPos)
                        steerDir = 1;
                    else if (prevLateralPos > lateralPos)
                        steerDir = -1;
                    else if (pos + (range >> 1) <= RoadRenderer.queueValues[idx])
                        steerDir = 1;
                    else
                        steerDir = -1;

                    // Spin direction follows this tick's lateral motion. If there was none, it is
                    // chosen by which side of the marker the car is on. wallHit keeps the spin
                    // going until the car stops, and collided costs bar damage.
                    startSpin(this, steerDir);
                    wallHit = true;
                    collided = true;

                    if (driverType == 0)
                        GameScreen.playSound((byte)1);
                }
                else if (kind == 1 && driverType == 0 && RoadRenderer.queueFlags[idx])
                {
                    // Cash pickup
                    GameScreen.playSound((byte)0);
                    // Only the player collects cash, and clearing the flag means each pickup pays
                    // once.
                    coins += coinRewards[GameScreen.selectedTrack];
                    RoadRenderer.queueFlags[idx] = false;
                }
                else if (kind == 2 && !spinOut)
                {
                    // Speed trap — set a fixed speed and spin out
                    speed = 5120;

                    if (5120 > 11)
                    {
                        // Spin direction biased away from the trap centre
                        if (prevLateralPos < lateralPos)
                            steerDir = 1;
                        else if (prevLateralPos > lateralPos)
                            steerDir = -1;
                        else if (pos + (range >> 1) <= RoadRenderer.queueValues[idx])
                            steerDir = 1;
                        else
                            steerDir = -1;

                        // Kind 2 forces speed 5120 and a spin in the same direction rule as walls.
                        // It sets neither wallHit nor collided, so the spin can end by itself and
                        // no bar is lost.
                        startSpin(this, steerDir);
                    }
                }
            }

            // The index wraps at the ring size of 35.
            if (++idx >= 35)
                idx -= 35;
        }
    }

    // -------------------------------------------------------------------------
    // Car-to-car collision detection.  When two cars overlap, swap speeds,
    // separate them, and flag both for hit damage.
    // -------------------------------------------------------------------------

    private final void checkCollisions(int carIndex)
    {
        // The other car must be ahead (relativePos in 1..59), this car must be within 60, and
        // their lateral gap must be under hitRange.
        int playerPos = lateralPos >> 8;
        byte range = hitRange;
        byte spacing1 = spacing;
        int speedPx = this.speed >> 8;

        for (int otherIndex = 0; otherIndex < RoadRenderer.carCount; otherIndex++)
        {
            if (carIndex == otherIndex)
                continue;

            // A gap of 30 is used both as the lead needed for a forward push and as the push
            // distance.
            byte gap = spacing;
            int otherZ = cars[otherIndex].relativePos;

            // Check if the other car is ahead and within collision zone
            if (otherZ > 0
                    && otherZ < spacing1 + gap
                    && Math.abs(this.relativePos) < spacing1 + gap
                    && Math.abs(playerPos - (cars[otherIndex].lateralPos >> 8)) < range)
            {
                // The sound plays only when the player is one of the pair.
                if (driverType == 0 || cars[otherIndex].driverType == 0)
                    GameScreen.playSound((byte)1);

                // Both cars take damage this tick, and both are marked so neither is checked
                // again.
                collided = true;
                cars[otherIndex].collided = true;
                touching = true;
                cars[otherIndex].touching = true;

                // Push-back based on relative road position
                if (prevTrackPos - cars[otherIndex].prevTrackPos > gap)
                {
                    // A lead of more than 30 over the other car pushes this car a further 30
                    // forward, moving RoadRenderer.trackPosition by the same amount. If the other
                    // car leads by more than 30, it moves 45 instead. Otherwise the cars slide
                    // apart laterally by 7168.
                    RoadRenderer.trackPosition += gap;
                    trackPos += gap;
                }
                else if (cars[otherIndex].prevTrackPos - prevTrackPos > gap)
                {
                    cars[otherIndex].trackPos += gap + (gap >> 1);
                    cars[otherIndex].relativePos += gap + (gap >> 1);
                }
                else
                {
                    // Lateral slide apart (fixed-point * 2)
                    int shift = (range << 8) * 2;

                    // The faster-sliding car pushes the other in its own direction. For example,
                    // if the other's lateralSpeed is -900 and this car's is 300, this car moves
                    // 7168 to the left.
                    if (Math.abs(cars[otherIndex].lateralSpeed) > Math.abs(lateralSpeed))
                    {
                        if (cars[otherIndex].lateralSpeed < 0)
                            lateralPos -= shift;
                        else
                            lateralPos += shift;
                    }
                    else if (lateralSpeed < 0)
                    {
                        cars[otherIndex].lateralPos -= shift;
                    }
                    else
                    {
                        cars[otherIndex].lateralPos += shift;
                    }
                }

                // Swap speeds (elastic collision approximation)
                int swapSpeed = cars[otherIndex].speed;
                // The two cars exchange speeds.
                cars[otherIndex].speed = this.speed;
                this.speed = swapSpeed;

                // Only one car of the pair gets the 11-tick steering lock: the other car if it is
                // AI, otherwise this car if it is AI.
                if (cars[otherIndex].driverType == 1)
                    cars[otherIndex].collisionTimer = 11;
                else if (driverType == 1)
                    collisionTimer = 11;
            }
        }
    }
}
