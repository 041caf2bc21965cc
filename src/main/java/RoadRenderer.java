/*
 * Builds and draws a fixed-point pseudo-3D road for a 176×208 MIDP screen, with all state held in
 * static fields. The loaders read car, sprite and table resources and precompute smaller copies
 * for distance levels; resetState clears everything before a race. updateTrack asks RaceCar to
 * advance (outside the countdown), takes car 0's position, decodes geometry bytes from trackData
 * into a 500-row ring of X/Y offsets, and through fillQueue and linkVisible feeds a 35-slot,
 * position-sorted queue of roadside objects. projectSegments turns that ring into per-row screen
 * Y, centre and half-width. drawScene paints ground, sky, banded road, roadside sections, objects,
 * cars, the ghost and HUD text from those arrays, and returns early until updateTrack has set
 * ready.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {

    public RoadRenderer() {
    }

    /**
     * Puts every race field back to its starting value, rebuilds the four cars and empties the
     * segment ring, the object queue and the marker lists, so that the next updateTrack refills
     * the whole 500-row window from trackData offset 0.
     */
    protected final static void resetState() {
        newRecord = false;
        RoadRenderer.resetSections();
        startTime = 0L;
        messageMode = false;
        markerA = 0;
        markerB = 0;
        markerToggle = false;
        colorSplit = 0;
        markerPos = 0;
        countdown = true;
        resultsMode = false;
        gameFinished = false;
        countdownTimer = 40;
        finishLine = 0;
        markerCount = 0;
        // The marker arrays are replaced rather than cleared, so any reference taken to the old
        // arrays no longer sees updates.
        markerTypes = new byte[5];
        markerPositions = new int[5];
        lateralShift = 0;
        // Car 0 is the one the camera follows: its trackPos becomes trackPosition and its
        // lateralPos drives lateralShift and the ghost samples. Cars 1..3 are drawn as opponents
        // in drawScene.
        RaceCar.cars = new RaceCar[] {
            new RaceCar((byte)0, 0), new RaceCar((byte)1, 1), new RaceCar((byte)1, 2), new RaceCar((byte)1, 3)
        };
        // The header is taken from three consecutive bytes of nameBuf, one three-byte group per
        // save slot.
        HiScore.setHeader(GameScreen.nameBuf[GameScreen.selectedSlot * 3], GameScreen.nameBuf[GameScreen.selectedSlot * 3 + 1], GameScreen.nameBuf[GameScreen.selectedSlot * 3 + 2]);
        // Starting at 12 makes the first drawScene frame take a ghost sample at once, before any
        // interpolation.
        subStep = 12;
        smoothedPos = 0;
        baseOffset = 0;
        scrollStep = 0;
        // Only the high byte of the lateral position is kept, which is the form that drawScene
        // packs into each ghost sample.
        lastPlayerPos = RaceCar.cars[0].lateralPos & 0xff00;
        curveTarget = lastPlayerPos;
        backdrop = null;
        overlay = null;
        trackPosition = 0;
        windowStart = 0;
        readPos = 0;
        dataEnd = 0;
        streamPos = 0;
        queuedValue = 0;
        queuedPos = 0;
        opcode = 0;
        streamOpen = false;
        curveFrames = 0;
        cameraAngle = 0;
        lastX = 0;
        segmentLength = 0;
        offsetX = 0;
        offsetY = 0;
        writeIndex = 0;
        slope = 0;
        pitch = 0;
        reversed = 0;
        cameraHeight = 0;
        if(null != trackData) {
            for(int i = 0; i < trackData.length; i++)
                trackData[i] = 0;
        }

        segmentCount = 0;
        trackLength = 0;
        lastSegmentBase = 0;
        // 500 is the number of rows in the visible window, one per unit of track position ahead of
        // the camera.
        for(int i = 0; i < 500; i++) {
            segmentX[i] = 0;
            segmentY[i] = 0;
            projectedX[i] = 0;
            projectedWidth[i] = 0;
            projectedY[i] = 0;
        }

        // Frees all 35 slots of the object ring queue; queueHead and queueCount below mark it
        // empty.
        for(int i = 0; i < 35; i++) {
            queueFlags[i] = true;
            queuePositions[i] = 0;
            queueValues[i] = 0;
            queueTypes[i] = 0;
            queueLinks[i] = 0;
        }

        queueHead = 0;
        queueCount = 0;
        visibleCount = 0;
        visibleHead = 0;
        ready = false;
    }

    /**
     * Loads four car variants in eight directions each. Every frame is stored at level 7 at full
     * size, and levels 0..6 are nearest-neighbour copies scaled by (level+1)/8, so drawing can
     * choose a size by distance. Progress is reported to GameScreen after each variant.
     */
    protected final static void loadCarFrames() throws IOException, ClassNotFoundException {
        RaceCar.frames = new short[4][8][8][];
        for(int v = 0; v < 4; v++) {
            for(int dir = 0; dir < 8; dir++) {
                // Each resource holds a width short, a height short and then width*height pixel
                // shorts, which drawSpritePixels draws as 4444 ARGB.
                resourceStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/" + RaceCar.imageSuffixes[v] + dir + ".bin"));
                short srcW = resourceStream.readShort();
                short srcH = resourceStream.readShort();
                // The heights are kept per variant and not per direction, so the last direction
                // read sets the value for the variant.
                RaceCar.heights[v][7] = (short)srcH;
                RaceCar.spriteWidths[7][v][dir] = (short)srcW;
                int total = srcW * srcH;
                RaceCar.frames[v][7][dir] = new short[total];
                for(int i = 0; i < total; i++)
                    RaceCar.frames[v][7][dir][i] = resourceStream.readShort();

                resourceStream.close();
                resourceStream = null;
                for(int level = 0; level < 7; level++) {
                    // Example: srcW 40 at level 3 gives dstW 40*4/8 = 20. A size that rounds to 0
                    // makes an empty frame, and its loops never divide by the 0.
                    int dstW = srcW * (level + 1) / 8;
                    int dstH = srcH * (level + 1) / 8;
                    RaceCar.frames[v][level][dir] = new short[dstW * dstH];
                    RaceCar.spriteWidths[level][v][dir] = (short)((byte)dstW);
                    RaceCar.heights[v][level] = (short)((byte)dstH);
                    for(int y = 0; y < dstH; y++) {
                        for(int x = 0; x < dstW; x++) {
                            // Maps the destination pixel back to the nearest source pixel by
                            // integer ratio. Example: src 40×20, dst 20×10, x 5, y 3 gives row
                            // 3*20/10 = 6 and column 5*40/20 = 10, so index 6*40+10 = 250.
                            int srcIdx = y * srcH / dstH * srcW + x * srcW / dstW;
                            RaceCar.frames[v][level][dir][y * dstW + x] = RaceCar.frames[v][7][dir][srcIdx];
                        }

                    }

                }

            }

            GameScreen.repaintScreen(GameScreen.progress + 15);
        }

        GameScreen.repaintScreen(140);
    }

    /**
     * For each of the 15 names in spriteNames, reads a full-size frame and derives
     * spriteLevels[i]-1 smaller copies. Frame pixels go to spriteFrames[i][level] and width/height
     * pairs go to spriteSizes[i][level*2] and [level*2+1].
     */
    protected final static void loadSpriteFrames() throws IOException, ClassNotFoundException {
        for(int i = 0; i < spriteNames.length; i++) {
            byte levels = spriteLevels[i];
            // The arrays are allocated only on the first load; later calls overwrite their
            // contents in place.
            if(null == spriteFrames[i]) {
                spriteFrames[i] = new short[levels][];
                spriteSizes[i] = new short[levels * 2];
            }
            // The largest level index holds the unscaled frame, so the nearest row reaches full
            // size.
            int max = levels - 1;
            resourceStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(spriteNames[i] + ".bin"));
            short srcW = resourceStream.readShort();
            short srcH = resourceStream.readShort();
            spriteFrames[i][max] = new short[srcW * srcH];
            spriteSizes[i][(max * 2) + 0] = (short)((byte)srcW);
            spriteSizes[i][(max * 2) + 1] = (short)((byte)srcH);
            for(int k = 0; k < spriteFrames[i][max].length; k++)
                spriteFrames[i][max][k] = resourceStream.readShort();

            for(int level = 0; level < levels - 1; level++) {
                // Example: with 6 levels and srcW 30, level 2 gets 30*3/6 = 15 pixels of width.
                int dstW = srcW * (level + 1) / levels;
                int dstH = srcH * (level + 1) / levels;
                spriteFrames[i][level] = new short[dstW * dstH];
                spriteSizes[i][(level * 2) + 0] = (short)((byte)dstW);
                spriteSizes[i][(level * 2) + 1] = (short)((byte)dstH);
                for(int y = 0; y < dstH; y++) {
                    for(int x = 0; x < dstW; x++) {
                        int srcIdx = y * srcH / dstH * srcW + x * srcW / dstW;
                        spriteFrames[i][level][y * dstW + x] = spriteFrames[i][max][srcIdx];
                    }

                }

            }

            resourceStream.close();
            resourceStream = null;
            GameScreen.repaintScreen(GameScreen.progress + 2);
        }

        GameScreen.repaintScreen(176);
    }

    /**
     * Pops queue entries from the head while they lie behind trackPosition. This relies on the
     * queue staying sorted by position, which fillQueue keeps.
     */
    protected final static void expireQueue() {
        while(queuePositions[queueHead] < trackPosition && queueCount > 0) {
            queueCount--;
            queueHead++;
            if(queueHead == 35)
                queueHead = 0;
        }

    }

    /**
     * Appends roadside entries decoded from trackData at streamPos to the ring queue until the
     * ring is full, the stream ends, or a -6 opcode stops this batch. The -2/-3 repeat blocks
     * replay their bytes loopCount times, and -7 records a roadside section in sectionTable rather
     * than in the queue.
     */
    protected final static void fillQueue() {
        int loopCount = 0;
        int loopStart = 0;
        int repeatIndex = 0;
        int holdEntries = 0;
        int skipEntry = 0;
        int stopFill = 0;
        int loopRepeat = 0;
        // Nothing is read once the ring is full or a -1 opcode has closed the stream.
        if(queueCount < 35 && streamOpen) {
            // j starts at the tail slot so that k can be set to the last queued position; new
            // entries are kept only if they are not before it.
            int j = queueHead + queueCount - 1;
            int k;
            if(queueCount == 0)
                k = 0;
            else {
                if(j >= 35)
                    j -= 35;
                k = queuePositions[j];
            }
            // Moves j to the first free slot, wrapping at 35.
            j++;
            // -1 means no opcode is pending, which forces the inner loop to read a fresh one.
            opcode = -1;
            int added = 0;
            if(j >= 35)
                j -= 35;
            if(streamOpen) {
                do {
                    if(opcode == -1) {
                        while(opcode == -1 && streamOpen) {
                            skipEntry = 0;
                            opcode = trackData[streamPos++];
                            if(opcode == -2) {
                                // start of a repeated block
                                loopRepeat = 1;
                                repeatIndex = 0;
                                // The byte after -2 gives the number of passes, and loopStart
                                // marks the first byte to replay when -3 is reached.
                                loopCount = trackData[streamPos++];
                                loopStart = streamPos;
                                opcode = -1;
                            } else
                            if(opcode == -3) {
                                // end of a repeated block
                                if(--loopCount > 0)
                                    streamPos = loopStart;
                                else
                                    loopRepeat = 0;
                                opcode = -1;
                            } else
                            if(opcode == -1)
                                streamOpen = false;
                            else
                            if(opcode == -5) {
                                // -5 marks the next decoded entry to be read but not stored.
                                opcode = -1;
                                skipEntry = 1;
                            } else
                            if(opcode == -4) {
                                opcode = -1;
                                // After -4, no further entries are stored in this call, although
                                // reading goes on.
                                holdEntries = 1;
                            } else
                            if(opcode == -6) {
                                // -6 leaves opcode non-negative so that the inner read stops;
                                // skipEntry then keeps it out of the queue and stopFill ends the
                                // batch, and the next call resumes after it.
                                stopFill = 1;
                                skipEntry = 1;
                            } else
                            if(opcode == -7) {
                                // roadside section: start offset and side mask
                                byte start = trackData[streamPos++];
                                // The side byte is used both as the section's length in track
                                // units and, through its low two bits, as the left/right mask
                                // tested in drawScene.
                                int sides = trackData[streamPos++] & 0xff;
                                int pos;
                                // Finds the first of the four three-int slots whose side bits are
                                // clear. If all four are in use, the section is dropped.
                                for(pos = 0; pos <= 9 && (sectionTable[pos + 2] & 3) != 0; pos += 3);
                                if(pos <= 9) {
                                    // Start positions use the same ×10 scale as entries, counted
                                    // from the base of the segment being read.
                                    sectionTable[pos + 0] = trackLength + 10 * start;
                                    sectionTable[pos + 1] = 0x404030;
                                    sectionTable[pos + 2] = sides;
                                }
                                opcode = -1;
                            } else {
                                // Any other opcode is an entry whose opcode is the sprite type,
                                // followed by a distance byte and a value byte. drawScene uses the
                                // value as a lateral offset in 64ths of the road half-width.
                                byte b1 = trackData[streamPos++];
                                int index;
                                if(loopRepeat != 0) {
                                    // Inside a repeat block the copies are spaced one distance
                                    // apart from the block start. Example: distance 3 gives
                                    // offsets 0, 30, 60, … on successive passes.
                                    index = repeatIndex * (b1 * 10);
                                    repeatIndex++;
                                } else
                                    index = b1 * 10;
                                queuedValue = trackData[streamPos++];
                                // updateTrack calls this before it adds the new segment's length,
                                // so trackLength is still the base of that segment here.
                                queuedPos = trackLength + index;
                            }
                        }
                    }
                    if(streamOpen && holdEntries == 0 && skipEntry == 0) {
                        // An entry behind the current tail is dropped, which keeps the ring
                        // ordered by position for expireQueue and linkVisible.
                        if(queuedPos >= k) {
                            k = queuedPos;
                            queuePositions[j] = queuedPos;
                            queueValues[j] = (byte)queuedValue;
                            queueTypes[j] = (byte)opcode;
                            queueFlags[j] = true;
                            if(++j == 35)
                                j = 0;
                            added++;
                        }
                        // The entry is consumed whether or not it was stored, so the next pass
                        // reads a new opcode.
                        opcode = -1;
                    }
                } while(j != queueHead && streamOpen && stopFill == 0);
                // Only stored entries are counted; the loop ends when j comes back around to
                // queueHead, which means the ring is full.
                queueCount += added;
            }
        }
    }

    /**
     * Finds the farthest queued entry inside the 500-row window and chains queueLinks from it back
     * toward the head. drawScene then walks objects from far to near in step with its far-to-near
     * row loop.
     */
    protected final static void linkVisible() {
        visibleCount = queueCount;
        // Start at the tail, which holds the largest position, and wrap it into 0..34.
        visibleHead = (queueHead + queueCount) - 1;
        for(; visibleHead >= 35;)
            visibleHead -= 35;

        for(; visibleHead < 0;)
            visibleHead += 35;

        // Drop entries at or past trackPosition+500, because no projected row exists for them.
        for(; queuePositions[visibleHead] >=  trackPosition + 500 && visibleCount > 0;) {
            for(visibleHead--; visibleHead < 0;)
                visibleHead += 35;

            visibleCount--;
        }

        int j = visibleHead;
        // Each link points to the previous ring slot, that is, to the next-nearer entry.
        for(int i = 0; i < visibleCount; i++) {
            int k = j - 1;
            if(k < 0)
                k += 35;
            queueLinks[j] = (byte)k;
            j = k;
        }

    }

    /**
     * Formats a tick count as minutes:seconds:hundredths, treating one tick as 100 ms. Example:
     * 755 ticks gives 75500 ms, which is 1 minute, 15 seconds and 50 hundredths, shown as
     * "1:15:50".
     */
    protected final static String formatTime(long ticks) {
        String s = null;
        String s1 = null;
        long l = ticks * 100L;
        int i = (int)(l / 1000L / 60L);
        int j = (int)(l - i * 1000 * 60) / 1000;
        // Because each tick is 100 ms, the hundredths field always comes out as a multiple of 10.
        int k = (int)((l % 1000L) / 10L);
        if(j < 10)
            s = "0" + j;
        else
            s = "" + j;
        if(k < 10)
            s1 = "0" + k;
        else
            s1 = "" + k;
        return "" + i + ":" + s + ":" + s1;
    }

    /**
     * Advances the race, then decodes enough geometry from trackData at readPos to extend the ring
     * up to 500 rows past the new trackPosition. Each row's accumulated X/Y offset is written at
     * writeIndex. It then relinks visible objects, sets ready, and drops curve markers the player
     * has passed.
     */
    protected final static void updateTrack() {
        int offset = lastX;
        // Saves the nearest row's X before it is overwritten; projectSegments compares it with the
        // new nearest row to turn the backdrop.
        lastX = segmentX[writeIndex];
        if(!countdown)
            RaceCar.updateRace();
        trackPosition = RaceCar.cars[0].trackPos;
        expireQueue();
        // windowStart is the position one past the last generated row. Example: windowStart 500
        // and trackPosition 12 give 12 new rows; after a reset, 0 and 0 give a full 500.
        int visible = 500 - (windowStart - trackPosition);
        byte markerPending = 0;
        for(int i = 0; i < visible; i++) {
            // Reads command bytes until one starts a segment with a non-zero length. Codes not
            // handled below take no argument and are skipped.
            for(; segmentLength == 0;) {
                byte code = trackData[readPos++];
                // Codes 0..2 start a segment of length byte*10 rows. Entries are queued before
                // trackLength moves, so their positions count from this segment's base.
                if(code >= 0 && code <= 2) {
                    segmentLength = trackData[readPos++] * 10;
                    fillQueue();
                    segmentCount++;
                    lastSegmentBase = trackLength;
                    trackLength += segmentLength;
                    // On reaching the end of the data, the finish line is set to the total length;
                    // drawScene draws a gold band just past it.
                    if(readPos >= dataEnd)
                        finishLine = trackLength;
                    // A curve marker read before this segment takes the segment's base as its
                    // position.
                    if(markerPending != 0) {
                        markerPositions[markerCount] = lastSegmentBase;
                        markerCount++;
                        markerPending = 0;
                    }
                } else
                    if(code == 3) {
                        // Code 3 sets absolute X/Y offsets and a level, and it cancels any slope
                        // and pitch.
                        offsetX = trackData[readPos++];
                        offsetY = trackData[readPos++];
                        trackLevel = trackData[readPos++];
                        slope = 0;
                        pitch = 0;
                    } else
                    if(code >= 7 && code <= 30) {
                        // Codes 7..30 start a curve that lasts byte*10 rows with a per-row slope.
                        // Odd codes bend the other way, and reversed flips the direction again.
                        curveFrames = trackData[readPos++] * 10;
                        slope = trackData[readPos++];
                        if(code % 2 == 1)
                            slope = -slope;
                        if(reversed != 0)
                            slope = -slope;
                        // The curve code is recorded as an upcoming marker; its position is filled
                        // in when the next segment starts.
                        markerTypes[markerCount] = code;
                        markerPending = 1;
                    } else
                    if(code == 4) {
                        // Code 4 restarts decoding from the start of the data, which lets a track
                        // loop.
                        readPos = 0;
                    } else
                    if(code == 32) {
                        // Code 32 changes the ground colour at this row. The change row is stored
                        // alternately in markerA and markerB, and the colour index comes from the
                        // next byte.
                        markerPos = windowStart + i;
                        previousColor = activeColor;
                        activeColor = shadeColors[trackData[readPos++]];
                        if(markerToggle) {
                            markerB = markerPos;
                            markerToggle = false;
                        } else {
                            markerA = markerPos;
                            markerToggle = true;
                        }
                    } else
                    if(code == 33) {
                        // Codes 33..36 set or clear the per-row vertical change, giving rises (6)
                        // and dips (-4).
                        pitch = 6;
                    } else
                    if(code == 34) {
                        pitch = 0;
                    } else
                    if(code == 35) {
                        pitch = -4;
                    } else
                    if(code == 36) {
                        pitch = 0;
                    } else
                    if(code == 31) {
                        trackLevel = trackData[readPos++];
                    }
            }
            // Offsets accumulate, so a slope bends the road progressively and the offset it
            // reaches stays after the curve ends.
            offsetX += slope;
            offsetY += pitch;
            segmentX[writeIndex] = offsetX;
            segmentY[writeIndex] = (short)offsetY;
            // When the curve's row count runs out, the slope goes back to 0 and the road runs
            // straight from there.
            if(curveFrames > 0) {
                curveFrames--;
                if(curveFrames == 0)
                    slope = 0;
            }
            writeIndex++;
            if(writeIndex == 500)
                writeIndex = 0;
            segmentLength--;
        }

        // The window now ends at trackPosition+500, and writeIndex points to the oldest slot,
        // which is the row at trackPosition.
        windowStart += visible;
        linkVisible();
        ready = true;
        byte k = -1;
        // k becomes the last marker index before the first marker at or ahead of the player, or
        // stays -1 when none has been passed.
        for(offset = 0; offset < markerTypes.length; offset++) {
            if(markerPositions[offset] >= trackPosition)
                break;
            k = (byte)offset;
        }

        // Shifts the remaining markers down by k+1 and zeroes the vacated tail. Example: positions
        // {100, 300, …} with trackPosition 200 give k = 0, so 300 moves to slot 0 and markerCount
        // drops by 1.
        if(k >= 0) {
            byte m = 0;
            for(offset = 0; offset < markerTypes.length; offset++) {
                int n = offset + (k + 1);
                if(n > markerTypes.length - 1) {
                    markerTypes[offset] = 0;
                    markerPositions[offset] = 0;
                } else {
                    if(m == 0)
                        markerCount = (byte)(markerCount > k ? markerCount - (k + 1) : 0);
                    m = 1;
                    markerTypes[offset] = markerTypes[offset + (k + 1)];
                    markerPositions[offset] = markerPositions[offset + (k + 1)];
                }
            }
            if(m == 0)
                markerCount = 0;

        }
    }

    /**
     * Projects each of the 500 ring rows, from the nearest outward, to a screen Y, centre X and
     * half-width stored by distance index. It also removes passed roadside sections and turns
     * cameraAngle by the road's sideways drift at the camera.
     */
    protected final static void projectSegments() {
        int segmentWidth = 176;
        // writeIndex is the nearest row after updateTrack, and its offsets form the origin of the
        // projection.
        int i = writeIndex;
        int baseX = segmentX[i];
        short baseY = segmentY[i];
        // The road is shifted opposite to the player's lateral position (high byte), measured in
        // 64ths of each row's half-width.
        lateralShift = -RaceCar.cars[0].lateralPos >> 8;
        if((sectionTable[2] & 3) != 0) {
            // Drops the first section once its start plus length is behind the player by moving
            // the later triples down one slot. The freed last slot gets cleared side bits.
            for(; (sectionTable[0] + sectionTable[2]) < trackPosition && (sectionTable[2] & 3) != 0;) {
                int b = 3;
                while(b < 12)  {
                    sectionTable[b - 3] = sectionTable[b];
                    b++;
                }
                sectionTable[11] = 0;
            }

        }
        int col = 208;
        // Works out to 133*60000/500 = 15960, so pos = 26 and a flat row at distance b sits at
        // 15960/(b+100) - 26: 133 at b = 0 and 0 at b = 499.
        cameraHeight = (col - 75) * 100 * 600 / 500;
        int pos = cameraHeight / 600;
        // During a boost, boostTimer%3-1 cycles through -1, 0, 1, which widens or narrows the road
        // by about 1/64 and moves it one pixel, giving a shake. Example: timer 5 gives width 178
        // and pos 27.
        if(RaceCar.cars[0].boostTimer != 0) {
            int fov = RaceCar.cars[0].boostTimer % 3 - 1;
            segmentWidth = (segmentWidth * fov >> 6) + segmentWidth;
            pos += fov;
        }
        // pos1 is the row index of the pending ground-colour change. Once it has been passed, the
        // whole ground takes the new colour.
        int pos1 = markerPos - trackPosition;
        if(pos1 <= 0) {
            colorSplit = 0;
            previousColor = activeColor;
        }
        for(int b = 0; b < 500; b++) {
            // A higher Y offset than the camera row enlarges the divisor and so changes the row's
            // screen Y from its flat value.
            int screenY = cameraHeight / (b + (segmentY[i] - baseY >> 3) + 100) - pos;
            // The lateral drift since the camera row, reduced by 256, selects a table entry that
            // bends the road centre sideways.
            int swing = segmentX[i] - baseX >> 8;
            int tx = (segmentWidth * cosine(swing) >> 8);
            if(b == pos1)
                colorSplit = screenY;
            // Half-width falls off with distance. Example: with width 176, b = 0 gives
            // 288*163*176>>15 = 252, and b = 499 gives 288*27*176>>15 = 41.
            int w = 288 * (16384 / (b + 100)) * segmentWidth >> 15;
            int cx = (segmentWidth >> 1) + tx;
            // rows hidden behind a nearer hill are pushed out of range
            if(screenY >= col)
                screenY += 4096;
            else
                col = screenY;
            // Example: lateralShift -32 moves the centre left by half of the row's half-width.
            int screenX = cx + (w * lateralShift >> 6);
            projectedX[b] = (short)screenX;
            projectedY[b] = (short)screenY;
            projectedWidth[b] = (short)w;
            if(++i == 500)
                i = 0;
        }

        // The angle grows opposite to the drift and is kept non-negative by adding 2048; drawScene
        // turns it into the backdrop scroll.
        cameraAngle -= segmentX[writeIndex] - lastX;
        while(cameraAngle < 0)
            cameraAngle += 2048;

    }

    /**
     * Paints one frame from the projected rows: ground (split at a colour change), sky and
     * scrolling backdrop, road bands drawn far to near with roadside sections, then a second
     * far-to-near pass for queued objects, opponents and the ghost. The player car, HUD and
     * countdown/result/message text are drawn last, on top.
     */
    protected final static void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 208);
        int rx = 0, dy = 0;

        // Nothing is drawn until updateTrack has filled the window and projected arrays at least
        // once.
        if(!ready)
            return;
        if(!GameScreen.paused && !countdown)
            subStep++;
        // Every 12 running frames, a ghost sample is taken: the player's forward progress in steps
        // of 4 and the high byte of its lateral position are packed into one char. The char
        // returned by HiScore.pushChar supplies the next ghost target.
        if(subStep >= 12) {
            baseOffset += scrollStep;
            lastPlayerPos = curveTarget;
            // The progress is a quarter of the distance moved since the last sample, capped at 255
            // so that it fits the low byte; smoothedPos then advances by that amount times 4.
            char c1 = (char)((RaceCar.cars[0].trackPos - smoothedPos) / 4);
            if(c1 < '\0')
                c1 = '\0';
            if(c1 > '\377')
                c1 = '\377';
            smoothedPos += c1 * 4;
            char c2 = HiScore.pushChar((char)(c1 + (RaceCar.cars[0].lateralPos & 0xff00)));
            // Sign-extends the 16-bit high-byte value. Example: 0xFF10 gives 0xFF00, which becomes
            // -256.
            curveTarget = (c2 & 0xff00) << 16 >> 16;
            scrollStep = (c2 & 0xff) * 4;
            subStep = 0;
        }
        // The ghost's track position and lateral position are interpolated linearly across the 12
        // frames between samples.
        int b = baseOffset + scrollStep * subStep / 12 + RaceCar.spacing;
        int x1 = lastPlayerPos + (curveTarget - lastPlayerPos) * subStep / 12;
        // Road bands switch on bit 6 of the track position, so each band is 64 units long; during
        // a boost, bit 5 gives 32-unit bands that move faster.
        int k1 = 64;
        if(RaceCar.cars[0].boostTimer != 0)
            k1 = 32;
        int horizonHeight = 128;
        // Projected Y is measured from 128 pixels above the screen's top, so rows at 80 or more
        // fall at or below the bottom edge and are culled.
        int cull = 208 - horizonHeight;
        // Starts from the farthest row and undoes the +4096 hiding offset, so the first band has a
        // top edge to fill from.
        dy = projectedY[499];
        if(dy > cull)
             dy -= 4096;
        dy--;
        // The horizon line is the farthest row's screen Y; ground is filled from there down and
        // sky above it.
        rx = projectedY[499] + horizonHeight;
        if(rx > 4095)
            rx -= 4096;
        // With a colour change ahead, the far part below the horizon takes the new colour and the
        // rest keeps the old one. The split is limited so that the first rectangle stays on
        // screen.
        if(colorSplit != 0) {
            int midY = colorSplit;
            if(midY >= 208 - rx)
                midY = 208 - rx - 1;
            g.setColor(activeColor);
            g.fillRect(0, rx, 176, midY + 1);
            g.setColor(previousColor);
            g.fillRect(0, rx + midY, 176, 208 - rx - midY + 1);
        } else {
            g.setColor(previousColor);
            g.fillRect(0, rx, 176, 208 - rx + 1);
        }
        g.setColor(skyColor);
        g.fillRect(0, 0, 176, rx - 44);

        // Two copies of the backdrop meet at x = sky, one anchored right and one left, so the
        // scenery wraps as the camera turns. At 0 the left-anchored copy alone is drawn.
        int sky = (cameraAngle >> 6) % 128;
        if(sky != 0) {
            g.drawImage(backdrop, sky, rx - 128, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(overlay, sky, rx - 44, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawImage(backdrop, sky, rx - 128, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlay, sky, rx - 44, Graphics.TOP | Graphics.LEFT);
        // flag2 tracks which band colour is set, so setColor is called only when the band bit
        // changes.
        boolean flag2 = (trackPosition + 500 - 1 & k1) == k1;
        if(flag2)
            g.setColor(stripeColorA);
        else
            g.setColor(stripeColorB);
        int sectionIndex;
        // Picks the farthest active section whose start is inside the window; rows are drawn far
        // to near, and it steps back as rows pass before its start.
        for(sectionIndex = 9; sectionIndex > 0;) {
            if(trackPosition + 500 >= sectionTable[sectionIndex] && (sectionTable[sectionIndex + 2] & 3) != 0)
                break;
            sectionIndex -= 3;
        }

        // Draws the road from the farthest row to the nearest so that nearer bands cover farther
        // ones.
        for(int i = 499; i >= 0; i--) {
            rx = projectedY[i];
            // Skips rows below the screen (including rows hidden behind hills by +4096) and rows
            // above its top.
            if(rx >= cull || rx + horizonHeight <= 0)
                continue;
            boolean newStripe = (trackPosition + i & k1) == k1;
            // Positions 61..69 and the ten units after finishLine are drawn gold as start and
            // finish bands.
            if(trackPosition + i > 60 && trackPosition + i < 70 || (finishLine != 0 && trackPosition + i > finishLine && trackPosition + i < finishLine + 10))
                g.setColor(0xF0C000);
            else
            if(newStripe != flag2) {
                if(newStripe)
                    g.setColor(stripeColorA);
                else
                    g.setColor(stripeColorB);
                flag2 = newStripe;
            }
            int cx = projectedX[i];
            short hw = projectedWidth[i];
            int l = cx - hw;
            int r = cx + hw;
            // Rows one pixel apart get a single line. Otherwise a rectangle fills the gap up to
            // the previous row, which covers the spacing near the camera.
            if(rx - dy == 1) {
                g.drawLine(l, rx + horizonHeight, r + 1, rx + horizonHeight);
                // Inside an active section, the area left or right of the road is painted in the
                // section colour according to the mask bits. A row before the section's start
                // moves to the previous slot.
                if((sectionTable[sectionIndex + 2] & 3) != 0 && i + trackPosition >= sectionTable[sectionIndex]) {
                    if(i + trackPosition < sectionTable[sectionIndex] + sectionTable[sectionIndex + 2]) {
                        g.setColor(sectionTable[sectionIndex + 1]);
                        if((sectionTable[sectionIndex + 2] & 1) == 1)
                            g.drawLine(0, rx + horizonHeight, l, rx + horizonHeight);
                        if((sectionTable[sectionIndex + 2] & 2) == 2)
                            g.drawLine(r, rx + horizonHeight, 176, rx + horizonHeight);
                        // Setting band colour A and flag2 again makes the next row's band test
                        // correct after the section colour was used.
                        g.setColor(stripeColorA);
                        flag2 = true;
                    }
                } else
                if(sectionIndex != 0)
                    sectionIndex -= 3;
            } else {
                g.fillRect(l, dy + horizonHeight, r - l + 1, rx - dy + 1);
                if((sectionTable[sectionIndex + 2] & 3) != 0 && i + trackPosition >= sectionTable[sectionIndex]) {
                    if(i + trackPosition < sectionTable[sectionIndex] + sectionTable[sectionIndex + 2]) {
                        g.setColor(sectionTable[sectionIndex + 1]);
                        if((sectionTable[sectionIndex + 2] & 1) == 1)
                            g.fillRect(0, dy + horizonHeight, l, rx - dy + 1);
                        if((sectionTable[sectionIndex + 2] & 2) == 2)
                            g.fillRect(r, dy + horizonHeight, 176, rx - dy + 1);
                        g.setColor(stripeColorA);
                        flag2 = true;
                    }
                } else
                if(sectionIndex != 0)
                    sectionIndex -= 3;
            }
            // This row's Y becomes the top of the next, nearer rectangle.
            dy = rx;
        }
        // Draw sprites and cars as we render
        for(int i = 499; i >= 0; i--) {
            // Screen Y of this row, with the hiding offset removed, so that objects are placed
            // even on hidden rows.
            int j = projectedY[i] + horizonHeight;
            if(j > 4095)
                j -= 4096;
            // Draws every linked object at this row's position; since both the links and the rows
            // run far to near, each object is met in turn.
            while(visibleCount > 0 && queuePositions[visibleHead] == trackPosition + i) {
                byte type = queueTypes[visibleHead];
                int cx = projectedX[i];
                short hw = projectedWidth[i];
                int l = 500 - i;
                // Maps distance to a detail level. Example: a type with 8 levels has a scale of
                // 65536/63 = 1040, so the nearest row gives 500*1040>>16 = 7 (full size) and the
                // farthest gives 0.
                l = l * RoadRenderer.zoomScales[type] >> 16;
                int ly = j - spriteSizes[type][l * 2 + 1];
                rx = spriteSizes[type][l * 2];
                int ry = spriteSizes[type][l * 2 + 1];
                // The object is centred on its lateral value in 64ths of the half-width, and its
                // bottom sits on the row.
                int lx = cx + (queueValues[visibleHead] * hw >> 6) - (rx >> 1);
                if(null != spriteFrames[type][l])
                    drawSpritePixels(g, spriteFrames[type][l], lx, ly, rx, ry, 0);
                visibleHead = queueLinks[visibleHead];
                visibleCount--;
                // After each draw, an entry positioned exactly at markerB is skipped without being
                // drawn.
                if(visibleCount != 0 && queuePositions[visibleHead] == markerB) {
                    visibleHead = queueLinks[visibleHead];
                    visibleCount--;
                }
            }
            // Opponents on this row get a level from type 3's scale, which has 8 levels like the
            // car frames. The vertical position is updated only while the row is above the screen
            // bottom, and the clip is restored after each paint.
            for(int k2 = 1; k2 < carCount; k2++)
                if(trackPosition + i == RaceCar.cars[k2].trackPos) {
                    int l2 = 500 - i;
                    l2 = l2 * RoadRenderer.zoomScales[3] >> 16;
                    RaceCar.cars[k2].lane = (short)l2;
                    if(j < 208)
                        RaceCar.cars[k2].laneY = j - RaceCar.heights[RaceCar.cars[k2].carType][l2];
                    RaceCar.cars[k2].relativePos = i;
                    RaceCar.cars[k2].paint(g);
                    g.setClip(0, 0, 176, 208);
                }
            // The ghost is drawn only when the selected track's ghost flag is 1 and ghost display
            // is on, on the row that matches its interpolated position.
            if(GameScreen.ghostFlags[GameScreen.selectedTrack] == 1 && HiScore.ghostEnabled)
                if(trackPosition + i == b) {
                    RoadRenderer.ghostX = projectedX[i];
                    int l2 = 0;
                    // Takes the highest index whose threshold is at least the row distance.
                    // Example: i = 100 fails 40, 60 and 80 and stops at 120, giving level 4; i
                    // above 450 gives level 0.
                    for(int j3 = distanceSteps.length - 1; j3 >= 0; j3--)
                        if(i <= distanceSteps[j3]) {
                            l2 = j3;
                            break;
                        }
                    if(l2 > 7)
                        l2 = 7;
                    RoadRenderer.ghostLevel = (short)l2;
                    if(j < 208) {
                        RoadRenderer.ghostY = j - RaceCar.heights[0][l2];
                        // The ghost is offset by its lateral position scaled by the row half-width
                        // and centred using sprite 13's width.
                        RoadRenderer.ghostX += projectedWidth[i] * x1 >> 14;
                        RoadRenderer.ghostX -= spriteSizes[13][RoadRenderer.ghostLevel * 2] >> 1;
                    }
                    g.setClip(0, 0, 176, 208);
                    drawSpritePixels(g, spriteFrames[13][RoadRenderer.ghostLevel], RoadRenderer.ghostX, RoadRenderer.ghostY, spriteSizes[13][RoadRenderer.ghostLevel * 2], spriteSizes[13][(RoadRenderer.ghostLevel * 2) + 1], 0);
                }

        }

        // Opponents behind the player get relativePos -1.
        for(int i = 1; i < carCount; i++)
            if( trackPosition > RaceCar.cars[i].trackPos )
                 RaceCar.cars[i].relativePos = -1;
        // The player car is painted after the world, so it is always on top.
        RaceCar.cars[0].paint(g);
        g.setClip(0, 0, 176, 208);
        if(countdown || resultsMode || messageMode)
            drawHud(g);

        int textY;
        int textX;
        if(resultsMode) {
            g.setFont(GameScreen.smallFont);
            // Once resultTimer is 50 or less, the prepared text lines replace the place labels.
            if( resultTimer <= 50) {
                int j = 115;
                // For first place the text moves to the upper left half, since drawHud puts the
                // image on the right.
                if(RaceCar.place == 1) {
                    j = 52;
                }
                for(int i = 0; i < GameScreen.lines.size(); i++) {
                    GameScreen.drawIndentedText(GameScreen.lines.elementAt(i).toString(), g, 5, j, 0xffffff);
                    j += 11;
                }

            } else {
                textY = 115;
                if(RaceCar.place == 1)
                    textY = 52;
                // Centres each label on x = 88 (the full width), or on x = 44 for first place.
                textX = 88 - (GameScreen.textWidth(placeLabels[0]) >> 1);
                if(RaceCar.place == 1)
                    textX = 44 - (GameScreen.textWidth(placeLabels[0]) >> 1);
                GameScreen.drawText(g, placeLabels[0], textX, textY);
                textY += 14;
                textX = 88 - (GameScreen.textWidth(placeLabels[RaceCar.place]) >> 1);
                if(RaceCar.place == 1)
                    textX = 44 - (GameScreen.textWidth(placeLabels[RaceCar.place]) >> 1);
                GameScreen.drawText(g, placeLabels[RaceCar.place], textX, textY);
                textY += 14;
                textX = 88 - (GameScreen.textWidth(statusText) >> 1);
                if(RaceCar.place == 1)
                    textX = 44 - (GameScreen.textWidth(statusText) >> 1);
                GameScreen.drawText(g, statusText, textX, textY);
            }
        } else
        if(countdown) {
            g.setFont(GameScreen.boldFont);
            // Countdown labels are centred on x = 44, and the nitro hint is hidden one frame in
            // four, which makes it blink.
            textX = 44 - (GameScreen.boldFont.stringWidth(countdownLabels[countdownStep]) >> 1);
            GameScreen.drawText(g, countdownLabels[countdownStep], textX, 115);
            if(countdownTimer % 4 != 0) {
                g.setFont(GameScreen.smallFont);
                GameScreen.drawText(g, GameScreen.nitroHint, 176 - GameScreen.textWidth(GameScreen.nitroHint), 198);
            }
        } else
        if(messageMode) {
            g.setFont(GameScreen.smallFont);
            // After an exit, the same timer switch selects between the text lines and a centred
            // out-of-race message.
            if( resultTimer <= 50) {
                textY = 115;
                for(int i = 0; i < GameScreen.lines.size(); i++) {
                    GameScreen.drawIndentedText(GameScreen.lines.elementAt(i).toString(), g, 5, textY, 0xffffff);
                    textY += 11;
                }

            } else {
                textX = 88 - (GameScreen.textWidth(GameScreen.outOfRaceText) >> 1);
                g.drawString(GameScreen.outOfRaceText, textX, 115, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the HUD backdrop: white rules at y 39 and 160, a band between them filled with a fixed
     * ARGB colour, the first portrait when the result is not first place or in message mode, and
     * green bars with the side image during the countdown or at first place.
     */
    public final static void drawHud(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setColor(0xffffff);
        g.drawLine(0, 39, 176, 39);
        dg.setARGBColor(-1778384896);
        dg.fillPolygon(hudX, 0, hudY, 0, 4, -1778384896);
        if(resultsMode && RaceCar.place != 1 || messageMode)
                GameScreen.drawImageLine(g, GameScreen.carPortraits[0], 45, false);
        g.setColor(0xffffff);
        g.drawLine(0, 160, 176, 160);
        if(countdown || (resultsMode && RaceCar.place == 1)) {
            g.setColor(0x77bb88);
            g.fillRect(0, 43, 176, 4);
            g.fillRect(0, 49, 176, 1);
            g.fillRect(0, 154, 176, 4);
            g.fillRect(0, 151, 176, 1);
            g.drawImage(GameScreen.girlImage, 176 - GameScreen.girlImage.getWidth(), 40, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(255, 255, 255);
    }

    /**
     * Blits an ARGB 4444 pixel array with DirectGraphics, using w as the scan length and taking
     * alpha into account.
     */
    public final static void drawSpritePixels(Graphics g, short data[], int x, int y, int w, int h, int mode) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(data, true, 0, w, x, y, w, h, mode, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Looks up sineTable at the index reduced modulo 360, with negatives wrapped. Example: -30
     * reads entry 330.
     */
    public final static int cosine(int index) {
        int tmpIndex = index % 360;
        if(tmpIndex < 0)
            tmpIndex += 360;
        return RoadRenderer.sineTable[tmpIndex];
    }

    /**
     * The index is 8.8 fixed point: the high part selects an entry and the low byte interpolates
     * toward the next one, so the result is scaled by 256. Example: 0x0A80 gives entry 10 times
     * 256 plus (entry 11 - entry 10) * 128.
     */
    public final static int interpolatedSine(int index) {
        int idx = (index >> 8) % 360;
        if(idx < 0)
            idx += 360;
        int j = (idx + 1) % 360;
        int tmp = index & 0xff;
        short s1 = sineTable[idx];
        return (s1 << 8) + (sineTable[j] - s1) * tmp;
    }

    /**
     * Reads the first 180 table entries and mirrors them negated into 180..359. It then computes
     * each sprite's zoom scale, so must run before drawScene picks object levels.
     */
    public final static void loadSineTable() throws IOException, ClassNotFoundException {
        DataInputStream dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/sintab.bin"));
        for(int i = 0; i < 180; i++) {
            sineTable[i] = dis.readShort();
            sineTable[i + 180] = (short)-sineTable[i];
        }

        dis.close();
        for(int i = 0; i < spriteLevels.length; i++) {
            int l = spriteLevels[i];
            // The scale is 65536 divided by the ceiling of 500/levels, so (500 - row) * scale >>
            // 16 stays within 0..levels-1. Example: 6 levels give 65536/84 = 780, and the nearest
            // row gives level 5.
            zoomScales[i] = 0x10000 / ((500 + l - 1) / l);
        }
    }

    /**
     * Frees all four roadside-section slots by clearing their side bits and resets their colours;
     * the start values are left as they were.
     */
    public final static void resetSections() {
        sectionTable[1] = stripeColorA;
        sectionTable[2] = 0;
        sectionTable[4] = stripeColorA;
        sectionTable[5] = 0;
        sectionTable[7] = stripeColorA;
        sectionTable[8] = 0;
        sectionTable[10] = stripeColorA;
        sectionTable[11] = 0;
    }

    protected static boolean newRecord = false;
    protected static String resultText = null;
    private static final int hudX[] = {
        0, 176, 176, 0
    };
    private static final int hudY[] = {
        40, 40, 160, 160
    };
    /**
     * Compared with 50 in drawScene to choose between text lines and the labels or message.
     */
    protected static byte resultTimer = 100;
    protected static int markerA = 0;
    protected static int markerB = 0;
    /**
     * Picks which of markerA and markerB records the next colour-change row, alternating on each
     * code 32.
     */
    protected static boolean markerToggle = false;
    public static final Image backdrops[] = new Image[12];
    public static final Image overlays[] = new Image[12];
    public static final byte trackScenery[] = {
        1, 9, 5, 7, 3, 8, 10, 2, 6, 4, 
        11, 0
    };
    public static final String backdropNames[] = {
        "b", "b", "b", "c", "c", "c", "e", "e", "e", "o", 
        "o", "o"
    };
    public static final String paletteNames[] = {
        "bm", "bd", "bn", "cm", "cd", "cn", "em", "ed", "en", "om", 
        "od", "on"
    };
    public static final int palettes[][] = {
        {
            11176038, 7824981, 5587985, 11171720, 7372976
        }, {
            11176038, 7829350, 4478276, 3381742, 32992
        }, {
            7829350, 5592388, 1122833, 1114163, 6316192
        }, {
            11176055, 7824998, 5588036, 14522794, 8425680
        }, {
            8947831, 6710869, 4473907, 6732782, 5279968
        }, {
            3355426, 6710903, 3359795, 2236928, 4210800
        }, {
            7833702, 8943445, 5592371, 12285832, 6324416
        }, {
            6719590, 5596757, 3359812, 5609915, 2134192
        }, {
            5601126, 4478276, 2241314, 13141, 1073296
        }, {
            14527078, 10061926, 6710869, 14522811, 7377088
        }, {
            13417335, 8947831, 6710869, 3381742, 5275840
        }, {
            7829350, 5592405, 3355426, 1122918, 3162224
        }
    };
    /**
     * Colours for alternating road bands; A is also the default section colour and the colour
     * restored after a section is drawn.
     */
    public static int stripeColorA = 0;
    public static int stripeColorB = 0;
    public static int skyColor = 0;
    /**
     * Ground colours beyond and before the pending colour-change row.
     */
    protected static int activeColor;
    protected static int previousColor;
    /**
     * Projected Y of the colour-change row, or 0 when no split is drawn.
     */
    protected static int colorSplit = 0;
    protected static int markerPos = 0;
    /**
     * Indexed by the byte that follows command 32 in trackData.
     */
    protected static final int shadeColors[] = {
        0x808070, 255
    };
    public static GameScreen hud = null;
    public static boolean countdown = true;
    public static long startTime = 0L;
    public static String statusText = null;
    public static boolean resultsMode = false;
    public static boolean gameFinished = false;
    public static boolean messageMode = false;
    public static short countdownTimer = 40;
    public static byte countdownStep = 0;
    /**
     * 0 until the final segment is decoded.
     */
    public static int finishLine = 0;
    public static final String countdownLabels[] = new String[4];
    public static final String placeLabels[] = new String[5];
    /**
     * Up to five curve markers not yet passed, in track order: the curve code and its segment's
     * base position.
     */
    public static byte markerCount = 0;
    public static byte markerTypes[] = new byte[5];
    public static int markerPositions[] = new int[5];
    /**
     * Row-distance thresholds, from far to near, that choose the ghost's detail level.
     */
    public static final int distanceSteps[] = {
        450, 350, 250, 160, 120, 80, 60, 40
    };
    public static int carCount = 4;
    public static int lateralShift = 0;
    /**
     * Shared by the loaders; it is closed and cleared after each file.
     */
    protected static DataInputStream resourceStream;
    /**
     * Number of distance levels for each sprite, parallel to spriteNames; the last level is full
     * size.
     */
    protected static byte spriteLevels[] = {
        8, 6, 6, 8, 8, 8, 6, 6, 8, 6, 
        6, 6, 6, 8, 8
    };

    public static final String spriteNames[] = {
        "/pt1", "/dollar", "/oil", "/dust0", "/nitrofx", "/pt2", "/sh1", "/sh2", "/sll", "/bb1", 
        "/bb2", "/chevl", "/chevr", "/ghost", "/dust1"
    };
    public static short ghostLevel = 0;
    public static int ghostY = 0;
    public static int ghostX = 0;
    protected static final short spriteFrames[][][] = new short[15][][];
    protected static final short spriteSizes[][] = new short[15][];
    protected static Image backdrop;
    protected static Image overlay;
    /**
     * Player's position along the track; projected row i shows position trackPosition + i.
     */
    protected static int trackPosition = 0;
    protected static int windowStart = 0;
    /**
     * Two separate cursors into trackData: readPos decodes geometry in updateTrack and streamPos
     * decodes objects in fillQueue.
     */
    protected static int readPos = 0;
    protected static int dataEnd = 0;
    protected static int streamPos = 0;
    /**
     * An object entry that has been decoded and is waiting to be stored; opcode holds its type, or
     * -1 when nothing is pending.
     */
    protected static int queuedValue = 0;
    protected static int queuedPos = 0;
    protected static int opcode = 0;
    protected static boolean streamOpen;
    /**
     * Ghost state: the frame within a 12-frame sample and the endpoints that drawScene
     * interpolates between.
     */
    protected static int subStep;
    protected static int smoothedPos;
    protected static int curveTarget;
    protected static int baseOffset;
    protected static int scrollStep;
    protected static int lastPlayerPos;
    protected static int curveFrames = 0;
    protected static int cameraAngle = 0;
    protected static int lastX = 0;
    protected static int segmentLength;
    protected static int offsetX = 0;
    protected static int offsetY = 0;
    protected static int trackLevel = 0;
    protected static int writeIndex = 0;
    protected static int slope = 0;
    protected static int pitch = 0;
    protected static int reversed = 0;
    protected static int cameraHeight;
    /**
     * Track command stream of 1300 bytes; both decoders read it as signed bytes.
     */
    protected final static byte trackData[] = new byte[1300];
    protected final static int zoomScales[] = new int[15];
    protected static int segmentCount = 0;
    protected static int trackLength = 0;
    protected static int lastSegmentBase = 0;
    /**
     * Ring of per-row X/Y offsets; writeIndex marks the nearest row after each update.
     */
    protected final static int segmentX[] = new int[500];
    protected final static short segmentY[] = new short[500];
    /**
     * Indexed by row distance, where 0 is the nearest row, not by ring slot; hidden rows have 4096
     * added to their Y.
     */
    protected final static short projectedX[] = new short[500];
    protected final static short projectedWidth[] = new short[500];
    protected final static short projectedY[] = new short[500];
    /**
     * Four roadside sections of three ints each: start position, colour, and a value that is both
     * the length and the side mask.
     */
    protected final static int sectionTable[] = new int[12];
    /**
     * Ring of 35 entries ordered by position, starting at queueHead; queueLinks chains the visible
     * ones from far to near.
     */
    protected static final int queuePositions[] = new int[35];
    protected static final byte queueValues[] = new byte[35];
    protected static final byte queueTypes[] = new byte[35];
    protected static final boolean queueFlags[] = new boolean[35];
    protected static final byte queueLinks[] = new byte[35];
    protected static int queueHead = 0;
    protected static int queueCount = 0;
    protected static int visibleCount;
    protected static int visibleHead;
    protected static boolean ready = false;
    /**
     * 360 entries; entries 180..359 are the negation of entries 0..179.
     */
    protected final static short sineTable[] = new short[360];
}
