/*
 * Builds one game character from a fixed-size record in MainCanvas.spriteData plus image strips
 * picked by kind, then runs it as an integer state machine. The constructor reads the stats
 * through readUnsignedShort and loads the frames. It calls setState(0) before measuring the frame
 * size, then calls reset. setState chooses the frame set for a new state and clears the animation
 * counters. Each draw call both paints the sprite and advances it: frameTicks paces each state,
 * hit tests go through MainMidlet.gameScreen, and setState moves it on. tryMove and stepMove shift
 * position within bounds, and setAimFromIndex maps an index onto aimMode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind selects the image strips and the per-kind branches in draw; id 0 follows its own rules in
 * several states.
 */
public class CharacterSprite {
    int id;
    int kind;
    String name;
    int health;
    /**
     * The 100 never survives construction, because the constructor copies the record's health
     * value into maxHealth.
     */
    int maxHealth = 100;
    int power;
    int attack;
    int range;
    int aggression;
    /**
     * Filled with three consecutive record values, in record order.
     */
    int[] bonuses = new int[3];
    int ammo;
    int walkSteps = 2;
    /**
     * Number of draw calls spent blinking in state 12 before the defeat resolves. Id 0 starts
     * with 11, and kind 0 is refilled to 9 on each respawn.
     */
    int blinkCount = 9;
    boolean flying = false;
    /**
     * Horizontal pixels the trail moves per draw call; recomputed each time kind 2 launches a
     * trail in state 5.
     */
    int stepSize = 5;
    boolean active;
    /**
     * Starts at 5 so no smoke is drawn until startHitFlash sets it to 0; the smoke shows while it
     * is below 4.
     */
    int hitFlash = 5;
    int flashX;
    int flashY;

    boolean charging;
    boolean visible;
    /**
     * The code only tests 4 and 2: 4 draws unflipped and 2 takes the mirrored or alt frames. reset
     * overwrites this initial value.
     */
    int facing = 4;
    /**
     * Read only by id 0 in state 9, to pick the side it is pushed toward.
     */
    boolean movingRight;
    int burstIndex;
    /**
     * While set, draw paints the trail image, moves it and hit-tests it each call until it hits or
     * leaves the horizontal range.
     */
    boolean trailActive;
    boolean vulnerable = false;
    /**
     * While set, draw overlays the fire burst for three calls and then clears it.
     */
    boolean hurt = false;
    int trailX;
    int trailY;
    /**
     * Decremented by kind 0 on each completed defeat in state 12: 3 to 2 and 2 to 1 respawn, and 1
     * to 0 sets gameState 16.
     */
    int extraLives = 3;
    /**
     * States used in draw: 0 to 6, 9 to 12 and 14; setState writes it only after its guards pass.
     */
    public int state = 0;
    /**
     * The strip draw indexes with frameIndex; setState replaces it, and so does state 2 while
     * charging.
     */
    Image[] currentFrames;
    Image[] altFrames;
    Image[] fireFrames;
    Image[] attackFrames;
    Image[] attackAltFrames;
    Image[] upFrames;
    Image[] upAltFrames;
    Image[] slideFrames;
    Image[] slideAltFrames;
    Image[] hurtFrames;
    Image[] hurtAltFrames;
    Image[] attackAltFrames2;
    Image[] downFrames;
    Image[] duckAltFrames;
    Image[] jumpFrames;
    Image[] jumpAltFrames;
    Image[] walkFrames;
    Image[] idleFrames;
    Image[] walkAltFrames;
    Image[] endFrames;
    Image[] bombFrames;
    Image[] bombAltFrames;
    Image[] chargeFrames;
    Image[] fireFrames2;
    Image[] fireAltFrames;
    Image[] endAltFrames;
    Image[] dropFrames;
    Image[] walkStillAlt;
    Image[] standFrames;
    Image[] standAltFrames;
    Image[] fallFrames;
    Image[] fallAltFrames;
    Image[] deathFrames;
    Image[] deathAltFrames;
    Image[] chargeAltFrames;
    int savedFacing;
    int frontOffset;
    public int attackType;
    int mode;
    public int pace;
    /**
     * Counts looping passes in states 4, 6 and 14. The post-increment compare against loopLimit 10
     * ends a loop after 11 passes.
     */
    public int lapCounter;
    public int timeLimit = 60;
    public int loopLimit = 10;
    /**
     * Indexed by tickCounter modulo the frame count in state 3. With four frames this gives
     * 0,1,2,1; with three frames only entries 0 to 2 are reached.
     */
    public static byte[] cycleSeqA = {0, 1, 2, 1};
    public static byte[] cycleSeqB = {0, 1, 2, 3};
    /**
     * Indexed by attackType in setAttackType; it has six entries, while attackDurations has four.
     */
    public static byte[] attackStartFrames = {0, 2, 3, 0, 0, 0};
    /**
     * Id 0 ends attack state 4 once frameIndex passes this value; attackType must be 0 to 3 to
     * index it.
     */
    public static byte[] attackDurations = {0, 2, 6, 0};
    /**
     * Frame thresholds for states 9, 10 and 11; entry 2 lets frameIndex reach 2 before the state
     * ends.
     */
    public static byte[] actionLimits = {0, 1, 2};
    public static byte[] altSeq = {0, 1, 2, 3};
    /**
     * Entry 2 is the last fire-burst frame shown before hurt clears.
     */
    public static byte[] burstFrameLimits = {0, 1, 2};
    /**
     * frameIndex and tickCounter are zeroed by every setState that gets past its guards.
     */
    int frameIndex;
    int tickCounter;
    int hitCount;
    byte moveStep;
    public byte actionRate = 4;
    public byte runSpeed = 20;
    public byte fallSteps = 0;
    public byte jumpSpeed = 8;
    public byte fallSpeed = 12;
    /**
     * Accumulated by tryMove apart from posX/posY. The vertical bounds are tested against moveY,
     * not posY.
     */
    int moveX;
    int moveY;
    /**
     * The sprite's anchor; draw adds the camera offset and subtracts the frame-size insets to get
     * screenX and screenY.
     */
    int posX;
    int posY;
    /**
     * Top-left corner where the sprite was last drawn, recomputed at the start of each draw. Hit
     * boxes, tryMove's horizontal bounds and other sprites (MainCanvas.player.screenX) read these
     * values.
     */
    int screenX;
    int screenY;
    int moveFrame;
    byte aimMode;
    /**
     * Counts draw calls; taken modulo 2 or 3, it paces the animations of most states.
     */
    int frameTicks;
    /**
     * Read cursor into MainCanvas.spriteData; each readUnsignedShort advances it by two bytes.
     */
    int dataPos;
    byte hitW;
    byte hitH;
    byte landOffset;
    /**
     * Subtracted from the frame width and height in draw. For kind 0's 22 by 30 idle frame, 22 and
     * 30 cancel to a zero offset.
     */
    byte edgeInsetX;
    byte edgeInsetY;
    /**
     * Measured once in the constructor from the first current frame. Later frame changes do not
     * update it, and it is used to centre the fire burst and for the right bound in tryMove.
     */
    int frameWidth;
    int frameHeight;
    int moveSpeed;
    /**
     * lastY and stuckCounter are used only by a defeated mode 2 sprite in state 2.
     */
    int lastY;
    int spawnY;
    int stuckCounter = 0;
    /**
     * Read when an attack starts with pendingAction 1, to force the facing afterwards.
     */
    int phase;

    public CharacterSprite(int kind, int id) {
        this.id = id;
        this.kind = kind;
        // Records are spriteStride bytes apart after a 2-byte header; with a stride of 24, kind 3
        // would start at byte 74.
        dataPos = 2 + kind * MainCanvas.spriteStride;
        // the first value of the record is skipped
        readUnsignedShort();
        // The display name comes from spriteNames, while baseName from spriteTexts builds the
        // image paths below.
        name = MainCanvas.spriteNames[kind];
        mode = readUnsignedShort();
        health = readUnsignedShort();
        maxHealth = health;
        moveSpeed = readUnsignedShort();
        range = readUnsignedShort();
        aggression = readUnsignedShort();
        attack = readUnsignedShort();
        power = readUnsignedShort();
        bonuses[0] = readUnsignedShort();
        bonuses[1] = readUnsignedShort();
        bonuses[2] = readUnsignedShort();
        ammo = readUnsignedShort();
        // Mode 2 also changes defeat handling: it skips state 11 in state 0 and ends through the
        // stuck check in state 2.
        if (mode == 2)
            flying = true;
        String baseName = MainCanvas.spriteTexts[kind];
        // Kind 0 splits its strips with splitFrames directly; kinds 1 to 6 load theirs through
        // loadCachedFrames.
        if (kind == 0) {
            attackFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_a.png"), 39, 23);
            attackAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_a1.png"), 39, 23);
            upFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_u.png"), 24, 48);
            upAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_u1.png"), 24, 48);
            slideFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_sl.png"), 38, 27);
            slideAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_sl1.png"), 38, 27);
            jumpFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_j.png"), 18, 31);
            jumpAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_j1.png"), 18, 31);
            downFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_d.png"), 24, 34);
            duckAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_d1.png"), 24, 34);
            walkFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.commonPack.getImage("/swk_w.png"), 22, 30);
            walkAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_w1.png"), 22, 30);
            // One-frame sets built from frame 1 of each walk strip serve as standing poses.
            idleFrames = new Image[1];
            walkStillAlt = new Image[1];
            idleFrames[0] = walkFrames[1];
            walkStillAlt[0] = walkAltFrames[1];
            hurtFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_x.png"), 30, 45);
            hurtAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_x1.png"), 30, 45);
            endFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.resourcePack.getImage("/" + baseName + "_e.png"), 25, 19);
            setState((byte) 0);
        }
        if (kind == 1) {
            attackFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_a.png", 36, 32);
            attackAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_a1.png", 36, 32);
            // Kinds 1 and 2 get a one-frame walk set taken from their first attack frame.
            walkFrames = new Image[1];
            walkFrames[0] = attackFrames[0];
            endFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_e.png", 11, 10);
            currentFrames = walkFrames;
        }
        if (kind == 2) {
            attackFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_a.png", 41, 32);
            attackAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_a1.png", 41, 32);
            walkFrames = new Image[1];
            walkFrames[0] = attackFrames[0];
            endFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_e.png", 20, 24);
            bombFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_b.png", 16, 16);
            bombAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_b1.png", 16, 16);
            currentFrames = walkFrames;
        }
        if (kind == 3) {
            walkFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/bee_w.png", 18, 20);
            endFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/bee_e.png", 18, 15);
            currentFrames = walkFrames;
        }
        if (kind == 4) {
            // Kind 4 loads its _a strip as walkFrames and shares the same array as attackFrames.
            walkFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_a.png", 41, 32);
            attackAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_a1.png", 41, 32);
            attackFrames = walkFrames;
            endFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_e.png", 20, 24);
            bombFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_b.png", 16, 16);
            bombAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.resourcePack, "/" + baseName + "_bl.png", 16, 16);
            currentFrames = walkFrames;
        }
        if (kind == 5) {
            walkFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_w.png", 44, 37);
            attackFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_a.png", 32, 35);
            endFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_e.png", 34, 35);
            // With bombFrames aliasing attackFrames, altFrames later points at kind 5's attack
            // strip.
            bombFrames = attackFrames;
            currentFrames = walkFrames;
            walkAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_w1.png", 44, 37);
            attackAltFrames2 = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_a1.png", 32, 35);
            endAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_e1.png", 34, 35);
            // dropFrames is the image kind 5 draws for its trail.
            dropFrames = attackAltFrames2;
        }
        if (kind == 6) {
            walkFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_w.png", 34, 33);
            attackFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_a.png", 52, 37);
            bombFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_b.png", 27, 32);
            // Kind 6 starts on bombFrames; state 3 later picks bombFrames or walkFrames by
            // phaseOne.
            currentFrames = bombFrames;
            walkAltFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_w1.png", 34, 33);
            attackAltFrames2 = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_a1.png", 52, 37);
            dropFrames = MainMidlet.gameScreen.loadCachedFrames(MainCanvas.commonPack, "/" + baseName + "_b1.png", 27, 32);
        }
        // Must run before the frame size is read. For kind 0 it makes idleFrames the current
        // frames, and a record with health 0 or less outside mode 2 switches to endFrames.
        setState((byte) 0);
        moveStep = 2;
        hitW = 16;
        hitH = 16;
        landOffset = 12;
        edgeInsetX = 22;
        edgeInsetY = 30;
        // The size comes from whatever setState(0) left current, so the order of these two steps
        // matters; a null or empty currentFrames would throw here.
        frameHeight = currentFrames[0].getHeight();
        frameWidth = currentFrames[0].getWidth();
        // The fire strips are 29 by 34 frames from commonPack; draw uses those two numbers to
        // centre the burst.
        if (fireFrames2 == null)
            fireFrames2 = MainMidlet.gameScreen.splitFrames(MainCanvas.commonPack.getImage("/fire.png"), 29, 34);
        if (fireAltFrames == null)
            fireAltFrames = MainMidlet.gameScreen.splitFrames(MainCanvas.commonPack.getImage("/fire2.png"), 29, 34);
        if (fireFrames2 != null)
            fireFrames = fireFrames2;
        // altFrames is set only when bombFrames exists (kinds 2, 4, 5 and 6). Kinds 2 and 4 draw
        // their right-facing trail from it.
        if (bombFrames != null)
            altFrames = bombFrames;
        if (id == 0)
            blinkCount = 11;
        // Overrides the initial facing 4: only id 0 keeps it, other ids face 2.
        reset();
    }

    // reads a big-endian unsigned 16-bit value from the sprite data table
    private int readUnsignedShort() {
        int hi = MainCanvas.spriteData[dataPos];
        dataPos++;
        int lo = MainCanvas.spriteData[dataPos];
        dataPos++;
        // Masking with 0xFF undoes Java's signed bytes: bytes 0x01 and 0x2C give 300, and a byte
        // of -1 counts as 255.
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    /**
     * Starts a four-call smoke puff anchored 20 px left of and 15 px below the position. draw
     * advances hitFlash from 0 to 4.
     */
    public void startHitFlash() {
        hitFlash = 0;
        flashX = posX - 20;
        flashY = posY + 15;
    }

    /**
     * setState zeroes frameIndex, so the start frame has to be set after it. When setState(4)
     * returns early (id 0 not in state 0), the state stays the same, but attackType and frameIndex
     * are still overwritten.
     */
    public void setAttackType(byte type) {
        setState((byte) 4);
        attackType = type;
        frameIndex = attackStartFrames[attackType];
    }

    /**
     * Guarded cases return before the counter reset and before state is written, so a refused
     * change leaves the sprite exactly as it was.
     */
    public void setState(byte newState) {
        switch (newState) {
            case 0:
                if (idleFrames != null)
                    currentFrames = idleFrames;
                if (health <= 0 && mode != 2)
                    currentFrames = endFrames;
                break;
            case 1:
                // A jump cannot start while in state 2.
                if (state == 2)
                    return;
                pace = 0;
                if (jumpFrames != null)
                    if (facing == 4) {
                        currentFrames = jumpFrames;
                    } else if (facing == 2) {
                        currentFrames = jumpAltFrames;
                    }
                break;
            case 2:
                if (downFrames != null) {
                    if (facing == 4) {
                        currentFrames = downFrames;
                    } else if (facing == 2) {
                        currentFrames = duckAltFrames;
                    }
                }
                break;
            case 3:
                if (walkFrames != null)
                    if (kind == 6) {
                        if (MainMidlet.gameScreen.phaseOne) {
                            currentFrames = bombFrames;
                        } else {
                            currentFrames = walkFrames;
                        }
                    } else {
                        currentFrames = walkFrames;
                    }
                break;
            case 4:
            case 5:
                // Id 0 only starts an attack from state 0.
                if (id == 0 && state != 0)
                    return;
                // The frame set depends on MainCanvas.pendingAction: attack frames on 0, up frames
                // on 1, slide frames on 2, otherwise attackFrames.
                if (attackFrames != null && MainCanvas.pendingAction == 0) {
                    if (facing == 4) {
                        currentFrames = attackFrames;
                    } else if (facing == 2) {
                        currentFrames = attackAltFrames;
                    }
                    lapCounter = 0;
                    break;
                }
                if (upFrames != null && MainCanvas.pendingAction == 1) {
                    if (facing == 4) {
                        currentFrames = upFrames;
                    } else if (facing == 2) {
                        currentFrames = upAltFrames;
                    }
                    // On pendingAction 1 the frames follow the old facing. Facing is then forced to 4 when
                    // phase is 4, and to 2 otherwise.
                    if (phase == 4) {
                        facing = 4;
                        break;
                    }
                    facing = 2;
                    break;
                }
                if (slideFrames != null && MainCanvas.pendingAction == 2) {
                    if (facing == 4) {
                        currentFrames = slideFrames;
                    } else if (facing == 2) {
                        currentFrames = slideAltFrames;
                    }
                    break;
                }
                currentFrames = attackFrames;
                break;
            case 6:
                // A hit reaction starts only from state 0; otherwise the call does nothing.
                if (state != 0)
                    return;
                if (hurtFrames != null) {
                    if (facing == 4) {
                        currentFrames = hurtFrames;
                    } else if (facing == 2) {
                        currentFrames = hurtAltFrames;
                    }
                }
                // lapCounter restarts so state 6 loops its full 11 passes.
                lapCounter = 0;
                break;
            // States 9 to 12 all show endFrames when the kind has them.
            case 9:
                if (endFrames != null)
                    currentFrames = endFrames;
                break;
            case 10:
                if (endFrames != null) {
                    currentFrames = endFrames;
                    break;
                }
                break;
            case 11:
                if (endFrames != null)
                    currentFrames = endFrames;
                break;
            case 12:
                if (endFrames != null)
                    currentFrames = endFrames;
                break;
        }
        // Every accepted change restarts the burst, hit count, frame and tick counters before the
        // per-state start frames are applied.
        burstIndex = 0;
        hitCount = 0;
        frameIndex = 0;
        tickCounter = 0;
        if (newState == 11)
            frameIndex = 1;
        if (newState == 12)
            if (mode == 2) {
                frameIndex = 1;
            } else {
                frameIndex = 2;
            }
        // A defeated sprite resting in state 0 shows frame 2 of endFrames, which setState picked
        // above.
        if (newState == 0 && health <= 0)
            frameIndex = 2;
        state = newState;
    }

    /**
     * Clears position and movement and makes the sprite visible and active. Facing becomes 4 for
     * id 0 and 2 for every other id.
     */
    public void reset() {
        moveX = 0;
        moveY = 0;
        posY = 0;
        posX = 0;
        facing = 2;
        if (id == 0) {
            facing = 4;
        }
        aimMode = 2;
        visible = true;
        active = true;
    }

    /**
     * Paints this sprite and its trail, fire and smoke effects at the camera offset, then advances
     * its state once. Each call counts as one tick in frameTicks.
     */
    public void draw(Graphics graphics, int offsetX, int offsetY) {
        frameTicks++;
        int worldX = posX + offsetX;
        int worldY = posY + offsetY;
        try {
            // If currentFrames is null or empty, the exception is printed and the offsets below
            // use the previous screenX and screenY values.
            screenY = currentFrames[0].getHeight() - edgeInsetY;
            screenX = currentFrames[0].getWidth() - edgeInsetX;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int flip = 0;
        // Facing 4 keeps the left edge at worldX. Other facings shift left by width minus
        // edgeInsetX: a 44 px kind 5 frame facing 2 moves 22 px left and 7 px up.
        if (facing == 4) {
            screenX = worldX;
            screenY = worldY - screenY;
        } else {
            screenX = worldX - screenX;
            screenY = worldY - screenY;
            // horizontal flip flag for the mirrored drawing
            flip = 8192;
        }
        if (visible) {
            // Kind 0 is not drawn while MainCanvas.blinkTimer is positive; other kinds ignore it.
            if (MainCanvas.blinkTimer <= 0 || kind != 0) {
                // Wraps a frame index left over from a longer strip, so a set swap cannot index
                // past the end.
                if (frameIndex >= currentFrames.length)
                    frameIndex = 0;
                // Kinds 5 and 6 are always drawn unflipped from currentFrames, whatever their
                // facing. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (kind == 5 || kind == 6) {
                    graphics.drawImage(currentFrames[frameIndex], screenX, screenY, 20);
                } else if (kind == 0) {
                    // Player — full directional animation
                    if (frameIndex >= currentFrames.length) frameIndex = 0;
                    // While downStrikeActive, kind 0 shows only on even frameCount values, so it flickers.
                    if (ScaledCanvas.downStrikeActive) {
                        if (MainMidlet.gameScreen.frameCount % 2 == 0)
                            MainMidlet.gameScreen.drawImageFlipped(graphics, currentFrames[frameIndex], screenX, screenY, flip);
                    } else if (facing == 4) {
                        // Facing right
                        if (state == 0) {
                            // In state 0, kind 0 shows the first walk frame instead of the idle
                            // set when facing 4, and walk frame 1 of the alt strip when facing 2.
                            graphics.drawImage(walkFrames[0], screenX, screenY, 20);
                        } else {
                            graphics.drawImage(currentFrames[frameIndex], screenX, screenY, 20);
                        }
                    } else if (facing == 2) {
                        // Facing left
                        if (state == 3) {
                            // Facing 2 while walking indexes walkAltFrames with frameIndex, which
                            // state 3 keeps within 0 to 2 for a strip of three or more.
                            graphics.drawImage(walkAltFrames[frameIndex], screenX, screenY, 20);
                        } else if (state == 0) {
                            graphics.drawImage(walkAltFrames[1], screenX, screenY, 20);
                        } else {
                            graphics.drawImage(currentFrames[frameIndex], screenX, screenY, 20);
                        }
                    }
                } else if (kind == 2 || kind == 4) {
                    // kinds 2 and 4 use separate frames for each direction
                    if (facing == 4) {
                        // Facing right (default direction)
                        graphics.drawImage(currentFrames[frameIndex], screenX, screenY, 20);
                    } else if (facing == 2) {
                        // Facing left — alt frames
                        if (frameIndex >= attackAltFrames.length) frameIndex = 0;
                        graphics.drawImage(attackAltFrames[frameIndex], screenX, screenY, 20);
                    }
                } else {
                    // other kinds are drawn with the flip flag
                    MainMidlet.gameScreen.drawImageFlipped(graphics, currentFrames[frameIndex], screenX, screenY, flip);
                }
            }
            // A living kind 3 hit-tests its 18 by 20 body on every draw, with power plus attack as
            // the damage value.
            if (kind == 3 && health > 0)
                MainMidlet.gameScreen.checkHit(screenX, screenY, 18, 20, power + attack);
        }
        // The trail falls 3 px per call and moves stepSize px per call in this sprite's facing. It
        // stops on a hit or once trailX leaves the open range -20 to 200.
        if (trailActive) {
            if (kind == 2 || kind == 4) {
                if (facing == 4) {
                    graphics.drawImage(altFrames[0], trailX, trailY, 20);
                } else if (facing == 2) {
                    graphics.drawImage(bombAltFrames[0], trailX, trailY, 20);
                }
            } else if (kind == 5) {
                graphics.drawImage(dropFrames[0], trailX, trailY, 20);
            }
            if (kind == 2 || kind == 4) {
                if (MainMidlet.gameScreen.checkHit(trailX, trailY, 16, 16, power + attack))
                    trailActive = false;
                trailY += 3;
            } else {
                if (MainMidlet.gameScreen.checkHit(trailX, trailY, 16, 16, power + attack))
                    trailActive = false;
                trailY += 3;
            }
            if (trailX < 200 && trailX > -20) {
                if (facing == 2) {
                    trailX -= stepSize;
                } else {
                    trailX += stepSize;
                }
            } else {
                trailActive = false;
            }
        }
        // The fire overlay is centred on the measured frame. burstIndex is compared before it
        // increments, so frames 0, 1 and 2 are shown, and hurt clears on the third call.
        if (hurt) {
            if (facing == 4) {
                graphics.drawImage(fireFrames[burstIndex], screenX + (frameWidth - 29) / 2, screenY + (frameHeight - 34) / 2, 20);
            } else if (facing == 2) {
                graphics.drawImage(fireAltFrames[burstIndex], screenX + (frameWidth - 29) / 2, screenY + (frameHeight - 34) / 2, 20);
            }
            if (burstIndex++ >= burstFrameLimits[2]) {
                burstIndex = 0;
                hurt = false;
            }
        }
        // The two smoke images spread apart as hitFlash grows: the left one drifts 1 px left and 2
        // px up per call, and the right one starts 35 px to the right.
        if (hitFlash < 4) {
            MainMidlet.gameScreen.drawClippedFrame(graphics, MainMidlet.gameScreen.smokeLeftImage, flashX + offsetX - hitFlash, flashY + offsetY - hitFlash * 2, hitFlash, 31, 22);
            MainMidlet.gameScreen.drawClippedFrame(graphics, MainMidlet.gameScreen.smokeRightImage, flashX + offsetX + 35 + hitFlash, flashY + offsetY - hitFlash * 2, hitFlash, 31, 22);
            hitFlash++;
        }
        switch (state) {
            case 0:
                // The state 0 animation advances every third call; jumpHeld pins frame 0.
                if (frameTicks % 3 == 0)
                    if (ScaledCanvas.jumpHeld) {
                        frameIndex = 0;
                    } else if (++frameIndex >= currentFrames.length) {
                        frameIndex = 0;
                    }
                // A defeated non-mode-2 sprite goes to state 11 after the state 0 animation step.
                if (mode != 2 && health <= 0)
                    setState((byte) 11);
                break;
            case 1:
                // Frame 0 is held for the first call; after that the jump frames advance once per
                // call and stop on the last frame.
                tickCounter++;
                if (tickCounter < 2) {
                    frameIndex = 0;
                    break;
                }
                if (frameIndex < currentFrames.length - 1)
                    frameIndex++;
                break;
            case 2:
                // chargeFrames is read only when charging is set. Hit boxes follow
                // MainCanvas.player.facing at charge frames 1 and 2, and the frame advances on
                // even ticks.
                if (charging && frameIndex < chargeFrames.length - 1) {
                    if (chargeFrames != null)
                        currentFrames = chargeFrames;
                    if (MainCanvas.player.facing == 4) {
                        if (frameIndex == 1) {
                            MainMidlet.gameScreen.hitTestSprites(screenX + 25, screenY + 12, 37, 24);
                        } else if (frameIndex == 2) {
                            MainMidlet.gameScreen.hitTestSprites(screenX + 25, screenY + 26, 32, 21);
                        }
                    } else if (frameIndex == 1) {
                        MainMidlet.gameScreen.hitTestSprites(screenX, screenY + 12, 37, 24);
                    } else if (frameIndex == 2) {
                        MainMidlet.gameScreen.hitTestSprites(screenX + 5, screenY + 28, 32, 21);
                    }
                    if (frameTicks % 2 == 0)
                        frameIndex++;
                } else {
                    // Once the charge has run out, or without charging, the frame resets to 0; if
                    // charge frames exist, the duck frames come back.
                    charging = false;
                    frameIndex = 0;
                    if (chargeFrames != null)
                        currentFrames = downFrames;
                }
                if (mode == 2 && health <= 0)
                    if (lastY >= screenY - moveSpeed * 4 + 1) {
                        setState((byte) 12);
                        break;
                    } else {
                        lastY = screenY;
                        stuckCounter++;
                        if (stuckCounter > 20) {
                            stuckCounter = 0;
                            setState((byte) 12);
                        }
                    }
                break;
            case 3:
                // tickCounter rises on even ticks. With three frames and cycleSeqA, ticks 0 to 5
                // give frames 0,1,2,0,1,2.
                if (frameTicks % 2 == 0)
                    tickCounter++;
                if (kind == 3 || kind == 6) {
                    frameIndex = cycleSeqB[tickCounter % currentFrames.length];
                } else {
                    frameIndex = cycleSeqA[tickCounter % currentFrames.length];
                }
                // A defeated sprite in state 3 goes straight to state 12.
                if (health <= 0)
                    setState((byte) 12);
                break;
            case 4:
                if (frameTicks % 2 == 0) {
                    // Type 2 starts at frame 3. Timed calls raise frameIndex to 4, 5 and 6, each
                    // testing one box, and the fourth call (6 >= 6) returns to state 0. The boxes
                    // below still run in that call with frameIndex reset to 0.
                    if (id == 0 && frameIndex++ >= attackDurations[attackType])
                        setState((byte) 0);
                    // Attack boxes are placed by MainCanvas.player.facing and are tested only for
                    // id 0.
                    if (id == 0 && MainCanvas.player.facing == 4) {
                        switch (attackType) {
                            case 0:
                                // On pendingAction 0 the animation loops with a box every second call
                                // until lapCounter passes loopLimit, then hitCombo is cleared.
                                // pendingAction 1 and 2 draw a box only on frame 0.
                                if (MainCanvas.pendingAction != 0) {
                                    if (frameIndex == 0)
                                        if (MainCanvas.pendingAction == 1) {
                                            MainMidlet.gameScreen.hitTestSprites(screenX + 2, screenY + 2, 34, 86);
                                        } else {
                                            MainMidlet.gameScreen.hitTestSprites(screenX + 12, screenY + 27, 50, 13);
                                        }
                                    break;
                                }
                                MainMidlet.gameScreen.hitTestSprites(screenX + 2, screenY, 34, 26);
                                if (++frameIndex >= currentFrames.length)
                                    frameIndex = 0;
                                if (lapCounter++ >= loopLimit) {
                                    setState((byte) 0);
                                    MainCanvas.hitCombo = 0;
                                }
                                break;
                            case 2:
                                if (frameIndex == 4) {
                                    MainMidlet.gameScreen.hitTestSprites(screenX + 26, screenY, 24, 37);
                                    break;
                                }
                                if (frameIndex == 5) {
                                    MainMidlet.gameScreen.hitTestSprites(screenX + 22, screenY + 34, 26, 13);
                                    break;
                                }
                                if (frameIndex == 6) {
                                    MainMidlet.gameScreen.hitTestSprites(screenX + 20, screenY + 15, 29, 30);
                                }
                                break;
                            case 1:
                                MainMidlet.gameScreen.hitTestSprites(screenX + 12, screenY + 29, 23, 11);
                                break;
                            case 3:
                                MainMidlet.gameScreen.hitTestSprites(screenX + 15, screenY + 25, 55, 20);
                                break;
                        }
                    } else if (id == 0 && MainCanvas.player.facing == 2) {
                        switch (attackType) {
                            case 0:
                                if (MainCanvas.pendingAction != 0) {
                                    if (frameIndex == 0)
                                        if (MainCanvas.pendingAction == 1) {
                                            MainMidlet.gameScreen.hitTestSprites(screenX + 2, screenY + 2, 34, 86);
                                        } else {
                                            MainMidlet.gameScreen.hitTestSprites(screenX + 18, screenY + 27, 50, 13);
                                        }
                                    break;
                                }
                                MainMidlet.gameScreen.hitTestSprites(screenX + 2, screenY - 5, 34, 26);
                                if (++frameIndex >= currentFrames.length)
                                    frameIndex = 0;
                                if (lapCounter++ >= loopLimit) {
                                    setState((byte) 0);
                                    MainCanvas.hitCombo = 0;
                                }
                                break;
                            case 2:
                                if (frameIndex == 4) {
                                    MainMidlet.gameScreen.hitTestSprites(screenX, screenY, 24, 37);
                                    break;
                                }
                                if (frameIndex == 5) {
                                    MainMidlet.gameScreen.hitTestSprites(screenX + 2, screenY + 34, 26, 13);
                                    break;
                                }
                                if (frameIndex == 6) {
                                    MainMidlet.gameScreen.hitTestSprites(screenX + 1, screenY + 15, 29, 30);
                                }
                                break;
                            case 1:
                                MainMidlet.gameScreen.hitTestSprites(screenX + 15, screenY + 29, 23, 11);
                                break;
                            case 3:
                                MainMidlet.gameScreen.hitTestSprites(screenX + 15, screenY + 25, 55, 20);
                                break;
                        }
                    }
                }
                break;
            case 5:
                // State 5 advances every third tick. Its frame 1 both launches kind 2's trail and
                // lands the melee checks of kinds 1 and 4.
                if (frameTicks % 3 == 0) {
                    if (kind == 2 && frameIndex == 1) {
                        trailActive = true;
                        if (facing == 2) {
                            trailX = screenX + 12;
                        } else {
                            trailX = screenX + 12;
                        }
                        trailY = screenY;
                        // The trail covers its horizontal gap to the player in about ten calls:
                        // trailX 120 and player screenX 40 give 8 px per call.
                        stepSize = Math.abs(trailX - MainCanvas.player.screenX) / 10;
                    }
                    // frameIndex advances here only for id != 0, and such sprites return to
                    // state 0 after the last frame.
                    if (id != 0 && frameIndex++ >= currentFrames.length - 1 && kind != 9)
                        setState((byte) 0);
                    // These checks run after the increment, so they hit on the call that moved the
                    // frame from 0 to 1.
                    if (kind == 1 && facing == 2)
                        if (frameIndex == 1) {
                            MainMidlet.gameScreen.checkHit(screenX, screenY, 34, 30, power + attack);
                        }
                    if (kind == 1 && facing == 4)
                        if (frameIndex == 1) {
                            MainMidlet.gameScreen.checkHit(screenX + 28, screenY + 3, 34, 30, power + attack);
                        }
                    if (kind == 4 && frameIndex == 1)
                        if (facing == 4) {
                            MainMidlet.gameScreen.checkHit(screenX, screenY + 12, 41, 32, power + attack);
                        } else {
                            MainMidlet.gameScreen.checkHit(screenX + 17, screenY + 17, 41, 32, power + attack);
                        }
                }
                break;
            case 6:
                // Loops on every call with a box placed by MainCanvas.player.facing. After 11
                // passes (loopLimit 10) it returns to state 0 and clears hitCombo; state 14 does
                // the same.
                if (MainCanvas.player.facing == 4) {
                    // The box is 40 by 50 and shifted 10 px right when the player faces 4.
                    MainMidlet.gameScreen.hitTestSprites(screenX + 10, screenY, 40, 50);
                } else {
                    MainMidlet.gameScreen.hitTestSprites(screenX, screenY, 40, 50);
                }
                if (++frameIndex >= currentFrames.length)
                    frameIndex = 0;
                if (lapCounter++ >= loopLimit) {
                    setState((byte) 0);
                    MainCanvas.hitCombo = 0;
                }
                break;
            case 9:
                // Every second call, id 0 is pushed 10 px in the direction movingRight gives. It
                // rises on frame 1, falls otherwise, and goes to state 2 after frame 2.
                if (frameTicks % 2 == 0)
                    if (id == 0) {
                        if (frameIndex++ >= actionLimits[2])
                            setState((byte) 2);
                        if (movingRight) {
                            posX += 10;
                        } else {
                            posX -= 10;
                        }
                        if (frameIndex == 1) {
                            posY -= 10;
                        } else {
                            posY += 10;
                        }
                    } else if (mode == 2) {
                        // With ammo left, a mode 2 sprite removes itself from the list on each second
                        // call; without ammo it moves to state 2.
                        if (ammo > 0) {
                            flying = false;
                            MainCanvas.removeSprite(id);
                        } else {
                            flying = false;
                            if (frameIndex++ >= actionLimits[0])
                                setState((byte) 2);
                        }
                    } else {
                        // Outside id 0 and mode 2, every kind then calls setState again, which
                        // overrides the threshold result.
                        if (frameIndex++ >= actionLimits[2])
                            setState((byte) 2);
                        if (kind == 1) {
                            setState((byte) 2);
                            posY -= 20;
                        } else if (kind == 2 || kind == 4 || kind == 5 || kind == 6) {
                            // Kinds 2, 4, 5 and 6 skip the knock-back and go straight to the
                            // defeat blink.
                            setState((byte) 12);
                        } else {
                            // setState(2) has just reset frameIndex to 0, so this branch always
                            // moves 10 px down after the sideways push.
                            setState((byte) 2);
                            if (MainCanvas.player.facing == 4) {
                                posX += 10;
                            } else {
                                posX -= 10;
                            }
                            if (frameIndex == 1) {
                                posY -= 10;
                            } else {
                                posY += 10;
                            }
                        }
                    }
                break;
            case 10:
                // Id 0 returns to state 0 at once. actionLimits[0] is 0, so modes 1 and 2 return
                // on the first timed call. Mode 1 still calls moveSpriteDir once, with the player's
                // facing and 1 for kinds 5 and 6, 5 otherwise.
                if (frameTicks % 3 == 0)
                    if (id == 0) {
                        setState((byte) 0);
                    } else if (mode == 2) {
                        if (frameIndex++ >= actionLimits[0])
                            setState((byte) 0);
                    } else if (mode == 1) {
                        if (frameIndex++ >= actionLimits[0])
                            setState((byte) 0);
                        if (MainCanvas.player.facing == 4) {
                            if (kind == 6 || kind == 5) {
                                MainMidlet.gameScreen.moveSpriteDir(this, 4, 1);
                            } else {
                                MainMidlet.gameScreen.moveSpriteDir(this, 4, 5);
                            }
                        } else if (MainCanvas.player.facing == 2)
                            if (kind == 6 || kind == 5) {
                                MainMidlet.gameScreen.moveSpriteDir(this, 2, 1);
                            } else {
                                MainMidlet.gameScreen.moveSpriteDir(this, 2, 5);
                            }
                    }
                break;
            case 11:
                // State 11 starts at frame 1. The first call pushes 5 px along the player's facing
                // and the second call (2 >= 2) moves on to state 12.
                if (frameIndex++ >= actionLimits[2]) {
                    setState((byte) 12);
                } else if (MainCanvas.player.facing == 4) {
                    posX += 5;
                } else if (MainCanvas.player.facing == 2)
                    posX -= 5;
                break;
            case 12:
                // Blinks by toggling visible once per remaining blinkCount. Kind 1 stays visible and
                // rises 5 px per call instead, 45 px from 9.
                if (blinkCount > 0) {
                    if (kind != 1)
                        visible = !visible;
                    blinkCount--;
                    if (kind == 1)
                        posY -= 5;
                    break;
                }
                // Kind 0 refills health and blinkCount before testing extraLives. With none left
                // gameState 16 is set; otherwise respawnPending is raised and it returns to state
                // 0.
                if (kind == 0) {
                    extraLives--;
                    health = maxHealth;
                    blinkCount = 9;
                    // Respawn keeps the full health and blink count just refilled, so the next
                    // defeat blinks 9 times.
                    if (extraLives <= 0) {
                        MainCanvas.gameState = 16;
                        break;
                    }
                    MainCanvas.respawnPending = true;
                    setState((byte) 0);
                    break;
                }
                // Kind 6 removes itself from the list and sets gameState 17.
                if (kind == 6) {
                    MainCanvas.removeSprite(id);
                    MainCanvas.gameState = 17;
                    break;
                }
                // Every kind other than 0 and 6 is simply removed once its blinks are spent.
                MainCanvas.removeSprite(id);
                break;
            case 14:
                if (MainCanvas.player.facing == 4) {
                    MainMidlet.gameScreen.hitTestSprites(screenX + 10, screenY, 40, 50);
                } else {
                    MainMidlet.gameScreen.hitTestSprites(screenX, screenY, 40, 50);
                }
                if (++frameIndex >= currentFrames.length)
                    frameIndex = 0;
                if (lapCounter++ >= loopLimit) {
                    setState((byte) 0);
                    MainCanvas.hitCombo = 0;
                }
                break;
        }
    }

    /**
     * Moves one moveSpeed step in direction 1 to 4 only while inside the given bounds. Vertical
     * moves test moveY, while horizontal moves test screenX from the last draw; any other
     * direction does nothing.
     */
    public void tryMove(int direction, int minX, int minY, int maxX, int maxY) {
        switch (direction) {
            case 1:
                if (moveY > minY) {
                    moveY -= moveSpeed;
                    stepMove(direction);
                }
                break;
            case 2:
                if (screenX + frameWidth < maxX) {
                    moveX += moveSpeed;
                    stepMove(direction);
                }
                break;
            case 3:
                if (moveY < maxY) {
                    moveY += moveSpeed;
                    stepMove(direction);
                }
                break;

            case 4:
                // Moving toward smaller X also needs posX above moveSpeed, so posX cannot go below
                // 0 through this path.
                if (screenX - 15 > minX && posX > moveSpeed) {
                    moveX -= moveSpeed;
                    stepMove(direction);
                }
                break;
        }
    }

    /**
     * Applies the step to posX or posY and cycles moveFrame. moveFrame advances only on calls made
     * while frameTicks is even and wraps at the current strip length.
     */
    public void stepMove(int direction) {
        if (frameTicks % 2 == 0)
            moveFrame++;
        if (moveFrame >= currentFrames.length)
            moveFrame = 0;
        switch (direction) {
            case 1:
                posY -= moveSpeed;
                break;
            case 2:
                posX += moveSpeed;
                break;
            case 3:
                posY += moveSpeed;
                break;
            case 4:
                posX -= moveSpeed;
                break;
        }
    }

    /**
     * Accepts only 1 to 4; any other index leaves aimMode unchanged.
     */
    public void setAimMode(int index) {
        switch (index) {
            case 1:
                aimMode = 1;
                break;
            case 2:
                aimMode = 2;
                break;
            case 3:
                aimMode = 3;
                break;
            case 4:
                aimMode = 4;
                break;
        }
    }

    /**
     * Swaps the index pairs: 1 gives aim mode 3, 2 gives 4, 3 gives 1 and 4 gives 2; other values
     * are ignored.
     */
    public void setAimFromIndex(int index) {
        switch (index) {
            case 1:
                setAimMode(3);
                break;
            case 2:
                setAimMode(4);
                break;
            case 3:
                setAimMode(1);
                break;
            case 4:
                setAimMode(2);
                break;
        }
    }
}
