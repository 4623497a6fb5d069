/*
 * Runs the whole game from one canvas. The constructor starts a thread whose loop, once per
 * frameDelay ms, runs one queued script line, advances the logic for the current gameState and
 * repaints; paint and keyPressed switch on the same state codes. Script commands open resource
 * archives, parse map bytes into tile grids and trigger cells, and add sprites to the shared
 * static sprites array, whose slot 0 is the player. Movement passes through canOccupy's map
 * collision and tryScroll's camera limits, and card skills set shot timers that run, paint and
 * hitTestSprites advance together. Settings, progress and cards persist in three record stores,
 * whose layouts saveGame and startGame must keep in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// 游戏核心画布：负责菜单、地图、角色行走、卡片技能、脚本与战斗流程。
public class MainCanvas extends ScaledCanvas implements Runnable, CursorListener {
    // 音乐音量（0-100）
    byte musicVolume = 50;
    
    // 游戏帮助和关于文本
    static final String[] helpTexts = {
        "\n\n   《天外飞仙》\n\n      取材于中国武侠神功，即通过特别手段激发内在潜能，从而引出盖世神功。而游戏中的卡片即为引出神奇能力的催化剂。一旦时机成熟，便可引发出前所未有的神奇能力。\n\n      - 按键说明 -\n上方向/2键：跳跃\n左方向/4键：向左行走\n右方向/6键：向右行走\n1键：使用卡片攻击\nOK键/5键：普通攻击\n左软键：游戏菜单\n右软键：卡片菜单\n\n -卡片使用秘籍-\n      每种卡片初始是3张，主角可以通过右软键调出卡片包，并且通过*键/#键对外部卡片进行调整，使用1键可以单独使用卡片效果。当主角集齐3张卡片后，可以通过3键连续使用相应卡片。\n\n     - 游戏保存 -\n      玩家可以按照需要随时进行游戏保存，强大的保存功能将保存玩家当前数据，使玩家可以随时投入游戏。\n\n",
        
        "\n\n   《天外飞仙》\n\n版本号：1.0.0\n\n示例工作室制作\n\n某发行商代理\n客服：000-00000000\n00000000000\nsupport@mail.example"
    };
    
    // 确认菜单的选项
    static final String[] yesNoOptions = {"是", "否"};
    
    // 暂停菜单项
    static final String[] pauseMenuItems = {"返回游戏", "保存游戏", "声音设置", "退出游戏"};
    
    // 声音菜单项
    static final String[] soundMenuItems = {"声音开", "声音关", "音量:"};

    // 九种卡片的名称
    static final String[] cardNames = {"纵刺卡", "斜刺卡", "下刺卡", "霹雳卡", "旋风卡", "波动卡", "冲天卡", "飞镖卡", "恢复卡"};
    
    // 游戏状态：开场、菜单、加载、游戏中、暂停等。
    static byte gameState;
    
    /**
     * This is the state to return to when a timed text ends (see endTextTransition).
     */
    byte returnState;
    
    /**
     * The loop thread created once in the constructor. run leaves its loop when running is cleared
     * or gameState becomes -1.
     */
    private Thread gameThread;
    
    // 每帧的时长（毫秒）
    public static int frameDelay;
    
    // 游戏资源包：当前资源包与公共资源包。
    static ResourceArchive resourcePack;
    /**
     * A second archive, opened on the first splash frame and never replaced. loadScript falls back
     * to it when the current resourcePack has no entry for a script name, and the loading screen
     * takes its animation sheet from it.
     */
    static ResourceArchive commonPack;
    
    /**
     * A card sheet of 17 x 25 frames indexed by card id. drawCardBar and the card drop in paint
     * draw single frames from it, and startGame splits it into cardFrames for the card menu.
     */
    Image cardsImage;
    /**
     * Loaded lazily by paint in state 8 and dropped by script command 'I', so each loading screen
     * fetches it again from commonPack.
     */
    Image loadingImage;

    /**
     * Replaced at splash frames 12 and 25 and nulled after frame 30. paint in state 0 draws it
     * only while it is non-null.
     */
    Image splashImage;
    Image digitImage;
    /**
     * The health bar graphic. drawStatus draws it whole, then blacks out the part beyond the
     * current health.
     */
    Image barImage;
    /**
     * The shot sheets for attackMode 3. paint draws two alternating 63 x 47 frames, choosing the
     * right or left sheet by shotDir.
     */
    Image attackRightImage;
    Image attackLeftImage;
    /**
     * The kick images for attackMode 4, drawn whole at the shot position while the shot is tested
     * as a 63 x 29 box.
     */
    Image kickRightImage;
    Image kickLeftImage;
    /**
     * downImage is drawn beside the player during the downward strike (attackMode 5), and
     * spinImage at the shot position during the spin (attackMode 6).
     */
    Image downImage;
    Image spinImage;
    
    /**
     * Frames split from cardsImage, handed to the card menu GridMenu when the bag opens.
     */
    Image[] cardFrames;
    /**
     * Nulled by resetToTitle and rebuilt by showMainMenu. drawFrame indexes it directly, so it
     * must be loaded before any framed box is drawn.
     */
    Image[] borderTiles;
    /**
     * Chosen per map in loadLevelData. drawWorld treats an image shorter than 128 px as a strip,
     * aligns it to the bottom and fills the top 70 px with a flat colour.
     */
    Image backgroundImage;
    /**
     * Loaded once by showMainMenu and nulled when a game starts. It is the backdrop of state 1 and
     * of the sound menu when no pause menu is open.
     */
    Image titleImage;
    Image smokeRightImage;
    Image smokeLeftImage;
    /**
     * A sheet of 22 x 26 frames. A drop uses frame burstType, and the lives icon is frame 3.
     * drawCardBar also draws frame 0 clipped to 17 x 25 as the empty-slot background.
     */
    Image iconImage;
    
    /**
     * True only while map "/6.m" is loaded. It makes every kill of a kind-4 enemy leave a type-2
     * drop instead of a random one.
     */
    boolean finalLevel = false;
    /**
     * Set when the heal card fires. paint clears it once frameCount reaches 6 and restores the
     * walk frame. While it is set, a second heal is refused.
     */
    boolean healPending = false;

    // 声音设置：音乐开关和音量。
    static byte[] settings = new byte[2];

    /**
     * Raised once for each enemy updated in state 3, not once per frame, so the boss cycles, which
     * take it modulo 70, 20 or 50, run faster when several enemies walk on screen.
     */
    int aiTimer = 0;
    /**
     * Set by script command 'X'. drawSprites then walks the player back to a spawn point, refills
     * savedHealth and starts a 20-frame blink.
     */
    static boolean respawnPending = false;
    
    /**
     * Only one drop exists at a time, at (burstX, burstY) in map coordinates. paint draws it and
     * tests pickup each frame, checkHit with damage 0 clears this on pickup, and a new kill
     * overwrites the position and type.
     */
    static boolean burstActive = false;

    static int burstX;
    
    static int burstY;
    
    /**
     * Type 0 is a card (burstCard picks which), 1 an extra life and 2 ends phaseOne. checkHit
     * sends any other value to the branch that raises speedLevel.
     */
    static int burstType = -1;
    
    /**
     * A card index from 0 to 8 for a type-0 drop, used both as the frame in cardsImage and as the
     * bag entry incremented on pickup.
     */
    int burstCard;
    
    /**
     * Chooses which card effect paint draws and hit-tests while shotTimer > 0: 3 and 4 are
     * horizontal shots, 5 the strike at the top of a charged jump, 6 the spin. run also reads its
     * bits to set shot speed.
     */
    static int attackMode;
    
    /**
     * Starts at 16. Each melee hit adds 2 while it is below 16 * speedLevel, so the cap grows from
     * 16 to 48 as speedLevel rises from 1 to 3.
     */
    static int energy = 16;
    
    /**
     * Reset to 100 on a new menu visit, a fall death and a respawn, and set to the player's health
     * on pickup. It is stored with the save.
     */
    static int savedHealth = 100;
    
    /**
     * Denominator of the loading bar: the number of script lines before the first '4' or 'I' line,
     * or all lines if there is none. processScript sets it back to 0 when a script ends.
     */
    public int totalLines;
    int barWidth;
    
    /**
     * Set by startGame after a save is read. resumeGame applies the saved* fields and
     * savedVariables once, then clears it.
     */
    boolean restorePending;
    
    /**
     * savedCameraX through savedAimMode keep the loaded position, because the replayed level
     * script resets the player ('3' calls player.reset) and moves it ('0') before resumeGame runs.
     */
    int savedCameraX;
    
    int savedCameraY;
    
    int savedPosX;
    
    int savedPosY;
    
    int savedMoveX;
    
    int savedMoveY;
    
    byte savedAimMode;
    
    /**
     * Variable values read from the save record, in saved order. resumeGame copies them onto the
     * variables the script has defined by then, matching by index.
     */
    int[] savedVariables;
    
    /**
     * The tile sheet of the loaded map. drawWorld cuts 16 px cells from it, and tilesPerRow is its
     * width divided by tileW.
     */
    Image tileImage;
    
    /**
     * Raw map bytes. isFreeCell reads them directly on every collision test, so the array must
     * stay loaded during play; the sign of a cell byte, dropped from tileIds, lives only here.
     */
    static byte[] levelData;
    
    /**
     * Bytes of "/x.spr". Only its first two bytes are read here, as a big-endian count that sizes
     * spriteNames and spriteTexts.
     */
    public static byte[] spriteData;
    
    /**
     * Filled by loadStringTable from "/x.sps": names come from the even fields and spriteTexts
     * from the odd ones, both at index field / 2.
     */
    public static String[] spriteNames;
    
    public static String[] spriteTexts;
    
    /**
     * Set to 24 and not read anywhere in this class.
     */
    public static byte spriteStride = 24;
    
    /**
     * Also stored in sprites[0] by loadLevelData. Loops that handle enemies start at index 1 to
     * skip it.
     */
    static CharacterSprite player;
    
    /**
     * Slots 0 to spriteCount - 1 are live. removeSprite shifts later entries down, so live sprites
     * stay packed and in order.
     */
    static CharacterSprite[] sprites = new CharacterSprite[30];
    
    static int spriteCount;
    
    /**
     * The number of bytes per cell that isFreeCell checks. It matches the two bytes per cell that
     * loadLevelData reads.
     */
    static byte collisionLayers = 2;
    
    /**
     * Map-to-screen offset, zero or negative: screen x equals map x plus cameraX. isOnScreen takes
     * its absolute value as the left edge of the view in map coordinates.
     */
    static int cameraX;
    
    static int cameraY;
    
    /**
     * The script that built the current map (loadedFile at the time of '3'). saveGame stores it,
     * and a load replays it as a '6' line.
     */
    String levelName;
    
    /**
     * Parallel to triggerIds. Entry k names the script loaded when the player's probe point enters
     * cell triggerIds[k].
     */
    String[] scriptNames;
    
    int[] triggerIds;
    
    /**
     * mapCols and mapRows are read as signed bytes from the map header, so a dimension above 127
     * comes out negative.
     */
    static int mapCols;
    
    static int mapRows;
    
    /**
     * The tile size in pixels from the map header. drawWorld and startCol still step by 16 px (<<
     * 4 and >> 4) whatever these hold, while collision and scrolling use these values.
     */
    int tileW;
    
    int tileH;

    // 帧图片缓存
    static byte cacheCount;
    
    /**
     * Capacity of the frame cache. cacheKeys and cacheFrames are parallel arrays, and cacheCount
     * counts their used entries.
     */
    static byte cacheSize = 50;
    
    static String[] cacheKeys = new String[cacheSize];
    
    static Image[][] cacheFrames = new Image[cacheSize][1];
    
    byte moveDir;
    
    static int blockedIndex;
    
    /**
     * canOccupy records here the last cell it tested and sets blockedFlag when a non-free cell
     * stopped the move.
     */
    int collisionCell;
    
    boolean blockedFlag;
    
    /**
     * Read cursor into levelData, reset by loadLevelData and advanced by readLevelByte and the
     * cell loop.
     */
    int readPos;
    
    /**
     * Raised once per loop pass in run. beginLoading, the splash timeline and card effects also
     * reset it to 0, and those effects time themselves by it: stabs last 4 frames, darts 8 and a
     * heal 6.
     */
    int frameCount;
    
    /**
     * Reset whenever a hint is set. paint shows messageLines while it is at most 40, about 3.2 s
     * at the 80 ms frame.
     */
    int messageTimer;
    
    /**
     * The archive path last asked of loadLevel. runScript copies it into mapTitle, which saveGame
     * stores so a load can reopen the same archive.
     */
    String pendingLevel = null;
    
    /**
     * The cell of the player's probe point at the previous step. A trigger fires only when that
     * cell changes, so standing on a trigger cell does not reload its script each step.
     */
    int lastCell;
    
    /**
     * The archive path of the running level, not a display title. On load it is replayed as an 'M'
     * line.
     */
    String mapTitle;
    
    /**
     * The path of the open archive. " " matches no real path, so writing it forces the next
     * loadLevel to reopen even the same archive.
     */
    String loadedPath = new String(" ");
    
    /**
     * The id given to the next added sprite. It is reset per map, so enemy ids start at 1 and id 0
     * stays with the player.
     */
    int spriteSerial;
    
    int levelFlag;
    
    /**
     * lastHitTime and hitCombo count hits landed less than 700 ms apart. A longer gap resets the
     * count.
     */
    long lastHitTime;
    
    static int hitCombo = 0;
    
    /**
     * Ranges from 1 to 3 and is raised by the fall-through pickup branch. It only scales the
     * energy cap here.
     */
    static int speedLevel = 1;
    
    /**
     * shotX and shotY place the current card effect in map coordinates. paint adds the camera
     * offset to draw and hit-test it.
     */
    int shotX;
    
    int shotY;
    
    /**
     * The direction code the effect was launched with: 2 left, 4 right, 3 for the upward spin and
     * 1 for the downward strike. run moves the shot by it.
     */
    int shotDir;
    
    /**
     * Frames left in the current card effect. keyPressed ignores every key while it is positive,
     * so an effect cannot be interrupted.
     */
    static int shotTimer;

    /**
     * Frames of screen shake left. Each card shot sets it to 10, and drawWorld counts it down.
     */
    int shakeTimer;
    
    /**
     * The highlighted main menu item, 0 to 5. Up and down wrap around both ends.
     */
    private int menuIndex = 0;
    
    /**
     * While pauseMenu is non-null, closing the sound menu returns to the pause menu rather than
     * the title. onMenuAction tells menus apart by comparing references with these fields.
     */
    GridMenu pauseMenu;
    
    GridMenu textMenu;
    
    GridMenu soundMenu;
    
    GridMenu infoMenu;
    
    GridMenu cardMenu;
    
    GridMenu tradeMenu;
    
    /**
     * transitionLimit is in ms. run adds frameDelay to transitionTimer each frame in state 22, so
     * a 3000 ms text lasts about 38 frames at 80 ms.
     */
    int transitionLimit;
    
    int transitionTimer;
    
    static String[] wrappedLines;
    
    /**
     * Hint lines drawn in red, right-aligned and 16 px apart, near the top of the play screen.
     */
    String[] messageLines;
    
    boolean[] levelFlags = { false, false, false, false }; // 关卡标志
    boolean[] messageShown = { true, true };             // 提示是否尚未显示

    /**
     * Index of the next script line. A jump sets it to the label's own line, and processScript's
     * increment then makes the line after the label run next.
     */
    private static int scriptPos;
    
    private static Vector scriptLines;
    
    /**
     * Script variables as LabelEntry objects, looked up by name case-insensitively. saveGame
     * writes their values by position, so their order decides the save layout.
     */
    public static Vector variables;
    
    /**
     * 3 runs one line per frame, 4 holds the script during loads, text display and sprite setup,
     * and 5 means idle. movePlayer loads a trigger script only while the state is 5.
     */
    public static int scriptState;
    
    /**
     * The last script path passed to loadScript. loadLevelData copies it into levelName.
     */
    String loadedFile;
    
    /**
     * Frames of post-hit blinking left. drawSprites flips the player's visibility each frame while
     * it is positive and re-arms canHit when it runs out.
     */
    static int blinkTimer = 0;
    /**
     * Gates damage in checkHit. It is cleared by a hit and set again by drawSprites after the
     * blink, so the player can be hurt at most once per blink.
     */
    boolean canHit = true;
    
    public boolean running = true;
    
    public SoundPlayer musicPlayer = null;
    /**
     * startCol and startRow are the first visible tile column and row, recomputed by drawWorld
     * each frame from the camera.
     */
    int startCol;
    int startRow;
    int currentTile;
    int tilesPerRow;
    
    public boolean enabledFlag = true;
    
    /**
     * Tile numbers per [column][row] with the blocking sign removed. 0 draws nothing, and t > 0
     * draws sheet frame t - 1.
     */
    byte[][] tileIds;
    byte[][] tileAlt;
    
    static int pendingAction = 0;
    
    /**
     * Index 0 is drawn for darts thrown left and index 1 for darts thrown right.
     */
    Image[] dartImages;

    String[] mainMenuItems;

    public static boolean dartsActive = false;

    /**
     * Set by card 2. When the rise of state 1 ends, updatePlayer turns it into the downward strike
     * instead of a plain fall.
     */
    boolean jumpCharged = false;
    
    /**
     * stabUpActive and stabDiagActive mark the 4-frame up and diagonal stabs that paint advances
     * and hit-tests.
     */
    boolean stabUpActive = false;
    
    boolean stabDiagActive = false;
    
    /**
     * drawX and drawY are the darts' origin in screen coordinates, refreshed each frame from the
     * player's position.
     */
    int drawX;
    
    int drawY;
    
    /**
     * Maps a bag entry to the card id placed in a slot. It is the identity for a new game and is
     * saved as CARD record 1.
     */
    byte[] cardIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    
    /**
     * Cards left per bag entry. Bytes are signed, so every increment here stops at 127.
     */
    byte[] cardCounts = { 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    
    byte cardCursor = 0;
    
    /**
     * The bag entry where the next slot refill starts scanning. It advances one per card taken and
     * wraps from 9 to 0.
     */
    byte cardRotate = 0;
    
    /**
     * The three card slots, holding card ids, with -1 for an empty slot.
     */
    byte[] slotCards = { -1, -1, -1 };
    
    /**
     * The slot used or highlighted, 0 to 2. The star and pound keys move it in the bag, KEY_NUM1
     * points it at the first filled slot, and combos step it forward.
     */
    byte cardSlot = 0;
    
    /**
     * Frames a combo waits after firing a card before firing the next slot, indexed by card id.
     * For example, card 4 waits 20 frames and card 0 waits 5.
     */
    int[] comboDelays = { 5, 10, 10, 10, 20, 10, 10, 10, 6 };
    
    boolean comboActive = false;
    
    int comboTimer = 0;
    
    int comboStep = 0;
    
    /**
     * A one-byte array so it can be written directly as CARD record 4. 1 means phaseOne was still
     * true when saved.
     */
    byte[] cardSaveFlag = { 1 };
    
    /**
     * While true, kind-6 enemies take no damage and use a short contact-damage cycle. Picking up a
     * type-2 drop clears it for good.
     */
    boolean phaseOne = true;
    
    /**
     * Reads or creates the sound settings in record store "ST" (byte 0 music on, byte 1 volume),
     * opens "/ma.pak" for the first splash image and starts the loop in state 0. Record store
     * errors are swallowed, so the defaults stay in force.
     */
    public MainCanvas() {
        this.setFullScreenMode(true);
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            if (recordStore.getNumRecords() > 0) {
                MainCanvas.settings = recordStore.getRecord(1);
                this.musicVolume = MainCanvas.settings[1];
            }
            else {
                // On first run a default record is added, so that saveSettings later has a record
                // 1 to overwrite.
                MainCanvas.settings[0] = 1;
                MainCanvas.settings[1] = this.musicVolume;
                recordStore.addRecord(MainCanvas.settings, 0, MainCanvas.settings.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        // Every GridMenu reports its choices to onMenuAction on this canvas.
        GridMenu.listener = this;
        MainCanvas.resourcePack = new ResourceArchive("/ma.pak", true);
        this.splashImage = MainCanvas.resourcePack.getImage("/mo.png");
        MainCanvas.gameState = 0;
        MainCanvas.frameDelay = 80;
        if (this.gameThread == null) {
            (this.gameThread = new Thread(this)).start();
        }
    }
    
    // 根据on参数切换音乐开关，并保存设置。
    public void setMusicOn(final boolean on) {
        if (on) {
            MainCanvas.settings[0] = 1;
            if (this.musicPlayer == null) {
                this.musicPlayer = new SoundPlayer("/main.mid", "audio/midi");
            }
            this.musicPlayer.stop();
            this.musicPlayer.play(true);
            this.musicPlayer.setVolume(this.musicVolume);
        }
        else {
            MainCanvas.settings[0] = 0;
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
            }
        }
        // Stores the new on/off flag together with the current volume.
        this.saveSettings();
    }
    
    // 保存声音设置到记录。
    private void saveSettings() {
        try {
            MainCanvas.settings[1] = this.musicVolume;
            final RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            recordStore.setRecord(1, MainCanvas.settings, 0, MainCanvas.settings.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    // 加载并显示主菜单。
    public void showMainMenu() {
        if (this.titleImage == null) {
            try {
                this.titleImage = Image.createImage("/m.png");
            }
            catch (Exception ex) {}
        }
        // The menu always reopens "/oe.pak" as resourcePack. The dart images and border tiles
        // taken from it are loaded only once, on the first call.
        MainCanvas.resourcePack = new ResourceArchive("/oe.pak", true);
        if (this.dartImages == null) {
            (this.dartImages = new Image[2])[0] = MainCanvas.resourcePack.getImage("/dart1.png");
            this.dartImages[1] = MainCanvas.resourcePack.getImage("/dart2.png");
        }
        (this.mainMenuItems = new String[6])[0] = "新的游戏";
        this.mainMenuItems[1] = "读取进度";
        this.mainMenuItems[2] = "游戏设置";
        this.mainMenuItems[3] = "游戏帮助";
        this.mainMenuItems[4] = "游戏关于";
        this.mainMenuItems[5] = "退出游戏";
        if (this.borderTiles == null) {
            // Border tiles are 8 x 8 frames. drawFrame uses indices 0-8 as a 3 x 3 set:
            // corners 0, 2, 6, 8 and edges 1, 3, 5, 7. The sheet must yield at least nine frames.
            this.borderTiles = this.splitFrames(MainCanvas.resourcePack.getImage("/r.png"), 8, 8);
        }
        // Each return to the title resets health, speed level and energy, so the next new game
        // starts from the defaults.
        this.resetGameSpeed();
        MainCanvas.gameState = 1;
        if (this.musicPlayer == null) {
            this.musicPlayer = new SoundPlayer("/main.mid", "audio/midi");
        }
        // Music restarts only if the saved flag says it is on.
        if (MainCanvas.settings[0] == 1 && this.musicPlayer != null) {
            this.musicPlayer.stop();
            this.musicPlayer.play(true);
            this.musicPlayer.setVolume(this.musicVolume);
        }
    }

    // 重置游戏参数：血量、速度等级、能量。
    public void resetGameSpeed() {
        savedHealth = 100;
        speedLevel = 1;
        energy = 16;
    }
    
    /**
     * Each pass runs a script line, bumps the counters, advances the current state, repaints, then
     * yields until frameDelay ms have passed since the pass began. A pass that takes longer than
     * frameDelay goes straight into the next.
     */
    public void run() {
        while (this.running && gameState != -1) {
            final long currentTimeMillis = System.currentTimeMillis();
            // The script runs in every state, including loading state 8, which is how a level's
            // setup lines execute behind the loading bar.
            this.processScript();
            ++this.frameCount;
            ++this.messageTimer;
            switch (gameState) {
                // Splash timeline: frame 1 opens the common pack, frames 12 and 25 swap the image,
                // and after frame 30 (about 2.4 s at 80 ms) the main menu appears.
                case 0: { // 开场画面
                    if (this.frameCount == 1) {
                        MainCanvas.commonPack = new ResourceArchive("/co.pak", true);
                        this.musicPlayer = new SoundPlayer("/main.mid", "audio/midi");
                    }
                    if (this.frameCount == 12) {
                        this.splashImage = MainCanvas.resourcePack.getImage("/sp.png");
                    }

                    if (this.frameCount == 25) {
                        this.splashImage = MainCanvas.resourcePack.getImage("/m8.png");
                    }
                    if (this.frameCount > 30) {
                        this.splashImage = null;
                        this.showMainMenu();
                        break;
                    }
                    break;
                }
                case 5: {
                    this.infoMenu.tick();
                    this.repaint();
                    break;
                }
                // State 15 is active play. A combo step, the card effect's motion, the player and
                // the on-screen enemies are updated in that order.
                case 15: {
                    // The combo timer stands still while the player falls (state 2). When it
                    // reaches the delay of the card just used, the next slot fires via code 100.
                    // Example: slots {4, 0, 1}: 20 frames after slot 0, slot 1 fires, and 5 frames
                    // later slot 2 fires and all slots empty.
                    if (this.comboActive) {
                        if (MainCanvas.player.state != 2) {
                            ++this.comboTimer;
                        }
                        if (this.comboTimer == this.comboDelays[this.slotCards[this.cardSlot]]) {
                            ++this.cardSlot;
                            this.keyPressed(100);
                            this.comboTimer = 0;
                            ++this.comboStep;
                            if (this.comboStep == 2) {
                                this.comboActive = false;
                                for (int i = 0; i < 3; ++i) {
                                    this.slotCards[i] = -1;
                                }
                                this.cardSlot = 0;
                                this.comboTimer = 0;
                                this.comboStep = 0;
                            }
                        }
                    }
                    // Speed per frame is 16 px plus (attackMode & 4) << 2: mode 3 moves 16 px and
                    // modes 4 and 5 move 32. The upward case uses bits 0x3 instead, so the spin
                    // (mode 6) moves 24 px while dragging the player up 12.
                    if (MainCanvas.shotTimer > 0) {
                        switch (this.shotDir) {
                            case 1: {
                                this.shotY += 16 + ((MainCanvas.attackMode & 0x4) << 2);
                                break;
                            }
                            case 2: {
                                this.shotX -= 16 + ((MainCanvas.attackMode & 0x4) << 2);
                                break;
                            }
                            case 3: {
                                this.shotY -= 16 + ((MainCanvas.attackMode & 0x3) << 2);
                                this.applyCardMove(3, 12);
                                break;
                            }
                            case 4: {
                                this.shotX += 16 + ((MainCanvas.attackMode & 0x4) << 2);
                                break;
                            }
                        }
                        --MainCanvas.shotTimer;
                        // The spin ends by dropping the player into state 2 at fallSteps 10, so
                        // the fall starts fast rather than from rest.
                        if (MainCanvas.attackMode == 6 && MainCanvas.shotTimer == 0) {
                            MainCanvas.player.setState((byte)2);
                            MainCanvas.player.fallSteps = 10;
                        }
                    }
                    this.updatePlayer(MainCanvas.player);
                    // Enemies update only while on screen, so off-screen ones neither move nor
                    // fall.
                    for (int j = 1; j < MainCanvas.spriteCount; ++j) {
                        if (this.isOnScreen(MainCanvas.sprites[j])) {
                            this.updateEnemy(MainCanvas.sprites[j]);
                        }
                    }
                    break;
                }
                // State 22 shows a timed text. The script stays held in state 4 until
                // endTextTransition.
                case 22: {
                    this.transitionTimer += MainCanvas.frameDelay;
                    this.textMenu.tick();
                    if (this.transitionTimer >= this.transitionLimit) {
                        this.endTextTransition();
                        break;
                    }
                    break;
                }
            }
            // The repaint also happens in states that have no logic case here.
            this.repaintCanvas();
            while (System.currentTimeMillis() - currentTimeMillis < MainCanvas.frameDelay) {
                Thread.yield();
            }
        }
    }
    
    // 安全绘制非空图片。
    public static void drawImageSafe(final Graphics graphics, final Image image, final int x, final int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    // 根据方向码绘制翻转图片。
    public void drawImageFlipped(final Graphics graphics, final Image image, final int x, final int y, final int flip) {
        int transform = 0;
        switch (flip) {
            case 8192: {
                transform = Sprite.TRANS_MIRROR;
                break;
            }
        }
        final Image flipped = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
        graphics.drawImage(flipped, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    // 绘制带描边文字。
    public void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y, final int color, final int color2) {
        graphics.setColor(color);
        graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(color2);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    // 把图片拆分成 n x n2 的帧，透明色替换为全透明。
    public Image[] splitFrames(final Image image, final int n, final int n2) {
        if (image == null) {
            return null;
        }
        int n3 = 0;
        final int width = image.getWidth();
        final int n4 = width / n * (image.getHeight() / n2);
        final Image[] array = new Image[n4];
        final int n5 = n * n2;
        final int[] array2 = new int[n5];
        final Image image3 = Image.createImage(n, n2);
        final Graphics graphics = image3.getGraphics();
        // Each frame starts as opaque white, so pixels where the source is see-through come out
        // white. Only pixels equal to ScaledCanvas.transparentColor end up clear.
        graphics.setColor(16777215);
        // The pixel count is rounded down to a multiple of 10 for the unrolled loop, and the tail
        // loop takes the rest. Example: 17 * 25 = 425 pixels gives 420 unrolled and 5 in the tail.
        final int n7 = n5 / 10 * 10;
        int i = 0;
        while (i < n4) {
            // 偏移为负数，把源图向左上平移以取出当前帧
            final int n11 = n3 % width;
            final int n12 = n3 / width * n2;
            graphics.fillRect(0, 0, n, n2);
            graphics.drawImage(image, n11, n12, Graphics.LEFT | Graphics.TOP);
            // Copies the frame's n x n2 pixels into the array as ARGB, one row of n values after
            // another.
            image3.getRGB(array2, 0, n, 0, 0, n, n2);
            // 每轮处理 10 个像素
            for (int j = n7 - 1; j >= 0; --j) {
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
                --j;
                if (array2[j] == ScaledCanvas.transparentColor) {
                    array2[j] = 0;
                }
            }
            for (int k = n5 - 1; k >= n7; --k) {
                if (array2[k] == ScaledCanvas.transparentColor) {
                    array2[k] = 0;
                }
            }
            // The alpha flag keeps the zeroed pixels fully transparent in the new image.
            array[i] = Image.createRGBImage(array2, n, n2, true);
            ++i;
            n3 -= n;
        }
        return array;
    }
    
    // 将长文本按宽度换行。
    public static String[] wrapText(final String text, final int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        int lineCount = 0;
        final Vector vector = new Vector();
        // The appended '\n' makes sure the last line is emitted.
        final String string = text + '\n';
        for (int i = 0; i < string.length(); ++i) {
            lineWidth += ScaledCanvas.font.charWidth(string.charAt(i));
            // Widths are summed per character. When the total reaches maxWidth, the line is cut before
            // the current character, which begins the next line. A '\n' ends a line and is copied
            // into neither.
            if (lineWidth >= maxWidth || string.charAt(i) == '\n') {
                vector.addElement(new String(string.substring(lineStart, i)));
                lineStart = i;
                if (string.charAt(i) == '\n') {
                    ++lineStart;
                }
                ++lineCount;
                lineWidth = 0;
            }
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = (String)vector.elementAt(j);
        }
        return array;
    }
    
    // 进入游戏：loadSaved 为 true 时读取存档，否则开始新游戏。
    public void startGame(final boolean loadSaved) {
        this.beginLoading("");
        MainCanvas.spriteData = MainCanvas.resourcePack.getData("/x.spr");
        // The entry count is big-endian in the first two bytes and sizes both string tables.
        int n = (MainCanvas.spriteData[0] << 8) | (MainCanvas.spriteData[1] & 0xFF);
        MainCanvas.spriteNames = new String[n];
        MainCanvas.spriteTexts = new String[n];
        this.loadStringTable("/x.sps", n, MainCanvas.spriteNames, MainCanvas.spriteTexts);
        System.gc();
        MainCanvas.player = new CharacterSprite(0, 0);
        MainCanvas.player.mode = 1;
        this.barImage = MainCanvas.resourcePack.getImage("/bar.png");
        this.attackRightImage = MainCanvas.resourcePack.getImage("/swk_1r.png");
        this.attackLeftImage = MainCanvas.resourcePack.getImage("/swk_1l.png");
        this.kickRightImage = MainCanvas.resourcePack.getImage("/swk_2r.png");
        this.kickLeftImage = MainCanvas.resourcePack.getImage("/swk_2l.png");
        this.downImage = MainCanvas.resourcePack.getImage("/down.png");
        this.spinImage = MainCanvas.resourcePack.getImage("/swk_4.png");
        this.digitImage = MainCanvas.resourcePack.getImage("/num.png");
        this.cardsImage = MainCanvas.resourcePack.getImage("/cards.png");
        this.cardFrames = this.splitFrames(this.cardsImage, 17, 25);
        this.iconImage = MainCanvas.resourcePack.getImage("/icon.png");
        this.smokeRightImage = MainCanvas.resourcePack.getImage("/smokingr.png");
        this.smokeLeftImage = MainCanvas.resourcePack.getImage("/smokingl.png");
        this.running = true;
        this.canHit = true;
        MainCanvas.cameraY = 0;
        MainCanvas.cameraX = 0;
        MainCanvas.gameState = 8;
        this.repaintCanvas();
        // New empty variables and script queue, so nothing from a previous game carries over. It
        // must run before lines are queued below.
        this.initLists();
        if (loadSaved) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("Ssss", true);
                // With no save record it starts level 1 as a new game does, and returns before the
                // card records are read.
                if (recordStore.getNumRecords() <= 0) {
                    this.loadLevel("/1.pak");
                    this.runScript("/1.s");
                    MainCanvas.scriptState = 3;
                    recordStore.closeRecordStore();
                    return;
                }
                // Holding the script idle (5) while the record is parsed. The queue is emptied and
                // loadedPath set to " ", so the replayed 'M' line reopens the archive even if it
                // is already open.
                MainCanvas.scriptState = 5;
                MainCanvas.scriptLines.removeAllElements();
                this.loadedPath = " ";
                this.beginLoading("");
                this.repaintCanvas();
                final byte[] record = recordStore.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // Variable values are set aside, since variables was just emptied, and resumeGame applies
                // them by position once the replayed level script has defined its variables. They
                // land on the right variables only if those variables hold the same order as when
                // the game was saved.
                final short variableCount = dataInputStream.readShort();
                this.savedVariables = new int[variableCount];
                for (int i = 0; i < variableCount; ++i) {
                    this.savedVariables[i] = dataInputStream.readInt();
                }
                // These reads must match saveGame's writes field for field. One field out of order
                // shifts every later value.
                MainCanvas.cameraX = dataInputStream.readShort();
                MainCanvas.cameraY = dataInputStream.readShort();
                MainCanvas.savedHealth = dataInputStream.readShort();
                MainCanvas.speedLevel = dataInputStream.readShort();
                MainCanvas.energy = dataInputStream.readShort();
                MainCanvas.player.health = dataInputStream.readShort();
                MainCanvas.player.posX = dataInputStream.readShort();
                MainCanvas.player.posY = dataInputStream.readShort();
                MainCanvas.player.moveX = dataInputStream.readShort();
                MainCanvas.player.moveY = dataInputStream.readShort();
                MainCanvas.player.extraLives = dataInputStream.readShort();
                MainCanvas.player.state = dataInputStream.readShort();
                MainCanvas.player.screenX = dataInputStream.readShort();
                MainCanvas.player.screenY = dataInputStream.readShort();
                MainCanvas.player.facing = dataInputStream.readShort();
                MainCanvas.player.frameIndex = dataInputStream.readShort();
                MainCanvas.player.tickCounter = dataInputStream.readShort();
                MainCanvas.player.hitCount = dataInputStream.readShort();
                MainCanvas.player.burstIndex = dataInputStream.readShort();
                MainCanvas.player.aimMode = dataInputStream.readByte();
                // Each string is a one-byte length followed by that many bytes, as saveGame writes
                // it.
                final byte[] titleBytes = new byte[dataInputStream.readByte()];
                dataInputStream.read(titleBytes, 0, titleBytes.length);
                this.mapTitle = new String(titleBytes);
                final byte[] levelBytes = new byte[dataInputStream.readByte()];
                dataInputStream.read(levelBytes, 0, levelBytes.length);
                final String levelScript = new String(levelBytes);
                this.savedCameraX = MainCanvas.cameraX;
                this.savedCameraY = MainCanvas.cameraY;
                this.savedPosX = MainCanvas.player.posX;
                this.savedPosY = MainCanvas.player.posY;
                this.savedMoveX = MainCanvas.player.moveX;
                this.savedMoveY = MainCanvas.player.moveY;
                this.savedAimMode = MainCanvas.player.aimMode;
                // The two queued lines replay the level: 'M' reopens the archive and '6' runs the
                // saved level script. That script's 'I' line calls resumeGame, which applies the
                // values set aside here.
                this.restorePending = true;
                MainCanvas.scriptPos = 0;
                addScriptLine("M" + this.mapTitle);
                addScriptLine("6" + levelScript);
                dataInputStream.close();
                byteArrayInputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex3) {}
            }
            System.gc();
            MainCanvas.scriptState = 3;
            try {
                // CARD records 1 to 4 hold cardIds, cardCounts, slotCards and cardSaveFlag, in the
                // order saveGame adds them.
                RecordStore openRecordStore = RecordStore.openRecordStore("CARD", true);
                if (openRecordStore.getNumRecords() > 0) {
                    this.cardIds = openRecordStore.getRecord(1);
                    this.cardCounts = openRecordStore.getRecord(2);
                    this.slotCards = openRecordStore.getRecord(3);
                    this.cardSaveFlag = openRecordStore.getRecord(4);
                }
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            if (this.cardSaveFlag[0] == 1) {
                this.phaseOne = true;
                return;
            }
            this.phaseOne = false;
            return;
        }
        // A new game starts at level 1, with three of each card, empty slots and phaseOne on.
        this.loadLevel("/1.pak");
        this.runScript("/1.s");
        MainCanvas.scriptState = 3;
        this.phaseOne = true;
        this.cardSaveFlag[0] = 1;
        for (int j = 0; j < 9; ++j) {
            this.cardIds[j] = (byte)j;
            this.cardCounts[j] = 3;
        }
        for (int k = 0; k < 3; ++k) {
            this.slotCards[k] = -1;
        }
        this.cardCursor = 0;
        this.cardSlot = 0;
    }
    
    // 保存游戏进度与卡片数据。
    public void saveGame() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The save record has a fixed layout: variable count, one int per variable, nineteen shorts,
            // one aim byte, then two length-prefixed strings. startGame reads the same fields in
            // the same order, so any change here must be mirrored there.
            dataOutputStream.writeShort(MainCanvas.variables.size());
            LabelEntry labelEntry = null;
            for (int i = 0; i < MainCanvas.variables.size(); ++i) {
                labelEntry = (LabelEntry)MainCanvas.variables.elementAt(i);
                dataOutputStream.writeInt(labelEntry.value);
            }
            dataOutputStream.writeShort(MainCanvas.cameraX);
            dataOutputStream.writeShort(MainCanvas.cameraY);
            dataOutputStream.writeShort(MainCanvas.savedHealth);
            dataOutputStream.writeShort(MainCanvas.speedLevel);
            dataOutputStream.writeShort(MainCanvas.energy);
            dataOutputStream.writeShort(MainCanvas.player.health);
            dataOutputStream.writeShort(MainCanvas.player.posX);
            dataOutputStream.writeShort(MainCanvas.player.posY);
            dataOutputStream.writeShort(MainCanvas.player.moveX);
            dataOutputStream.writeShort(MainCanvas.player.moveY);
            dataOutputStream.writeShort(MainCanvas.player.extraLives);
            dataOutputStream.writeShort(MainCanvas.player.state);
            dataOutputStream.writeShort(MainCanvas.player.screenX);
            dataOutputStream.writeShort(MainCanvas.player.screenY);
            dataOutputStream.writeShort(MainCanvas.player.facing);
            dataOutputStream.writeShort(MainCanvas.player.frameIndex);
            dataOutputStream.writeShort(MainCanvas.player.tickCounter);
            dataOutputStream.writeShort(MainCanvas.player.hitCount);
            dataOutputStream.writeShort(MainCanvas.player.burstIndex);
            dataOutputStream.writeByte(MainCanvas.player.aimMode);
            dataOutputStream.writeByte(this.mapTitle.length());
            dataOutputStream.write(this.mapTitle.getBytes());
            dataOutputStream.writeByte(this.levelName.length());
            dataOutputStream.write(this.levelName.getBytes());
            // The single progress record is overwritten if present, otherwise added as record 1.
            final RecordStore recordStore = RecordStore.openRecordStore("Ssss", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            else {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            dataOutputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // cardSaveFlag mirrors phaseOne so a load can restore it.
        if (this.phaseOne) {
            this.cardSaveFlag[0] = 1;
        }
        else {
            this.cardSaveFlag[0] = 0;
        }
        try {
            final RecordStore recordStore2 = RecordStore.openRecordStore("CARD", true);
            // When records exist, all four are assumed present and overwritten in place, in the
            // same order they were first added.
            if (recordStore2.getNumRecords() > 0) {
                recordStore2.setRecord(1, this.cardIds, 0, this.cardIds.length);
                recordStore2.setRecord(2, this.cardCounts, 0, this.cardCounts.length);
                recordStore2.setRecord(3, this.slotCards, 0, this.slotCards.length);
                recordStore2.setRecord(4, this.cardSaveFlag, 0, this.cardSaveFlag.length);
            }
            else {
                recordStore2.addRecord(this.cardIds, 0, this.cardIds.length);
                recordStore2.addRecord(this.cardCounts, 0, this.cardCounts.length);
                recordStore2.addRecord(this.slotCards, 0, this.slotCards.length);
                recordStore2.addRecord(this.cardSaveFlag, 0, this.cardSaveFlag.length);
            }
            recordStore2.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    // 加载以 '|' 分隔、交替存放到两个数组的字符串表。
    private void loadStringTable(final String name, final int count, final String[] evenFields, final String[] oddFields) {
        final String string = MainCanvas.resourcePack.getString(name);
        int field = 0;
        int start = 0;
        // Fields are separated by '|' and alternate. Even fields go to evenFields and odd ones to
        // oddFields, at index field / 2. Example: "a|b|c|d|" gives evenFields = {a, c} and
        // oddFields = {b, d}. A last field without a closing '|' is dropped, and the text must not
        // hold more than 2 * count fields.
        for (int i = 0; i < string.length(); ++i) {
            if (string.charAt(i) == '|') {
                if (field % 2 == 0) {
                    evenFields[field / 2] = new String(string.substring(start, i));
                }
                else {
                    oddFields[field / 2] = new String(string.substring(start, i));
                }
                start = i + 1;
                ++field;
            }
        }
    }
    
    // 清理精灵和图片缓存。
    public static void clearImageCache() {
        for (int i = 1; i < MainCanvas.spriteCount; ++i) {
            MainCanvas.sprites[i] = null;
        }
        MainCanvas.cacheKeys = null;
        MainCanvas.cacheFrames = null;
        System.gc();
        MainCanvas.cacheKeys = new String[MainCanvas.cacheSize];
        MainCanvas.cacheFrames = new Image[MainCanvas.cacheSize][1];
        MainCanvas.cacheCount = 0;
    }
    
    // 加载帧并缓存。
    public Image[] loadCachedFrames(final ResourceArchive resourceArchive, final String name, final int frameWidth, final int frameHeight) {
        int index = -1;
        for (int i = 0; i < MainCanvas.cacheCount; ++i) {
            if (name.compareTo(MainCanvas.cacheKeys[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            MainCanvas.cacheKeys[MainCanvas.cacheCount] = name;
            MainCanvas.cacheFrames[MainCanvas.cacheCount] = this.splitFrames(resourceArchive.getImage(name), frameWidth, frameHeight);
            ++MainCanvas.cacheCount;
            return MainCanvas.cacheFrames[MainCanvas.cacheCount - 1];
        }
        return MainCanvas.cacheFrames[index];
    }
    
    // 切换到另一个资源包（已加载则跳过）。
    public void loadLevel(final String pendingLevel) {
        MainCanvas.gameState = 8;
        this.pendingLevel = pendingLevel;
        if (this.loadedPath.compareTo(pendingLevel) == 0) {
            return;
        }
        this.releaseMapImage();
        clearImageCache();
        MainCanvas.resourcePack = null;
        System.gc();
        this.loadedPath = pendingLevel;
        MainCanvas.resourcePack = new ResourceArchive(pendingLevel, true);
    }
    
    // 读取地图数据的下一个字节。
    public byte readLevelByte() {
        final byte b = MainCanvas.levelData[this.readPos];
        ++this.readPos;
        return b;
    }
    
    // 加载地图数据 mapName 与图块图片 tileName。
    public boolean loadLevelData(final String mapName, final String tileName) {
        if (this.backgroundImage != null) {
            this.backgroundImage = null;
        }
        System.gc();
        // The script is held while the map is parsed and released at the end, so the next script
        // line runs on a complete map.
        MainCanvas.scriptState = 4;
        MainCanvas.cameraY = 0;
        MainCanvas.cameraX = 0;
        // Only the player remains, and new sprite ids restart from 1.
        MainCanvas.spriteCount = 1;
        this.levelName = this.loadedFile;
        this.scriptNames = null;
        clearImageCache();
        System.gc();
        this.spriteSerial = 0;
        MainCanvas.sprites[0] = MainCanvas.player;
        MainCanvas.player.reset();
        this.readPos = 0;
        MainCanvas.levelData = MainCanvas.resourcePack.getData(mapName);
        MainCanvas.mapCols = this.readLevelByte();
        MainCanvas.mapRows = this.readLevelByte();
        this.tileW = this.readLevelByte();
        this.tileH = this.readLevelByte();
        this.tileIds = new byte[MainCanvas.mapCols][MainCanvas.mapRows];
        this.tileAlt = new byte[MainCanvas.mapCols][MainCanvas.mapRows];
        for (int i = 0; i < MainCanvas.mapRows; ++i) {
            for (int j = 0; j < MainCanvas.mapCols; ++j) {
                // Absolute values drop the sign that marks a blocked cell. isFreeCell reads that
                // sign straight from levelData.
                this.tileIds[j][i] = (byte)Math.abs(MainCanvas.levelData[this.readPos]);
                ++this.readPos;
                this.tileAlt[j][i] = (byte)Math.abs(MainCanvas.levelData[this.readPos]);
                ++this.readPos;
            }
        }
        final byte triggerCount = this.readLevelByte();
        this.scriptNames = new String[triggerCount];
        this.triggerIds = new int[triggerCount];
        for (int k = 0; k < triggerCount; ++k) {
            // The trigger cell index is big-endian (row * mapCols + col), matching cellIndex.
            final int cell = this.readLevelByte() << 8 | (this.readLevelByte() & 0xFF);
            final byte nameLength = this.readLevelByte();
            this.triggerIds[k] = cell;
            final String scriptName = new String(MainCanvas.levelData, this.readPos, nameLength);
            this.readPos += nameLength;
            this.scriptNames[k] = scriptName;
        }
        this.levelFlag = this.readLevelByte();
        this.loadMapImage(tileName);
        this.tilesPerRow = this.tileImage.getWidth() / this.tileW;
        // Maps 1-3 use one background and every other map the second. Only map 1 sets
        // levelFlags[0]. finalLevel holds on map 6 only and changes what kind-4 enemies drop.
        this.finalLevel = mapName.compareTo("/6.m") == 0;
        if (mapName.compareTo("/1.m") == 0 || mapName.compareTo("/2.m") == 0 || mapName.compareTo("/3.m") == 0) {
            if (mapName.compareTo("/1.m") == 0) {
                this.levelFlags[0] = true;
                this.levelFlags[1] = false;
                this.levelFlags[2] = false;
                this.levelFlags[3] = false;
            }
            else {
                this.levelFlags[0] = false;
                this.levelFlags[1] = false;
                this.levelFlags[2] = false;
                this.levelFlags[3] = false;
            }
            try {
                this.backgroundImage = Image.createImage("/bg1.png");
            }
            catch (Exception ex) {}
        }
        else {
            this.levelFlags[0] = false;
            this.levelFlags[1] = false;
            this.levelFlags[2] = false;
            this.levelFlags[3] = false;
            try {
                this.backgroundImage = Image.createImage("/bg2.png");
            }
            catch (Exception ex2) {}
        }
    
        MainCanvas.scriptState = 3;
        return true;
    }

    // 释放图块图片。
    public void releaseMapImage() {
        this.tileImage = null;
        System.gc();
    }

    // 加载图块图片。
    public void loadMapImage(final String name) {
        // Loading a tile sheet also clears any hint text still on screen.
        this.releaseMapImage();
        if (this.messageLines != null) {
            this.messageLines = null;
        }
        System.gc();
        this.tileImage = MainCanvas.resourcePack.getImage(name);
        System.gc();
    }
    
    // 查找地图格子对应的触发脚本序号。
    public int findTrigger(final int cell) {
        // This returns the first trigger for the cell that has a script name, or -1.
        for (int i = 0; i < this.triggerIds.length; ++i) {
            if (cell == this.triggerIds[i] && this.scriptNames[i] != null) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Codes 20, 22 and KEY_NUM5 confirm menus. Callers pass absolute key codes.
     */
    public static boolean isActionKey(final int keyCode) {
        return keyCode == 22 || keyCode == Canvas.KEY_NUM5 || keyCode == 20;
    }
    
    /**
     * Held-key flags are cleared so the player does not keep walking once the canvas is hidden,
     * and play is paused.
     */
    protected void hideNotify() {
        ScaledCanvas.rightHeld = false;
        ScaledCanvas.leftHeld = false;
        ScaledCanvas.downStrikeActive = false;
        ScaledCanvas.jumpHeld = false;
        if (MainCanvas.gameState == 15) {
            this.showPauseMenu();
        }
    }
    
    public void keyPressed(final int keyCode) {
        // Input is ignored while ScaledCanvas.inputLocked is set (from beginLoading until
        // resumeGame) and while a card shot is in flight. The absolute value lets negative device
        // codes match the same cases.
        if (ScaledCanvas.inputLocked || MainCanvas.shotTimer > 0) {
            return;
        }
        // The absolute code selects the case in every state below.
        final int abs = Math.abs(keyCode);
        switch (MainCanvas.gameState) {
            // On the title screen, codes 1 and 6 move the highlight, wrapping between 0 and 5.
            case 1: {
                switch (abs) {
                    case 1: {
                        if (this.menuIndex <= 0) {
                            this.menuIndex = 5;
                            break;
                        }
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                        }
                        break;
                    }
                    case 6: {
                        if (this.menuIndex >= 5) {
                            this.menuIndex = 0;
                            break;
                        }
                        if (this.menuIndex >= 0) {
                            ++this.menuIndex;
                            break;
                        }
                        this.menuIndex = 0;
                        break;
                    }
                    case 20:
                    case 22:
                    case Canvas.KEY_NUM5: {
                        switch (this.menuIndex) {
                            // Title assets are freed before the game's images load. State 21 has
                            // no case in run, paint or this method; play starts when the script's
                            // 'I' line calls resumeGame, which sets 15.
                            case 0: {
                                this.titleImage = null;
                                this.mainMenuItems = null;
                                System.gc();
                                this.startGame(false);
                                MainCanvas.gameState = 21;
                                break;
                            }
                            case 1: {
                                this.titleImage = null;
                                this.mainMenuItems = null;
                                System.gc();
                                this.startGame(true);
                                MainCanvas.gameState = 21;
                                break;
                            }
                            case 2: {
                                // The items are copied so the volume can be appended to the label
                                // without changing the shared array.
                                final int length = MainCanvas.soundMenuItems.length;
                                final String[] items = new String[length];
                                for (int i = 0; i < length; ++i) {
                                    items[i] = MainCanvas.soundMenuItems[i];
                                }
                                items[2] = MainCanvas.soundMenuItems[2] + this.musicVolume;
                                this.soundMenu = new GridMenu(null, items, 60, 80, length, 1, 60);
                                this.soundMenu.refresh();
                                this.soundMenu.setActive(true);
                                MainCanvas.gameState = 25;
                                break;
                            }
                            case 3: {
                                // Help and about text is wrapped to 108 px and shown as a
                                // non-selectable, animated, unframed list.
                                final String[] helpLines = wrapText(MainCanvas.helpTexts[0], 108);
                                (this.infoMenu = new GridMenu(null, helpLines, -2, 5, 8, 1, 128)).enabled = false;
                                this.infoMenu.textColor = 16777215;
                                this.infoMenu.showFrame = false;
                                this.infoMenu.animated = true;
                                MainCanvas.gameState = 5;
                                break;
                            }
                            case 4: {
                                final String[] aboutLines = wrapText(MainCanvas.helpTexts[1], 108);
                                (this.infoMenu = new GridMenu(null, aboutLines, -2, 5, 8, 1, 128)).enabled = false;
                                this.infoMenu.textColor = 16777215;
                                this.infoMenu.showFrame = false;
                                this.infoMenu.animated = true;
                                MainCanvas.gameState = 5;
                                break;
                            }
                            case 5: {
                                // -1 ends the run loop and turns repaintCanvas and keyReleased
                                // into no-ops before the application exits.
                                MainCanvas.gameState = -1;
                                if (this.musicPlayer != null) {
                                    this.musicPlayer.stop();
                                }
                                MainMidlet.exitApp();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Any confirm key or code 21 closes the info screen.
            case 5: {
                this.infoMenu.handleKey(abs);
                if (isActionKey(abs)) {
                    this.infoMenu = null;
                    MainCanvas.gameState = 1;
                }
                if (abs == 21) {
                    this.infoMenu = null;
                    MainCanvas.gameState = 1;
                }
                break;
            }
            case 15: {
                // Keys are ignored while the player has no health.
                if (MainCanvas.player.health <= 0) {
                    break;
                }
                switch (abs) {
                    // During play the ScaledCanvas flags record held keys: jumpHeld for jump,
                    // leftHeld for left, rightHeld for right. keyReleased clears them all.
                    case 1:
                    case Canvas.KEY_NUM2: {
                        // A jump starts only from standing (state 0).
                        if (MainCanvas.player.state == 0) {
                            ScaledCanvas.jumpHeld = true;
                            MainCanvas.player.setState((byte)1);
                        }
                        break;
                    }
                    case 2:
                    case Canvas.KEY_NUM4: {
                        ScaledCanvas.leftHeld = true;
                        MainCanvas.player.facing = 2;
                        break;
                    }
                    case 5:
                    case Canvas.KEY_NUM6: {
                        ScaledCanvas.rightHeld = true;
                        MainCanvas.player.facing = 4;
                        break;
                    }
                    case 20:
                    case Canvas.KEY_NUM5: {
                        // A normal attack also starts only from standing.
                        if (MainCanvas.player.state == 0) {
                            MainCanvas.pendingAction = 0;
                            MainCanvas.player.setAttackType((byte)0);
                        }
                        break;
                    }
                    case 21: {
                        // The card bag shows each card name followed by its count and is drawn
                        // over the frozen world in state 19.
                        final String[] menuItems = new String[9];
                        for (int i = 0; i < 9; ++i) {
                            menuItems[i] = MainCanvas.cardNames[i] + this.cardCounts[i];
                        }
                        if (this.cardsImage == null) {
                            this.cardsImage = MainCanvas.resourcePack.getImage("/cards.png");
                        }
                        this.cardMenu = new GridMenu(this.cardFrames, 38, 16, 3, 3);
                        this.cardMenu.resetSelection();
                        this.cardMenu.cellWidth = 20;
                        this.cardMenu.cellHeight = 28;
                        this.cardMenu.showFrame = true;
                        this.cardMenu.labels = menuItems;
                        this.cardMenu.refresh();
                        MainCanvas.gameState = 19;
                        break;
                    }
                    case 22: {
                        this.showPauseMenu();
                        break;
                    }
                    // Uses one card: the first filled slot is chosen. If all slots are empty,
                    // cardSlot keeps its old value and its -1 matches no card. Each effect needs
                    // the player standing, and it empties the slot it used.
                    case Canvas.KEY_NUM1: {
                        if (this.comboActive) {
                            return;
                        }
                        for (int j = 0; j < 3; ++j) {
                            if (this.slotCards[j] >= 0) {
                                this.cardSlot = (byte)j;
                                break;
                            }
                        }
                        switch (this.slotCards[this.cardSlot]) {
                            // Card 0, the upward stab: paint moves the player 12 px up and
                            // hit-tests the stab frame size for 4 frames.
                            case 0: {
                                if (!this.stabUpActive && MainCanvas.player.state == 0) {
                                    MainCanvas.pendingAction = 1;
                                    ScaledCanvas.jumpHeld = true;
                                    this.stabUpActive = true;
                                    this.frameCount = 0;
                                    MainCanvas.player.frameIndex = 0;
                                    if (MainCanvas.player.upFrames != null) {
                                        MainCanvas.player.currentFrames = MainCanvas.player.upFrames;
                                    }
                                    MainCanvas.player.visible = true;
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            // Card 1, the diagonal stab: paint moves the player down and forward
                            // 12 px each for 4 frames.
                            case 1: {
                                if (!this.stabDiagActive && MainCanvas.player.state == 0) {
                                    MainCanvas.pendingAction = 2;
                                    this.stabDiagActive = true;
                                    this.frameCount = 0;
                                    MainCanvas.player.frameIndex = 0;
                                    if (MainCanvas.player.downFrames != null) {
                                        MainCanvas.player.currentFrames = MainCanvas.player.downFrames;
                                    }
                                    MainCanvas.player.visible = true;
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            // Card 2 starts a jump whose top turns into the downward strike. phase
                            // keeps the facing so paint can restore it afterwards.
                            case 2: {
                                if (!this.jumpCharged && MainCanvas.player.state == 0) {
                                    this.jumpCharged = true;
                                    if (MainCanvas.player.state != 1) {
                                        ScaledCanvas.jumpHeld = true;
                                        MainCanvas.player.setState((byte)1);
                                    }
                                    MainCanvas.player.phase = MainCanvas.player.facing;
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            // Card 3 puts the player into state 6, in which hitTestSprites deals 3
                            // damage per hit.
                            case 3: {
                                if (MainCanvas.player.state == 0) {
                                    MainCanvas.player.setState((byte)6);
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            case 4: {
                                if (MainCanvas.player.state == 0) {
                                    // Near a screen edge the shot lasts 2 frames instead of 6.
                                    // Example: facing left with posX at most 40, or facing right
                                    // with screen x plus frontOffset at least 160.
                                    if ((MainCanvas.player.posX <= 40 && MainCanvas.player.facing == 2) || (MainCanvas.player.posX + MainCanvas.cameraX + MainCanvas.player.frontOffset >= 160 && MainCanvas.player.facing == 4)) {
                                        MainCanvas.shotTimer = 2;
                                    }
                                    else {
                                        MainCanvas.shotTimer = 6;
                                    }
                                    if (MainCanvas.player.facing == 2) {
                                        this.shotX = MainCanvas.player.posX;
                                    }
                                    else {
                                        // Facing right, the shot starts 30 px behind the player's
                                        // x. Facing left, it starts at the player's x.
                                        this.shotX = MainCanvas.player.posX - 30;
                                    }
                                    this.shotY = MainCanvas.player.posY - 10;
                                    this.shotDir = MainCanvas.player.facing;
                                    this.shakeTimer = 10;
                                    MainCanvas.attackMode = 3;
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            case 5: {
                                if (MainCanvas.player.state == 0) {
                                    if ((MainCanvas.player.posX <= 40 && MainCanvas.player.facing == 2) || (MainCanvas.player.posX + MainCanvas.cameraX + MainCanvas.player.frontOffset >= 160 && MainCanvas.player.facing == 4)) {
                                        MainCanvas.shotTimer = 2;
                                    }
                                    else {
                                        MainCanvas.shotTimer = 6;
                                    }
                                    this.shotX = MainCanvas.player.posX;
                                    this.shotY = MainCanvas.player.posY - 10;
                                    this.shotDir = MainCanvas.player.facing;
                                    this.shakeTimer = 10;
                                    MainCanvas.attackMode = 4;
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            case 6: {
                                if (MainCanvas.player.state == 0) {
                                    MainCanvas.shotTimer = 6;
                                    this.shotX = MainCanvas.player.posX;
                                    // Card 6 starts 30 px below the player and rises. Facing is
                                    // set to 3, and savedFacing holds the real facing.
                                    this.shotY = MainCanvas.player.posY + 30;
                                    // savedFacing and phase keep the real facing. paint restores
                                    // facing from savedFacing every frame while the spin runs.
                                    MainCanvas.player.savedFacing = MainCanvas.player.phase = MainCanvas.player.facing;
                                    MainCanvas.player.facing = 3;
                                    this.shotDir = 3;
                                    this.shakeTimer = 10;
                                    MainCanvas.attackMode = 6;
                                    this.slotCards[this.cardSlot] = -1;
                                }
                                break;
                            }
                            case 7: {
                                // Card 7 throws three darts for 8 frames, drawn and hit-tested in
                                // paint. savedFacing fixes their direction even if the player
                                // turns.
                                if (!MainCanvas.dartsActive) {
                                    if (MainCanvas.player.state == 0) {
                                        MainCanvas.dartsActive = true;
                                        MainCanvas.player.savedFacing = MainCanvas.player.facing;
                                        this.frameCount = 0;
                                        MainCanvas.player.frameIndex = 0;
                                        if (MainCanvas.player.walkFrames != null) {
                                            MainCanvas.player.currentFrames = MainCanvas.player.walkFrames;
                                        }
                                        MainCanvas.player.visible = true;
                                        this.slotCards[this.cardSlot] = -1;
                                    }
                                }
                                break;
                            }
                            case 8: {
                                // Card 8 heals 10 up to maxHealth and shows an enlarged 33 x 45
                                // idle frame until paint ends the heal after 6 frames.
                                if (!this.healPending) {
                                    if (MainCanvas.player.state == 0) {
                                        this.healPending = true;
                                        this.frameCount = 0;
                                        MainCanvas.player.health += 10;
                                        if (MainCanvas.player.health > MainCanvas.player.maxHealth) {
                                            MainCanvas.player.health = MainCanvas.player.maxHealth;
                                        }
                                        if (MainCanvas.player.idleFrames != null) {
                                            MainCanvas.player.idleFrames[0] = this.scaleImage(MainCanvas.player.idleFrames[0], 33, 45);
                                            MainCanvas.player.currentFrames = MainCanvas.player.idleFrames;
                                        }
                                        this.slotCards[this.cardSlot] = -1;
                                    }
                                }
                                break;
                            }
                        }
                        // 三个卡槽都空时，从卡片包中轮流补充
                        int emptySlots = 0;
                        int filled = 0;
                        for (int k = 0; k < 3; ++k) {
                            if (this.slotCards[k] == -1) {
                                ++emptySlots;
                            }
                            // emptySlots reaches 3 only on the last pass, and only when all three slots
                            // are empty.
                            if (emptySlots == 3) {
                                // Scans the bag from cardRotate up to entry 8 and takes one card
                                // from each entry with stock until three are taken. The scan does
                                // not wrap, so it can fill fewer slots. Example: cardRotate 7 with
                                // full stock takes entries 7 and 8 only.
                                for (int l = this.cardRotate; l < 9; ++l) {
                                    if (this.cardCounts[l] >= 1) {
                                        this.slotCards[filled] = this.cardIds[l];
                                        --this.cardCounts[l];
                                        ++this.cardRotate;
                                        if (this.cardRotate == 9) {
                                            this.cardRotate = 0;
                                        }
                                        ++filled;
                                        if (filled == 3) {
                                            break;
                                        }
                                    }
                                }
                                this.cardSlot = 0;
                            }
                        }
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        // A combo needs all three slots filled and no combo running. Slot 0 fires
                        // at once through code 100, and run fires slots 1 and 2.
                        boolean allFilled = false;
                        if (this.slotCards[0] >= 0 && this.slotCards[1] >= 0 && this.slotCards[2] >= 0) {
                            allFilled = true;
                        }
                        if (!this.comboActive && allFilled) {
                            this.comboActive = true;
                            this.comboTimer = 0;
                            this.cardSlot = 0;
                            this.comboStep = 0;
                            this.keyPressed(100);
                        }
                        break;
                    }
                    case 100: { // 连续使用卡片时的单步
                        // Unlike KEY_NUM1, these steps neither require standing nor empty the
                        // slot. run clears all three slots after the last step, and darts and heal
                        // still refuse to restart while active.
                        switch (this.slotCards[this.cardSlot]) {
                            case 0: {
                                MainCanvas.pendingAction = 1;
                                ScaledCanvas.jumpHeld = true;
                                this.stabUpActive = true;
                                this.frameCount = 0;
                                MainCanvas.player.frameIndex = 0;
                                if (MainCanvas.player.upFrames != null) {
                                    MainCanvas.player.currentFrames = MainCanvas.player.upFrames;
                                }
                                MainCanvas.player.visible = true;
                                break;
                            }
                            case 1: {
                                MainCanvas.pendingAction = 2;
                                this.stabDiagActive = true;
                                this.frameCount = 0;
                                MainCanvas.player.frameIndex = 0;
                                if (MainCanvas.player.downFrames != null) {
                                    MainCanvas.player.currentFrames = MainCanvas.player.downFrames;
                                }
                                MainCanvas.player.visible = true;
                                break;
                            }
                            case 2: {
                                this.jumpCharged = true;
                                if (MainCanvas.player.state != 1) {
                                    ScaledCanvas.jumpHeld = true;
                                    MainCanvas.player.setState((byte)1);
                                }
                                MainCanvas.player.phase = MainCanvas.player.facing;
                                break;
                            }
                            case 3: {
                                MainCanvas.player.setState((byte)6);
                                break;
                            }
                            case 4: {
                                if ((MainCanvas.player.posX <= 40 && MainCanvas.player.facing == 2) || (MainCanvas.player.posX + MainCanvas.cameraX + MainCanvas.player.frontOffset >= 160 && MainCanvas.player.facing == 4)) {
                                    MainCanvas.shotTimer = 2;
                                }
                                else {
                                    MainCanvas.shotTimer = 6;
                                }
                                if (MainCanvas.player.facing == 2) {
                                    this.shotX = MainCanvas.player.posX;
                                }
                                else {
                                    this.shotX = MainCanvas.player.posX - 30;
                                }
                                this.shotY = MainCanvas.player.posY - 10;
                                this.shotDir = MainCanvas.player.facing;
                                this.shakeTimer = 10;
                                MainCanvas.attackMode = 3;
                                break;
                            }
                            case 5: {
                                if ((MainCanvas.player.posX <= 40 && MainCanvas.player.facing == 2) || (MainCanvas.player.posX + MainCanvas.cameraX + MainCanvas.player.frontOffset >= 160 && MainCanvas.player.facing == 4)) {
                                    MainCanvas.shotTimer = 2;
                                }
                                else {
                                    MainCanvas.shotTimer = 6;
                                }
                                this.shotX = MainCanvas.player.posX;
                                this.shotY = MainCanvas.player.posY - 10;
                                this.shotDir = MainCanvas.player.facing;
                                this.shakeTimer = 10;
                                MainCanvas.attackMode = 4;
                                break;
                            }
                            case 6: {
                                MainCanvas.shotTimer = 6;
                                this.shotX = MainCanvas.player.posX;
                                this.shotY = MainCanvas.player.posY + 30;
                                MainCanvas.player.savedFacing = MainCanvas.player.phase = MainCanvas.player.facing;
                                MainCanvas.player.facing = 3;
                                this.shotDir = 3;
                                this.shakeTimer = 10;
                                MainCanvas.attackMode = 6;
                                break;
                            }
                            case 7: {
                                if (!MainCanvas.dartsActive) {
                                    MainCanvas.dartsActive = true;
                                    MainCanvas.player.savedFacing = MainCanvas.player.facing;
                                    this.frameCount = 0;
                                    MainCanvas.player.frameIndex = 0;
                                    if (MainCanvas.player.walkFrames != null) {
                                        MainCanvas.player.currentFrames = MainCanvas.player.walkFrames;
                                    }
                                    MainCanvas.player.visible = true;
                                }
                                break;
                            }
                            case 8: {
                                if (!this.healPending) {
                                    this.healPending = true;
                                    this.frameCount = 0;
                                    MainCanvas.player.health += 10;
                                    if (MainCanvas.player.health > MainCanvas.player.maxHealth) {
                                        MainCanvas.player.health = MainCanvas.player.maxHealth;
                                    }
                                    if (MainCanvas.player.idleFrames != null) {
                                        MainCanvas.player.idleFrames[0] = this.scaleImage(MainCanvas.player.idleFrames[0], 33, 45);
                                        MainCanvas.player.currentFrames = MainCanvas.player.idleFrames;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Any key on the game over (16) or victory (17) screen frees the game and returns to
            // the title.
            case 16: {
                this.resetToTitle();
                break;
            }
            case 17: {
                this.resetToTitle();
                break;
            }
            case 19: {
                // The menu sees the key first. Code 21 closes the bag, star and pound move the
                // highlighted slot between 0 and 2, and confirm on a bag entry with stock asks
                // whether to swap.
                this.cardMenu.handleKey(abs);
                if (abs == 21) {
                    if (this.cardMenu != null) {
                        this.cardMenu = null;
                    }
                    MainCanvas.gameState = 15;
                    this.cardSlot = 0;
                    break;
                }
                if (abs != 20 && abs != Canvas.KEY_NUM5) {
                    if (abs == Canvas.KEY_STAR) {
                        // Star moves the highlighted slot left and stops at 0. Pound moves it
                        // right and stops at 2.
                        if (this.cardSlot >= 2) {
                            this.cardSlot = 2;
                        }
                        if (this.cardSlot <= 0) {
                            this.cardSlot = 0;
                        }
                        if (this.cardSlot > 0) {
                            --this.cardSlot;
                        }
                        break;
                    }
                    if (abs == Canvas.KEY_POUND) {
                        if (this.cardSlot > 2) {
                            this.cardSlot = 2;
                        }
                        if (this.cardSlot < 0) {
                            this.cardSlot = 0;
                        }
                        ++this.cardSlot;
                        if (this.cardSlot == 3) {
                            this.cardSlot = 2;
                        }
                    }
                    break;
                }
                if (this.cardCounts[this.cardMenu.selectedIndex] > 0) {
                    final int length = MainCanvas.yesNoOptions.length;
                    final String[] items2 = new String[length];
                    for (int i2 = 0; i2 < length; ++i2) {
                        items2[i2] = MainCanvas.yesNoOptions[i2];
                    }
                    this.tradeMenu = new GridMenu("交换卡片", items2, 22, 12, length, 1, 70);
                    this.tradeMenu.centerVertically();
                    this.tradeMenu.centerHorizontally();
                    this.tradeMenu.refresh();
                    this.tradeMenu.setActive(true);
                    MainCanvas.gameState = 28;
                }
                break;
            }
            case 23: {
                this.pauseMenu.handleKey(abs);
                if (abs == 21) {
                    if (this.pauseMenu != null) {
                        this.pauseMenu = null;
                    }
                    MainCanvas.gameState = 15;
                }
                break;
            }
            case 25: {
                // Code 21 goes back to the pause menu if one is open, otherwise to the title. On
                // the volume item, left and right change the volume by 10 within 0 to 100, rebuild
                // the label and apply it at once when music is on.
                this.soundMenu.handleKey(abs);
                if (abs == 21) {
                    if (this.soundMenu != null) {
                        this.soundMenu = null;
                        if (this.pauseMenu != null) {
                            MainCanvas.gameState = 23;
                            break;
                        }
                        MainCanvas.gameState = 1;
                    }
                    break;
                }
                if (this.soundMenu.selectedIndex == 2) {
                    if (abs == 2 || abs == Canvas.KEY_NUM4) {
                        this.musicVolume -= 10;
                    }
                    else if (abs == 5 || abs == Canvas.KEY_NUM6) {
                        this.musicVolume += 10;
                    }
                    if (this.musicVolume > 100) {
                        this.musicVolume = 100;
                    }
                    if (this.musicVolume < 0) {
                        this.musicVolume = 0;
                    }
                    this.soundMenu.items[2] = MainCanvas.soundMenuItems[2] + this.musicVolume;
                    if (MainCanvas.settings[0] == 1) {
                        this.musicPlayer.setVolume(this.musicVolume);
                    }
                }
                break;
            }
            case 28: {
                // Code 21 cancels the swap and returns to the bag without changes.
                this.tradeMenu.handleKey(abs);
                if (abs == 21) {
                    this.tradeMenu = null;
                    MainCanvas.gameState = 19;
                    if (this.cardMenu != null) {
                        this.cardMenu.refresh();
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Any key release clears every held flag, so releasing one key while another is held stops
     * both.
     */
    protected void keyReleased(final int keyCode) {
        if (MainCanvas.gameState == -1) {
            return;
        }
        ScaledCanvas.rightHeld = false;
        ScaledCanvas.leftHeld = false;
        ScaledCanvas.downStrikeActive = false;
        ScaledCanvas.jumpHeld = false;
    }
    
    /**
     * Callback for every GridMenu. The source is matched against the menu fields by reference, and
     * slot is the chosen item.
     */
    public void onMenuAction(final Object source, final int event, final int slot) {
        if (source == this.tradeMenu) {
            switch (slot) {
                // Yes: the selected bag card goes into the highlighted slot. A card already there
                // goes back to the bag, with its count indexed by its card id and capped at 127.
                // Example: slot holds card 3, bag entry 5 has 2: the slot becomes 5, entry 5 drops
                // to 1 and entry 3 gains 1.
                case 0: {
                    if (this.cardCounts[this.cardMenu.selectedIndex] > 0) {
                        if (this.slotCards[this.cardSlot] >= 0) {
                            // 原卡片放回卡片包
                            final byte b = this.slotCards[this.cardSlot];
                            this.slotCards[this.cardSlot] = this.cardIds[this.cardMenu.selectedIndex];
                            --this.cardCounts[this.cardMenu.selectedIndex];
                            if (this.cardCounts[b] >= 127) {
                                this.cardCounts[b] = 127;
                                break;
                            }
                            ++this.cardCounts[b];
                            break;
                        }
                        this.slotCards[this.cardSlot] = this.cardIds[this.cardMenu.selectedIndex];
                        --this.cardCounts[this.cardMenu.selectedIndex];
                    }
                    break;
                }
            }
            if (this.tradeMenu != null) {
                this.tradeMenu = null;
            }
            MainCanvas.gameState = 19;
            // Either answer returns to the bag with labels rebuilt from the new counts.
            final String[] labels = new String[9];
            for (int i = 0; i < 9; ++i) {
                labels[i] = MainCanvas.cardNames[i] + this.cardCounts[i];
            }
            this.cardMenu.labels = labels;
            if (this.cardMenu != null) {
                this.cardMenu.refresh();
            }
        }
        else if (source == this.pauseMenu) {
            switch (slot) {
                case 0: {
                    this.pauseMenu = null;
                    MainCanvas.gameState = 15;
                    break;
                }
                case 1: {
                    // After saving, a 3 s notice shows. showTextTransition records the pause state
                    // (23), so endTextTransition returns to the pause menu.
                    this.saveGame();
                    this.showTextTransition("正在保存游戏...", 3000, false);
                    this.repaintCanvas();
                    break;
                }
                case 2: {
                    final int length = MainCanvas.soundMenuItems.length;
                    final String[] items = new String[length];
                    for (int j = 0; j < length; ++j) {
                        items[j] = MainCanvas.soundMenuItems[j];
                    }
                    items[2] = MainCanvas.soundMenuItems[2] + this.musicVolume;
                    this.soundMenu = new GridMenu(null, items, 60, 80, length, 1, 76);
                    this.soundMenu.refresh();
                    this.soundMenu.setActive(true);
                    MainCanvas.gameState = 25;
                    break;
                }
                case 3: {
                    this.resetToTitle();
                    break;
                }
            }
        }
        else if (source == this.soundMenu) {
            // Item 0 turns music on, item 1 off, and item 2 applies and stores the volume. Then
            // the menu returns to pause or to the title.
            switch (slot) {
                case 0: {
                    this.setMusicOn(true);
                    break;
                }
                case 1: {
                    this.setMusicOn(false);
                    break;
                }
                case 2: {
                    this.musicPlayer.setVolume(this.musicVolume);
                    this.saveSettings();
                    break;
                }
            }
            if (this.pauseMenu == null) {
                MainCanvas.gameState = 1;
            }
            else {
                MainCanvas.gameState = 23;
            }
        }
    }
    
    /**
     * serviceRepaints waits until paint has run, so each frame is drawn before the loop measures
     * its time.
     */
    public void repaintCanvas() {
        if (MainCanvas.gameState == -1) {
            return;
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    // 让玩家朝 direction 方向移动 steps 步，途中触发地图脚本；被阻挡时返回 false。
    public boolean movePlayer(final int direction, final int steps) {
        // direction uses the scroll codes, which mirror the aim codes: 4 left, 2 right, 1 up, 3 down.
        MainCanvas.player.setAimFromIndex(direction);
        boolean moved = true;
        for (int i = 0; i < steps; ++i) {
            // The probe point sits hitH / 2 right of posX + moveStep and landOffset / 2 below posY
            // + hitW. A trigger there loads its script only on entering a new cell and only while
            // no script is running.
            final int cellIndex = this.cellIndex(MainCanvas.player.posX + MainCanvas.player.moveStep + MainCanvas.player.hitH / 2, MainCanvas.player.posY + MainCanvas.player.hitW + MainCanvas.player.landOffset / 2);
            final int trigger = this.findTrigger(cellIndex);
            if (trigger != -1 && this.lastCell != cellIndex && MainCanvas.scriptState == 5) {
                this.loadScript(MainCanvas.resourcePack, "/" + this.scriptNames[trigger]);
                MainCanvas.scriptState = 3;
            }
            this.lastCell = cellIndex;
            // phase takes the aim code that matches the scroll direction: right 4, left 2, down 1,
            // up 3.
            if (direction == 2) {
                MainCanvas.player.phase = 4;
            }
            else if (direction == 4) {
                MainCanvas.player.phase = 2;
            }
            else if (direction == 3) {
                MainCanvas.player.phase = 1;
            }
            else if (direction == 1) {
                MainCanvas.player.phase = 3;
            }
            // A blocked step sets the result to false, but the remaining steps are still tried.
            if (this.canOccupy(MainCanvas.player)) {
                this.scrollViewAlt(direction);
            }
            else {
                moved = false;
            }
        }
        return moved;
    }
    
    // 检查精灵能否向下移动一步。
    private boolean canFall(final CharacterSprite characterSprite) {
        // Flying mode-2 sprites never fall.
        if (characterSprite.mode == 2 && characterSprite.flying) {
            return false;
        }
        // canOccupy tests a step down with aim 1. On success the aim set by setAimMode(1) is left
        // in place; on failure the old aim is restored.
        final byte aimMode = characterSprite.aimMode;
        characterSprite.setAimMode(1);
        if (this.canOccupy(characterSprite)) {
            return true;
        }
        characterSprite.aimMode = aimMode;
        return false;
    }
    
    // 下落 steps 步；落地时返回 false。
    private boolean tryFall(final CharacterSprite characterSprite, final int steps) {
        if (this.canFall(characterSprite)) {
            // The player switches to state 2 only while charging is clear. Enemies move 4 steps
            // down whatever steps is.
            if (characterSprite.id == 0 && !MainCanvas.player.charging) {
                characterSprite.setState((byte)2);
            }
            if (characterSprite.id == 0) {
                this.movePlayer(3, steps);
            }
            else {
                this.moveSpriteDir(characterSprite, 1, 4);
            }
            return true;
        }
        // Landing or being blocked below sets state 0.
        characterSprite.setState((byte)0);
        return false;
    }
    
    /**
     * Left wins when both keys are held. Left maps to scroll code 4 and right to 2.
     */
    private void applyHeldDirection(final int steps) {
        if (ScaledCanvas.leftHeld) {
            this.movePlayer(4, steps);
            MainCanvas.player.facing = 2;
        }
        else if (ScaledCanvas.rightHeld) {
            this.movePlayer(2, steps);
            MainCanvas.player.facing = 4;
        }
    }
    
    /**
     * States handled here are 0 standing, 1 rising, 2 falling and 3 walking. Other states pass
     * through unchanged.
     */
    private void updatePlayer(final CharacterSprite characterSprite) {
        switch (characterSprite.state) {
            case 0: {
                if (this.canFall(characterSprite)) {
                    characterSprite.setState((byte)2);
                }
                else {
                    // Whenever the player stands on ground, fallSteps is set to 10, so every fall
                    // starts at 10 steps per frame and grows by one up to jumpSpeed - 1.
                    characterSprite.fallSteps = 10;
                }
                if (!ScaledCanvas.leftHeld && !ScaledCanvas.rightHeld) {
                    break;
                }
                characterSprite.setState((byte)3);
                break;
            }
            case 1: {
                // State 1, rising: the player climbs runSpeed per frame until pace reaches
                // timeLimit. At the top a charged jump (card 2) turns into the downward strike;
                // otherwise the fall starts at fallSteps 10.
                if (characterSprite.pace < characterSprite.timeLimit) {
                    this.movePlayer(1, characterSprite.runSpeed);
                    characterSprite.pace += characterSprite.runSpeed;
                }
                else if (this.jumpCharged) {
                    ScaledCanvas.downStrikeActive = true;
                    MainCanvas.shotTimer = 6;
                    this.shotX = MainCanvas.player.posX;
                    this.shotY = MainCanvas.player.posY - 50;
                    MainCanvas.player.phase = MainCanvas.player.facing;
                    MainCanvas.player.facing = 1;
                    this.shotDir = 1;
                    this.shakeTimer = 10;
                    MainCanvas.attackMode = 5;
                    this.jumpCharged = false;
                }
                else {
                    characterSprite.setState((byte)2);
                    characterSprite.fallSteps = 10;
                }
                // Held keys steer in the air at twice actionRate.
                this.applyHeldDirection(characterSprite.actionRate * 2);
                break;
            }
            case 2: {
                if (characterSprite.fallSteps < characterSprite.jumpSpeed - 1) {
                    ++characterSprite.fallSteps;
                }
                if (!this.tryFall(characterSprite, characterSprite.fallSteps)) {
                    // 掉出地图底部：失去一条命并回到出生点
                    if (characterSprite.posY + characterSprite.frameHeight >= this.tileH * MainCanvas.mapRows - 3) {
                        if (characterSprite.posX > 850) {
                            this.scrollToSpawn(50, 1);
                        }
                        else {
                            this.scrollToSpawn(3, 1);
                        }
                        --characterSprite.extraLives;
                        characterSprite.health = characterSprite.maxHealth;
                        MainCanvas.savedHealth = 100;
                        if (characterSprite.kind == 0 && this.comboActive) {
                            this.comboActive = false;
                            for (int i = 0; i <= this.cardSlot; ++i) {
                                this.slotCards[i] = -1;
                            }
                        }
                        if (characterSprite.extraLives <= 0) {
                            MainCanvas.gameState = 16;
                        }
                    }
                    else {
                        characterSprite.startHitFlash();
                        MainCanvas.player.charging = false;
                    }
                }
                this.applyHeldDirection(characterSprite.actionRate * 2);
                break;
            }
            case 3: {
                // Walking off an edge turns into a fall, and releasing both keys stops the walk.
                if (this.canFall(characterSprite)) {
                    characterSprite.setState((byte)2);
                    break;
                }
                if (!ScaledCanvas.leftHeld && !ScaledCanvas.rightHeld) {
                    characterSprite.setState((byte)0);
                }
                this.applyHeldDirection(characterSprite.actionRate);
                break;
            }
        }
    }
    
    /**
     * Only enemy states 0, 2 and 3 are handled. An enemy in state 3 turns around every 20 frames,
     * chases when close, attacks within 40 + power * 2 px of the player, and turns back at
     * platform edges.
     */
    public void updateEnemy(final CharacterSprite characterSprite) {
        switch (characterSprite.state) {
            case 0: {
                if (this.canFall(characterSprite)) {
                    characterSprite.setState((byte)2);
                }
                else {
                    characterSprite.fallSteps = 10;
                }
                characterSprite.setState((byte)3);
                break;
            }
            case 2: {
                // For enemies, tryFall moves 4 steps down whatever jumpSpeed is.
                this.tryFall(characterSprite, characterSprite.jumpSpeed);
                break;
            }
            case 3: {
                if (this.canFall(characterSprite)) {
                    characterSprite.setState((byte)2);
                    break;
                }
                ++this.aiTimer;
                // Every 20 frames (when frameCount % 20 is 19) each walking enemy turns around.
                if (this.frameCount % 20 == 19) {
                    this.turnAround(characterSprite);
                }
                final int n = 0;
                // An enemy chases when within range * 3 horizontally. Mode 1 must also be
                // within 80 px vertically; mode 2 ignores height, except kind 3, which does
                // not chase.
                if (Math.abs(MainCanvas.player.screenX - characterSprite.screenX) < characterSprite.range * 3 && ((characterSprite.screenY > MainCanvas.player.screenY - 80 && characterSprite.screenY < MainCanvas.player.screenY + 80 && characterSprite.mode == 1) || (characterSprite.mode == 2 && characterSprite.kind != 3))) {
                    // A 2 px dead zone keeps an enemy level with the player from turning every
                    // frame.
                    if (MainCanvas.player.screenX - characterSprite.screenX > 2) {
                        characterSprite.aimMode = 4;
                        characterSprite.facing = 4;
                    }
                    else if (MainCanvas.player.screenX - characterSprite.screenX < -2) {
                        characterSprite.aimMode = 2;
                        characterSprite.facing = 2;
                    }
                    if (Math.abs(MainCanvas.player.screenX - characterSprite.screenX) < 40 + characterSprite.power * 2 && MainCanvas.player.health > 0 && characterSprite.visible) {
                        // Kind 5 runs a 70-tick cycle: from tick 0 it lunges 10 px per tick, at
                        // tick 10 it strikes once with a 32 x 35 box, and from tick 40 to 69 it
                        // stands. It is vulnerable only from tick 40 until the cycle restarts.
                        if (characterSprite.kind == 5) {
                            if (this.messageShown[0] && Math.abs(MainCanvas.player.posX - characterSprite.posX) < 60 && MainCanvas.player.health > 0 && characterSprite.visible) {
                                (this.messageLines = new String[1])[0] = "打死boss才能过关";
                                this.messageTimer = 0;
                                this.messageShown[0] = false;
                            }
                            if (Math.abs(MainCanvas.player.screenX - characterSprite.screenX) < 30 && MainCanvas.player.health > 0 && characterSprite.visible) {
                                characterSprite.walkSteps = 0;
                            }
                            else {
                                characterSprite.walkSteps = 2;
                            }
                            final int cycleStep = this.aiTimer % 70;
                            if (cycleStep == 0) {
                                if (characterSprite.facing == 4) {
                                    // Before each frame set is switched, an out-of-range
                                    // frameIndex is reset, since the new set may have fewer
                                    // frames.
                                    if (characterSprite.frameIndex >= characterSprite.walkFrames.length) {
                                        characterSprite.frameIndex = 0;
                                    }
                                    characterSprite.currentFrames = characterSprite.walkFrames;
                                }
                                else if (characterSprite.facing == 2) {
                                    if (characterSprite.frameIndex >= characterSprite.walkAltFrames.length) {
                                        characterSprite.frameIndex = 0;
                                    }
                                    characterSprite.currentFrames = characterSprite.walkAltFrames;
                                }
                                characterSprite.vulnerable = false;
                                characterSprite.walkSteps = 2;
                            }
                            else if (cycleStep == 10) {
                                if (characterSprite.facing == 4) {
                                    if (characterSprite.frameIndex >= characterSprite.attackFrames.length) {
                                        characterSprite.frameIndex = 0;
                                    }
                                    characterSprite.currentFrames = characterSprite.attackFrames;
                                }
                                else if (characterSprite.facing == 2) {
                                    if (characterSprite.frameIndex >= characterSprite.attackAltFrames2.length) {
                                        characterSprite.frameIndex = 0;
                                    }
                                    characterSprite.currentFrames = characterSprite.attackAltFrames2;
                                }
                                characterSprite.vulnerable = false;
                                characterSprite.walkSteps = 2;
                                this.checkHit(characterSprite.screenX, characterSprite.screenY, 32, 35, characterSprite.power + characterSprite.attack);
                            }
                            else if (cycleStep == 40) {
                                if (characterSprite.facing == 4) {
                                    if (characterSprite.frameIndex >= characterSprite.endFrames.length) {
                                        characterSprite.frameIndex = 0;
                                    }
                                    characterSprite.currentFrames = characterSprite.endFrames;
                                }
                                else if (characterSprite.facing == 2) {
                                    if (characterSprite.frameIndex >= characterSprite.endAltFrames.length) {
                                        characterSprite.frameIndex = 0;
                                    }
                                    characterSprite.currentFrames = characterSprite.endAltFrames;
                                }
                                characterSprite.vulnerable = true;
                                characterSprite.walkSteps = 0;
                            }
                            if (cycleStep < 40) {
                                if (characterSprite.facing == 4) {
                                    characterSprite.screenX += 10;
                                }
                                else if (characterSprite.facing == 2) {
                                    characterSprite.screenX -= 10;
                                }
                            }
                            else {
                                characterSprite.walkSteps = 0;
                            }
                        }
                        else if (characterSprite.kind == 6) {
                            // Kind 6 shows its hint once. In phase one it cycles every 20 ticks
                            // and hits with a 34 x 33 box on every update. Afterwards it cycles
                            // every 50 ticks and hits with a 50 x 36 box from tick 20 on. canHit
                            // limits either to one hit per blink.
                            if (this.messageShown[1] && Math.abs(MainCanvas.player.posX - characterSprite.posX) < 60 && MainCanvas.player.health > 0 && characterSprite.visible) {
                                (this.messageLines = new String[2])[0] = "这个影子好像和";
                                this.messageLines[1] = "猩猩之间有些联系";
                                this.messageTimer = 0;
                                this.messageShown[1] = false;
                            }
                            if (Math.abs(MainCanvas.player.posX - characterSprite.posX) < 35 && MainCanvas.player.health > 0 && characterSprite.visible) {
                                characterSprite.walkSteps = 0;
                            }
                            else {
                                characterSprite.walkSteps = 1;
                            }
                            int cycleStep;
                            if (this.phaseOne) {
                                cycleStep = this.aiTimer % 20;
                                characterSprite.walkSteps = 1;
                                if (cycleStep == 0) {
                                    if (characterSprite.facing == 4) {
                                        if (characterSprite.frameIndex >= characterSprite.bombFrames.length) {
                                            characterSprite.frameIndex = 0;
                                        }
                                        characterSprite.currentFrames = characterSprite.bombFrames;
                                    }
                                    else if (characterSprite.facing == 2) {
                                        if (characterSprite.frameIndex >= characterSprite.dropFrames.length) {
                                            characterSprite.frameIndex = 0;
                                        }
                                        characterSprite.currentFrames = characterSprite.dropFrames;
                                    }
                                }
                                this.checkHit(characterSprite.screenX, characterSprite.screenY, 34, 33, characterSprite.power + characterSprite.attack);
                            }
                            else {
                                cycleStep = this.aiTimer % 50;
                                characterSprite.walkSteps = 1;
                                if (cycleStep == 0) {
                                    if (characterSprite.facing == 4) {
                                        if (characterSprite.frameIndex >= characterSprite.walkFrames.length) {
                                            characterSprite.frameIndex = 0;
                                        }
                                        characterSprite.currentFrames = characterSprite.walkFrames;
                                    }
                                    else if (characterSprite.facing == 2) {
                                        if (characterSprite.frameIndex >= characterSprite.walkAltFrames.length) {
                                            characterSprite.frameIndex = 0;
                                        }
                                        characterSprite.currentFrames = characterSprite.walkAltFrames;
                                    }
                                }
                                else if (cycleStep == 20) {
                                    if (characterSprite.facing == 4) {
                                        if (characterSprite.frameIndex >= characterSprite.attackFrames.length) {
                                            characterSprite.frameIndex = 0;
                                        }
                                        characterSprite.currentFrames = characterSprite.attackFrames;
                                    }
                                    else if (characterSprite.facing == 2) {
                                        if (characterSprite.frameIndex >= characterSprite.attackAltFrames2.length) {
                                            characterSprite.frameIndex = 0;
                                        }
                                        characterSprite.currentFrames = characterSprite.attackAltFrames2;
                                    }
                                }
                                if (cycleStep >= 20) {
                                    characterSprite.walkSteps = 0;
                                    this.checkHit(characterSprite.screenX, characterSprite.screenY, 50, 36, characterSprite.power + characterSprite.attack);
                                }
                            }
                            if (cycleStep < 20) {
                                if (this.moveDir == 4) {
                                    characterSprite.screenX += 5;
                                }
                                else if (this.moveDir == 2) {
                                    characterSprite.screenX -= 5;
                                }
                            }
                        }
                        else {
                            characterSprite.walkSteps = 0;
                            // Other kinds stop and switch to state 5 whenever aiTimer divides by
                            // 100 - aggression. Example: aggression 80 gives every 20 ticks.
                            if (this.aiTimer % (100 - characterSprite.aggression) == 0) {
                                characterSprite.setState((byte)5);
                            }
                        }
                    }
                    else if (n >= 40 && characterSprite.kind == 5) {
                        characterSprite.walkSteps = 0;
                    }
                    else {
                        characterSprite.walkSteps = 3;
                    }
                }
                else if (n >= 40 && characterSprite.kind == 5) {
                    characterSprite.walkSteps = 0;
                }
                else {
                    characterSprite.walkSteps = 2;
                }
                // 走到平台边缘时掉头
                if (characterSprite.facing == 2 && characterSprite.mode == 1) {
                    // Facing left, an enemy turns when the cell under its left foot is open.
                    // Facing right, it turns when either of the next two cells in that row is
                    // open. Only mode-1 enemies do this.
                    if (isFreeCell(this.cellIndex(characterSprite.posX, characterSprite.posY + characterSprite.frameHeight))) {
                        characterSprite.aimMode = 4;
                        characterSprite.facing = 4;
                    }
                }
                else if (characterSprite.facing == 4 && characterSprite.mode == 1 && (isFreeCell(this.cellIndex(characterSprite.posX, characterSprite.posY + characterSprite.frameHeight) + 1) || isFreeCell(this.cellIndex(characterSprite.posX, characterSprite.posY + characterSprite.frameHeight) + 2))) {
                    characterSprite.aimMode = 2;
                    characterSprite.facing = 2;
                }
                // The enemy moves walkSteps steps along its current aim, each skipped if blocked.
                this.moveSpriteDir(characterSprite, characterSprite.aimMode, characterSprite.walkSteps);
                break;
            }
        }
    }
    
    /**
     * Facing 4 becomes 2. Any other facing becomes 4, and aimMode follows.
     */
    private void turnAround(final CharacterSprite characterSprite) {
        if (characterSprite.facing == 4) {
            characterSprite.aimMode = 2;
            characterSprite.facing = 2;
        }
        else {
            characterSprite.aimMode = 4;
            characterSprite.facing = 4;
        }
    }
    
    /**
     * Restarts the held script and returns to the state recorded when the text opened. If that
     * state is this same text state, play (15) is used instead.
     */
    private void endTextTransition() {
        this.transitionTimer = 0;
        this.textMenu = null;
        MainCanvas.scriptState = 3;
        if (MainCanvas.gameState == this.returnState) {
            MainCanvas.gameState = 15;
        }
        else {
            MainCanvas.gameState = this.returnState;
        }
        this.repaintCanvas();
    }
    
    // 判断玩家攻击区域 (x, y, width, height) 是否击中敌人并结算伤害与掉落。
    public void hitTestSprites(final int x, final int y, final int width, final int height) {
        CharacterSprite characterSprite = null;
        // The attack box (x, y, width wide, height high, in screen coordinates) hits a sprite when the
        // two rectangles overlap. Index 0, the player, is skipped.
        for (int i = MainCanvas.spriteCount - 1; i > 0; --i) {
            characterSprite = MainCanvas.sprites[i];
            if (this.isOnScreen(characterSprite)) {
                if (characterSprite.health > 0) {
                    // The three facing branches use the same overlap test. The spin (facing 3)
                    // checks attackType before shotTimer, and only its state-4 case adds energy.
                    if (MainCanvas.player.facing == 4) {
                        if (x > characterSprite.screenX - width && x < characterSprite.screenX + characterSprite.frameWidth && y > characterSprite.screenY - height && y < characterSprite.screenY + characterSprite.frameHeight) {
                            // Kind 5 while not vulnerable, and kind 6 during phase one, are marked
                            // unhurt and take no damage from any case below.
                            if ((characterSprite.kind == 5 && !characterSprite.vulnerable) || (characterSprite.kind == 6 && this.phaseOne)) {
                                characterSprite.hurt = false;
                            }
                            else {
                                characterSprite.hurt = true;
                            }
                            // Damage: in state 4 it is player.power for attack type 2, 10 for type
                            // 0, player.attack otherwise. State 6 deals 3, state 14 deals 10, a
                            // card shot deals 30, and anything else deals player.attack. Melee
                            // hits add 2 energy below the cap.
                            if (MainCanvas.player.state == 4) {
                                if (MainCanvas.player.attackType == 2) {
                                    if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                        characterSprite.health -= MainCanvas.player.power;
                                    }
                                }
                                else if (MainCanvas.player.attackType == 0) {
                                    if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                        characterSprite.health -= 10;
                                    }
                                }
                                else if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= MainCanvas.player.attack;
                                }
                                if (MainCanvas.energy < 16 * MainCanvas.speedLevel) {
                                    MainCanvas.energy += 2;
                                }
                            }
                            else if (MainCanvas.player.state == 6) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= 3;
                                }
                            }
                            else if (MainCanvas.player.state == 14) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= 10;
                                }
                            }
                            else if (MainCanvas.shotTimer > 0) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= 30;
                                }
                                if (MainCanvas.attackMode == 1) {
                                    MainCanvas.shotTimer = 0;
                                }
                            }
                            else {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= MainCanvas.player.attack;
                                }
                                if (MainCanvas.energy < 16 * MainCanvas.speedLevel) {
                                    MainCanvas.energy += 2;
                                }
                            }
                            // A kill of a mode-1 enemy may leave a drop. On the final level
                            // kind 4 always drops type 2. Otherwise a roll of 0-99 gives a random
                            // card on 0-50 (51%), a type-1 drop on 51-60 (10%), and nothing above.
                            // Each new drop replaces the previous one.
                            if (characterSprite.health <= 0) {
                                if (characterSprite.kind <= 6 && characterSprite.mode == 1) {
                                    if (this.finalLevel && characterSprite.kind == 4) {
                                        MainCanvas.burstActive = true;
                                        MainCanvas.burstX = characterSprite.posX + 10;
                                        MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                        MainCanvas.burstType = 2;
                                    }
                                    else {
                                        // The roll is 0 to 99. Example: 50 gives a card, 55 an
                                        // extra life and 70 nothing.
                                        final int roll = Math.abs(ScaledCanvas.random.nextInt() % 100);
                                        if (roll <= 50) {
                                            MainCanvas.burstActive = true;
                                            MainCanvas.burstX = characterSprite.posX + 10;
                                            MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                            MainCanvas.burstType = 0;
                                            this.burstCard = Math.abs(ScaledCanvas.random.nextInt() % 9);
                                        }
                                        else if (roll <= 60) {
                                            MainCanvas.burstActive = true;
                                            MainCanvas.burstX = characterSprite.posX + 10;
                                            MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                            MainCanvas.burstType = 1;
                                        }
                                    }
                                }
                                // A killed enemy enters state 9. A surviving one enters state 10
                                // and may extend the hit count.
                                characterSprite.setState((byte)9);
                            }
                            else {
                                if (System.currentTimeMillis() - this.lastHitTime < 700L) {
                                    ++MainCanvas.hitCombo;
                                }
                                else {
                                    MainCanvas.hitCombo = 0;
                                }
                                this.lastHitTime = System.currentTimeMillis();
                                characterSprite.setState((byte)10);
                            }
                        }
                    }
                    else if (MainCanvas.player.facing == 2) {
                        if (x > characterSprite.screenX - width && x < characterSprite.screenX + characterSprite.frameWidth && y > characterSprite.screenY - height && y < characterSprite.screenY + characterSprite.frameHeight) {
                            if ((characterSprite.kind == 5 && !characterSprite.vulnerable) || (characterSprite.kind == 6 && this.phaseOne)) {
                                characterSprite.hurt = false;
                            }
                            else {
                                characterSprite.hurt = true;
                            }
                            if (MainCanvas.player.state == 4) {
                                if (MainCanvas.player.attackType == 2) {
                                    if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                        characterSprite.health -= MainCanvas.player.power;
                                    }
                                }
                                else if (MainCanvas.player.attackType == 0) {
                                    if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                        characterSprite.health -= 10;
                                    }
                                }
                                else if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= MainCanvas.player.attack;
                                }
                                if (MainCanvas.energy < 16 * MainCanvas.speedLevel) {
                                    MainCanvas.energy += 2;
                                }
                            }
                            else if (MainCanvas.player.state == 6) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= 3;
                                }
                            }
                            else if (MainCanvas.player.state == 14) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= 10;
                                }
                            }
                            else if (MainCanvas.shotTimer > 0) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= 30;
                                }
                                if (MainCanvas.attackMode == 1) {
                                    MainCanvas.shotTimer = 0;
                                }
                            }
                            else {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= MainCanvas.player.attack;
                                }
                                if (MainCanvas.energy < 16 * MainCanvas.speedLevel) {
                                    MainCanvas.energy += 2;
                                }
                            }
                            if (characterSprite.health <= 0) {
                                if (characterSprite.kind <= 6 && characterSprite.mode == 1) {
                                    if (this.finalLevel && characterSprite.kind == 4) {
                                        MainCanvas.burstActive = true;
                                        MainCanvas.burstX = characterSprite.posX + 10;
                                        MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                        MainCanvas.burstType = 2;
                                    }
                                    else {
                                        final int roll = Math.abs(ScaledCanvas.random.nextInt() % 100);
                                        if (roll <= 50) {
                                            MainCanvas.burstActive = true;
                                            // Facing left, card and life drops land 10 px left of
                                            // the enemy rather than 10 px right.
                                            MainCanvas.burstX = characterSprite.posX - 10;
                                            MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                            MainCanvas.burstType = 0;
                                            this.burstCard = Math.abs(ScaledCanvas.random.nextInt() % 9);
                                        }
                                        else if (roll <= 60) {
                                            MainCanvas.burstActive = true;
                                            MainCanvas.burstX = characterSprite.posX - 10;
                                            MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                            MainCanvas.burstType = 1;
                                        }
                                    }
                                }
                                characterSprite.setState((byte)9);
                            }
                            else {
                                if (System.currentTimeMillis() - this.lastHitTime < 700L) {
                                    ++MainCanvas.hitCombo;
                                }
                                else {
                                    MainCanvas.hitCombo = 0;
                                }
                                this.lastHitTime = System.currentTimeMillis();
                                characterSprite.setState((byte)10);
                            }
                        }
                    }
                    else if (MainCanvas.player.facing == 3 && x > characterSprite.screenX - width && x < characterSprite.screenX + characterSprite.frameWidth && y > characterSprite.screenY - height && y < characterSprite.screenY + characterSprite.frameHeight) {
                        if ((characterSprite.kind == 5 && !characterSprite.vulnerable) || (characterSprite.kind == 6 && this.phaseOne)) {
                            characterSprite.hurt = false;
                        }
                        else {
                            characterSprite.hurt = true;
                        }
                        if (MainCanvas.player.state == 4) {
                            if (MainCanvas.player.attackType == 2) {
                                if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                    characterSprite.health -= MainCanvas.player.power;
                                }
                            }
                            else if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                characterSprite.health -= MainCanvas.player.attack;
                            }
                            if (MainCanvas.energy < 16 * MainCanvas.speedLevel) {
                                MainCanvas.energy += 2;
                            }
                        }
                        else if (MainCanvas.player.state == 6) {
                            if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                characterSprite.health -= 3;
                            }
                        }
                        else if (MainCanvas.player.attackType == 0) {
                            if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                characterSprite.health -= 10;
                            }
                        }
                        else if (MainCanvas.shotTimer > 0) {
                            if ((characterSprite.kind != 5 || characterSprite.vulnerable) && (characterSprite.kind != 6 || !this.phaseOne)) {
                                characterSprite.health -= 30;
                            }
                            if (MainCanvas.attackMode == 1) {
                                MainCanvas.shotTimer = 0;
                            }
                        }
                        if (characterSprite.health <= 0) {
                            if (characterSprite.kind <= 6 && characterSprite.mode == 1) {
                                if (this.finalLevel && characterSprite.kind == 4) {
                                    MainCanvas.burstActive = true;
                                    MainCanvas.burstX = characterSprite.posX + 10;
                                    MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                    MainCanvas.burstType = 2;
                                }
                                else {
                                    final int roll = Math.abs(ScaledCanvas.random.nextInt() % 100);
                                    if (roll <= 50) {
                                        MainCanvas.burstActive = true;
                                        MainCanvas.burstX = characterSprite.posX + 10;
                                        MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                        MainCanvas.burstType = 0;
                                        this.burstCard = Math.abs(ScaledCanvas.random.nextInt() % 9);
                                    }
                                    else if (roll <= 60) {
                                        MainCanvas.burstActive = true;
                                        MainCanvas.burstX = characterSprite.posX + 10;
                                        MainCanvas.burstY = characterSprite.posY + characterSprite.frameHeight - 35;
                                        MainCanvas.burstType = 1;
                                    }
                                }
                            }
                            characterSprite.setState((byte)9);
                        }
                        else {
                            if (System.currentTimeMillis() - this.lastHitTime < 700L) {
                                ++MainCanvas.hitCombo;
                            }
                            else {
                                MainCanvas.hitCombo = 0;
                            }
                            this.lastHitTime = System.currentTimeMillis();
                            characterSprite.setState((byte)10);
                        }
                    }
                }
                // After 700 ms without a hit the count resets. This is checked for each on-screen
                // sprite.
                if (System.currentTimeMillis() - this.lastHitTime > 700L) {
                    MainCanvas.hitCombo = 0;
                }
            }
        }
    }
    
    // damage 为 0 时检查玩家拾取掉落物，否则检查玩家是否被攻击区域击中。
    public boolean checkHit(final int x, final int y, final int width, final int height, final int damage) {
        if (damage == 0) {
            if (MainCanvas.player.facing == 4) {
                if (x > MainCanvas.player.screenX - width && x < MainCanvas.player.screenX + 27 && y < MainCanvas.player.screenY + MainCanvas.player.frameHeight && y > MainCanvas.player.screenY - height) {
                    // Pickup effects: type 1 adds a life up to 99, type 0 adds the card up to 127,
                    // type 2 ends phaseOne, and anything else raises speedLevel up to 3.
                    if (MainCanvas.burstType == 1) {
                        if (MainCanvas.player.extraLives < 99) {
                            ++MainCanvas.player.extraLives;
                        }
                        else {
                            MainCanvas.player.extraLives = 99;
                        }
                    }
                    else if (MainCanvas.burstType == 0) {
                        if (this.cardCounts[this.burstCard] >= 127) {
                            this.cardCounts[this.burstCard] = 127;
                        }
                        else {
                            ++this.cardCounts[this.burstCard];
                        }
                    }
                    else if (MainCanvas.burstType == 2) {
                        this.phaseOne = false;
                    }
                    else if (MainCanvas.speedLevel < 3) {
                        ++MainCanvas.speedLevel;
                    }
                    if (MainCanvas.player.health > MainCanvas.player.maxHealth) {
                        MainCanvas.player.health = MainCanvas.player.maxHealth;
                    }
                    MainCanvas.savedHealth = MainCanvas.player.health;
                    MainCanvas.burstActive = false;
                    return true;
                }
            }
            else if (x > MainCanvas.player.screenX + MainCanvas.player.frameWidth - 27 - width && x < MainCanvas.player.screenX + MainCanvas.player.frameWidth && y < MainCanvas.player.screenY + MainCanvas.player.frameHeight && y > MainCanvas.player.screenY - height) {
                if (MainCanvas.burstType == 1) {
                    if (MainCanvas.player.extraLives < 99) {
                        ++MainCanvas.player.extraLives;
                    }
                    else {
                        MainCanvas.player.extraLives = 99;
                    }
                }
                else if (MainCanvas.burstType == 0) {
                    if (this.cardCounts[this.burstCard] >= 127) {
                        this.cardCounts[this.burstCard] = 127;
                    }
                    else {
                        ++this.cardCounts[this.burstCard];
                    }
                }
                else if (MainCanvas.burstType == 2) {
                    this.phaseOne = false;
                }
                else if (MainCanvas.speedLevel < 3) {
                    ++MainCanvas.speedLevel;
                }
                if (MainCanvas.player.health > MainCanvas.player.maxHealth) {
                    MainCanvas.player.health = MainCanvas.player.maxHealth;
                }
                MainCanvas.savedHealth = MainCanvas.player.health;
                MainCanvas.burstActive = false;
                return true;
            }
            return false;
        }
        // Damage applies only when canHit is set and the player is alive.
        if (this.canHit && MainCanvas.player.health > 0) {
            if (MainCanvas.player.facing == 4) {
                if (x > MainCanvas.player.screenX - width && x < MainCanvas.player.screenX + 27 && y < MainCanvas.player.screenY + MainCanvas.player.frameHeight && y > MainCanvas.player.screenY - height) {
                    this.canHit = false;
                    this.blinkTimer = 20;
                    MainCanvas.player.hurt = true;
                    // The knockback direction depends on which side of the player's centre the
                    // box's centre lies. Example: box centre to the right makes movingRight false.
                    if (x + width / 2 > MainCanvas.player.screenX + MainCanvas.player.frameWidth / 2) {
                        MainCanvas.player.movingRight = false;
                    }
                    else {
                        MainCanvas.player.movingRight = true;
                    }
                    MainCanvas.player.health -= damage;
                    // At zero health with lives left, a life is lost: the last one ends the game
                    // (16), otherwise health refills. With no lives left nothing more happens. A
                    // hit that leaves the player alive switches it to state 10.
                    if (MainCanvas.player.health <= 0) {
                        if (MainCanvas.player.extraLives > 0) {
                            --MainCanvas.player.extraLives;
                            if (MainCanvas.player.extraLives == 0) {
                                MainCanvas.gameState = 16;
                            }
                            else {
                                MainCanvas.player.health = MainCanvas.player.maxHealth;
                                MainCanvas.gameState = 15;
                            }
                        }
                    }
                    else {
                        MainCanvas.player.setState((byte)10);
                    }
                    return true;
                }
                return false;
            }
            if (x > MainCanvas.player.screenX + MainCanvas.player.frameWidth - 27 - width && x < MainCanvas.player.screenX + MainCanvas.player.frameWidth && y < MainCanvas.player.screenY + MainCanvas.player.frameHeight && y > MainCanvas.player.screenY - height) {
                this.canHit = false;
                this.blinkTimer = 20;
                MainCanvas.player.hurt = true;
                if (x + width / 2 > MainCanvas.player.screenX + MainCanvas.player.frameWidth / 2) {
                    MainCanvas.player.movingRight = false;
                }
                else {
                    MainCanvas.player.movingRight = true;
                }
                MainCanvas.player.health -= damage;
                if (MainCanvas.player.health <= 0) {
                    if (MainCanvas.player.extraLives > 0) {
                        --MainCanvas.player.extraLives;
                        if (MainCanvas.player.extraLives == 0) {
                            MainCanvas.gameState = 16;
                        }
                        else {
                            MainCanvas.player.health = MainCanvas.player.maxHealth;
                            MainCanvas.gameState = 15;
                        }
                    }
                }
                else {
                    MainCanvas.player.setState((byte)10);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // 按游戏状态绘制屏幕。
    protected void paint(final Graphics graphics) {
        switch (MainCanvas.gameState) {
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 116);
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, (128 - this.splashImage.getWidth()) / 2, (116 - this.splashImage.getHeight()) / 2, 20);
                }
                break;
            }
            case 1: {
                graphics.setColor(255);
                graphics.fillRect(0, 0, 128, 116);
                graphics.drawImage(this.titleImage, 0, 0, 20);
                // Only the highlighted item is drawn, centred at y 66 with a wave animation.
                this.drawWavyString(graphics, this.mainMenuItems[this.menuIndex], (128 - ScaledCanvas.font.stringWidth(this.mainMenuItems[this.menuIndex])) / 2, 66, 16777215, 255);
                break;
            }
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                this.infoMenu.paintGrid(graphics);
                break;
            }
            case 8: {
                if (this.loadingImage == null) {
                    this.loadingImage = MainCanvas.commonPack.getImage("/swk_w.png");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                graphics.setColor(16777215);
                graphics.drawString("加载中...", 5, 5, 20);
                // Only the caption is drawn until a script has set totalLines.
                if (this.totalLines <= 0) {
                    return;
                }
                graphics.drawRect(18, 59 + this.loadingImage.getHeight(), 94, 13);
                graphics.setColor(16711680);
                // The bar is 92 px wide at full progress. Example: scriptPos 10 of 40 lines fills
                // 23 px. The fill and the runner animation show only for scripts longer than 4
                // lines.
                this.barWidth = MainCanvas.scriptPos * 92 / this.totalLines;
                if (this.barWidth > 92) {
                    this.barWidth = 92;
                }
                if (this.totalLines > 4) {
                    graphics.fillRect(19, 60 + this.loadingImage.getHeight(), this.barWidth, 12);
                    this.drawClippedFrame(graphics, this.loadingImage, this.barWidth - 4, 56, MainCanvas.scriptPos % 2, 22, 30);
                }
                break;
            }
            case 15:
            case 23: {
                // Nothing is drawn from the map until a map has set its tile sizes.
                if (this.tileW != 0 && this.tileH != 0 && MainCanvas.gameState != 8) {
                    this.drawWorld(graphics);
                    this.drawSprites(graphics);
                }
                if (this.healPending && this.frameCount >= 6) {
                    this.healPending = false;
                    if (MainCanvas.player.walkFrames != null) {
                        MainCanvas.player.idleFrames[0] = MainCanvas.player.walkFrames[0];
                        MainCanvas.player.currentFrames = MainCanvas.player.walkFrames;
                    }
                    MainCanvas.player.setState((byte)0);
                }
                // The up and diagonal stabs move 12 steps and hit-test for 4 frames, then drop the
                // player into a fall from fallSteps 10.
                if (this.stabUpActive) {
                    if (this.frameCount < 4) {
                        this.applyCardMove(3, 12);
                        // The up stab is tested with the size of the first up frame, 5 px above
                        // the player.
                        this.hitTestSprites(MainCanvas.player.posX + MainCanvas.cameraX, MainCanvas.player.posY + MainCanvas.cameraY - 5, MainCanvas.player.upFrames[0].getWidth(), MainCanvas.player.upFrames[0].getHeight());
                    }
                    else {
                        this.stabUpActive = false;
                        MainCanvas.player.setState((byte)2);
                        MainCanvas.player.fallSteps = 10;
                    }
                }
                if (this.stabDiagActive) {
                    if (this.frameCount < 4) {
                        this.applyCardMove(3, 12);
                        this.applyCardMove(MainCanvas.player.facing, 12);
                        this.hitTestSprites(MainCanvas.player.posX + MainCanvas.cameraX, MainCanvas.player.posY + MainCanvas.cameraY + 10, MainCanvas.player.downFrames[0].getWidth(), MainCanvas.player.downFrames[0].getHeight());
                    }
                    else {
                        this.stabDiagActive = false;
                        MainCanvas.player.setState((byte)2);
                        MainCanvas.player.fallSteps = 10;
                    }
                }
                if (MainCanvas.dartsActive && this.dartImages != null) {
                    if (this.frameCount <= 8) {
                        // 三枚飞镖沿不同角度飞出（定点数方向向量，1024 为 1）
                        final int[] array = { 999, 707, 500 };
                        final int[] array2 = { 500, 707, 999 };
                        // Each frame a dart moves 16 px along its vector, an offset of v * 16 *
                        // frameCount / 1024. Example: at frame 4 with v = 707 the offset is 44 px.
                        // After frame 8 the darts end and the player returns to state 0.
                        this.drawX = MainCanvas.player.posX + MainCanvas.cameraX;
                        this.drawY = MainCanvas.player.posY + MainCanvas.cameraY;
                        if (MainCanvas.player.savedFacing == 4) {
                            graphics.drawImage(this.dartImages[1], this.drawX + (array[0] * (this.frameCount << 4) >> 10), this.drawY + (array2[0] * (this.frameCount << 4) >> 10), 20);
                            graphics.drawImage(this.dartImages[1], this.drawX + (array[1] * (this.frameCount << 4) >> 10), this.drawY + (array2[1] * (this.frameCount << 4) >> 10), 20);
                            graphics.drawImage(this.dartImages[1], this.drawX + (array[2] * (this.frameCount << 4) >> 10), this.drawY + (array2[2] * (this.frameCount << 4) >> 10), 20);
                            this.hitTestSprites(this.drawX + (array[0] * (this.frameCount << 4) >> 10), this.drawY + (array2[0] * (this.frameCount << 4) >> 10), this.dartImages[1].getWidth(), this.dartImages[0].getHeight());
                            this.hitTestSprites(this.drawX + (array[1] * (this.frameCount << 4) >> 10), this.drawY + (array2[1] * (this.frameCount << 4) >> 10), this.dartImages[1].getWidth(), this.dartImages[0].getHeight());
                            this.hitTestSprites(this.drawX + (array[2] * (this.frameCount << 4) >> 10), this.drawY + (array2[2] * (this.frameCount << 4) >> 10), this.dartImages[1].getWidth(), this.dartImages[0].getHeight());
                        }
                        else if (MainCanvas.player.savedFacing == 2) {
                            graphics.drawImage(this.dartImages[0], this.drawX - (array[0] * (this.frameCount << 4) >> 10), this.drawY + (array2[0] * (this.frameCount << 4) >> 10), 20);
                            graphics.drawImage(this.dartImages[0], this.drawX - (array[1] * (this.frameCount << 4) >> 10), this.drawY + (array2[1] * (this.frameCount << 4) >> 10), 20);
                            graphics.drawImage(this.dartImages[0], this.drawX - (array[2] * (this.frameCount << 4) >> 10), this.drawY + (array2[2] * (this.frameCount << 4) >> 10), 20);
                            this.hitTestSprites(this.drawX - (array[0] * (this.frameCount << 4) >> 10), this.drawY + (array2[0] * (this.frameCount << 4) >> 10), this.dartImages[0].getWidth(), this.dartImages[1].getHeight());
                            this.hitTestSprites(this.drawX - (array[1] * (this.frameCount << 4) >> 10), this.drawY + (array2[1] * (this.frameCount << 4) >> 10), this.dartImages[0].getWidth(), this.dartImages[1].getHeight());
                            this.hitTestSprites(this.drawX - (array[2] * (this.frameCount << 4) >> 10), this.drawY + (array2[2] * (this.frameCount << 4) >> 10), this.dartImages[0].getWidth(), this.dartImages[1].getHeight());
                        }
                    }
                    else {
                        MainCanvas.dartsActive = false;
                        MainCanvas.player.setState((byte)0);
                    }
                }
                // A card drop is a 17 x 25 card frame and any other drop a 22 x 26 icon frame.
                // Each is tested for pickup with its own size.
                if (MainCanvas.burstActive) {
                    if (MainCanvas.burstType == 0) {
                        this.drawClippedFrame(graphics, this.cardsImage, MainCanvas.burstX + MainCanvas.cameraX, MainCanvas.burstY + MainCanvas.cameraY, this.burstCard, 17, 25);
                        this.checkHit(MainCanvas.burstX + MainCanvas.cameraX, MainCanvas.burstY + MainCanvas.cameraY, 17, 25, 0);
                    }
                    else {
                        this.drawClippedFrame(graphics, this.iconImage, MainCanvas.burstX + MainCanvas.cameraX, MainCanvas.burstY + MainCanvas.cameraY, MainCanvas.burstType, 22, 26);
                        this.checkHit(MainCanvas.burstX + MainCanvas.cameraX, MainCanvas.burstY + MainCanvas.cameraY, 22, 26, 0);
                    }
                }
                this.drawStatus(graphics);
                this.drawCardBar(graphics);
                if (this.pauseMenu != null) {
                    this.pauseMenu.paintGrid(graphics);
                }
                // A hint stays visible for 41 frames after it is set.
                if (this.messageTimer <= 40 && this.messageLines != null) {
                    graphics.setFont(ScaledCanvas.font);
                    graphics.setColor(16711680);
                    for (int i = 0; i < this.messageLines.length; ++i) {
                        graphics.drawString(this.messageLines[i], 128 - ScaledCanvas.font.stringWidth(this.messageLines[i]) - 3, 20 + i * 16, 20);
                    }
                }
                // While more than 3 frames of a card-4 shot remain, the whole screen flashes red
                // and white on alternate frames.
                if (MainCanvas.attackMode == 3 && MainCanvas.shotTimer > 3) {
                    if (this.frameCount % 2 == 0) {
                        graphics.setColor(16711680);
                    }
                    else {
                        graphics.setColor(16777215);
                    }
                    graphics.fillRect(0, 0, 128, 116);
                }
                if (MainCanvas.shotTimer > 0 && MainCanvas.attackMode == 3) {
                    if (this.shotDir == 4) {
                        this.drawClippedFrame(graphics, this.attackRightImage, this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, this.frameCount % 2, 63, 47);
                        this.hitTestSprites(this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 63, 47);
                    }
                    else {
                        this.drawClippedFrame(graphics, this.attackLeftImage, this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, this.frameCount % 2, 63, 47);
                        this.hitTestSprites(this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 63, 47);
                    }
                    // The player is pushed 18 px with the shot each time paint runs, so this
                    // movement follows repaints, not run's ticks.
                    this.applyCardMove(MainCanvas.player.facing, 18);
                }
                if (MainCanvas.shotTimer > 0 && MainCanvas.attackMode == 4) {
                    if (this.shotDir == 4) {
                        graphics.drawImage(this.kickRightImage, this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 20);
                        this.hitTestSprites(this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 63, 29);
                    }
                    else {
                        graphics.drawImage(this.kickLeftImage, this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 20);
                        this.hitTestSprites(this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 63, 29);
                    }
                    this.applyCardMove(MainCanvas.player.facing, 18);
                }
                if (MainCanvas.shotTimer > 0 && MainCanvas.attackMode == 6) {
                    if (this.shotDir == 3) {
                        drawImageSafe(graphics, this.spinImage, this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY);
                        this.hitTestSprites(this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 27, 54);
                    }
                    // Facing was set to 3 for the spin, and savedFacing holds the real facing.
                    MainCanvas.player.facing = MainCanvas.player.savedFacing;
                }
                if (MainCanvas.shotTimer > 0 && MainCanvas.attackMode == 5) {
                    if (this.shotDir == 1) {
                        graphics.drawImage(this.downImage, MainCanvas.player.posX + MainCanvas.cameraX - 10, MainCanvas.player.posY + MainCanvas.cameraY, 20);
                        this.hitTestSprites(this.shotX + MainCanvas.cameraX, this.shotY + MainCanvas.cameraY, 37, 61);
                    }
                    // The downward strike keeps facing at 1. paint restores the stored facing each
                    // frame, and facing 4 breaks out of the switch at once.
                    if (MainCanvas.player.phase == 4) {
                        MainCanvas.player.facing = 4;
                        break;
                    }
                    if (MainCanvas.player.phase == 2) {
                        MainCanvas.player.facing = 2;
                    }
                }
                break;
            }
            case 16: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                graphics.setColor(16777215);
                graphics.drawString("游戏结束!", (128 - ScaledCanvas.font.stringWidth("游戏结束!")) / 2, 58, 20);
                graphics.drawString("按任意键返回!", (128 - ScaledCanvas.font.stringWidth("按任意键返回!")) / 2, 80, 0);
                break;
            }
            case 17: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                final String string = "恭喜您打败了最终";
                final String string2 = "boss！游戏结束！";
                this.drawOutlinedString(graphics, string, (128 - ScaledCanvas.font.stringWidth(string)) / 2, 20, 0, 16711680);
                this.drawOutlinedString(graphics, string2, (128 - ScaledCanvas.font.stringWidth(string2)) / 2, 40, 0, 16711680);
                this.drawOutlinedString(graphics, "按任意键返回!", (128 - ScaledCanvas.font.stringWidth("按任意键返回!")) / 2, 80, 0, 16711680);
                break;
            }
            // The card bag is drawn over the frozen world, with the slot bar on top.
            case 19: {
                this.drawWorld(graphics);
                this.drawSprites(graphics);
                this.drawStatus(graphics);
                if (this.cardMenu != null) {
                    this.cardMenu.paintGrid(graphics);
                }
                this.drawCardBar(graphics);
                break;
            }
            case 22: {
                if (this.textMenu != null) {
                    this.textMenu.paintGrid(graphics);
                }
                break;
            }
            // The sound menu sits over the title when opened from the title, and over the pause
            // menu during play.
            case 25: {
                if (this.pauseMenu == null) {
                    graphics.drawImage(this.titleImage, 0, 0, 20);
                }
                else {
                    this.pauseMenu.paintGrid(graphics);
                }
                if (this.soundMenu != null) {
                    this.soundMenu.paintGrid(graphics);
                }
                break;
            }
            case 28: {
                if (this.tradeMenu != null) {
                    this.tradeMenu.paintGrid(graphics);
                }
                break;
            }
        }
    }
    
    public void drawWorld(final Graphics graphics) {
        int shake = 0;
        // A background shorter than 128 px is bottom-aligned over a flat fill of the top 70 px.
        if (this.backgroundImage.getHeight() < 128) {
            graphics.setColor(4759800);
            graphics.fillRect(0, 0, 128, 70);
            graphics.drawImage(this.backgroundImage, 0, 116 - this.backgroundImage.getHeight(), 20);
        }
        else {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
        }
        // 震屏偏移
        if (this.shakeTimer > 0) {
            // The shake offset is random in (-maxShake, maxShake), because Java's % keeps the sign. It shrinks
            // over the last frames of shakeTimer, and the same offset shifts both x and y.
            int maxShake = 3;
            if (this.shakeTimer < 3) {
                maxShake = this.shakeTimer;
            }
            shake = ScaledCanvas.random.nextInt() % maxShake;
            --this.shakeTimer;
        }
        // The camera is negative, so shifting its negation finds the first visible tile. Example:
        // cameraX -40 gives startCol 2.
        this.startCol = -MainCanvas.cameraX >> 4;
        this.startRow = -MainCanvas.cameraY >> 4;
        // A 12 x 14 tile window is drawn, skipping indices outside the map and tile 0.
        for (int i = this.startRow; i < this.startRow + 14; ++i) {
            for (int j = this.startCol; j < this.startCol + 12; ++j) {
                if (i < MainCanvas.mapRows && j < MainCanvas.mapCols && i >= 0 && j >= 0) {
                    this.currentTile = this.tileIds[j][i];
                    if (this.currentTile != 0) {
                        // Tile t comes from column (t - 1) % tilesPerRow and row (t - 1) /
                        // tilesPerRow of the sheet. Example: with 8 tiles per row, tile 10 is cut
                        // from (16, 16).
                        graphics.drawRegion(this.tileImage, (this.currentTile - 1) % this.tilesPerRow << 4, (this.currentTile - 1) / this.tilesPerRow << 4, this.tileW, this.tileH, 0, (j << 4) + MainCanvas.cameraX + shake, (i << 4) + MainCanvas.cameraY + shake, 20);
                    }
                }
            }
        }
    }
    
    public void drawSprites(final Graphics graphics) {
        // 受伤后闪烁无敌
        if (this.blinkTimer > 0) {
            MainCanvas.player.visible = !MainCanvas.player.visible;
            --this.blinkTimer;
        }
        else if (MainCanvas.player.state != 13) {
            this.canHit = true;
            MainCanvas.player.visible = true;
        }
        if (MainCanvas.respawnPending) {
            if (MainCanvas.player.posX > 850) {
                this.scrollToSpawn(50, 1);
            }
            else {
                this.scrollToSpawn(3, 1);
            }
            MainCanvas.savedHealth = 100;
            this.blinkTimer = 20;
            MainCanvas.player.visible = true;
            MainCanvas.respawnPending = false;
        }
        CharacterSprite characterSprite = null;
        // Sprites are drawn from the last slot down, so the player in slot 0 is drawn on top.
        // Removing slot i only shifts higher slots, which are already done.
        for (int i = MainCanvas.spriteCount - 1; i >= 0; --i) {
            characterSprite = MainCanvas.sprites[i];
            if (this.isOnScreen(characterSprite)) {
                characterSprite.draw(graphics, MainCanvas.cameraX, MainCanvas.cameraY);
                if (characterSprite.id != 0 && characterSprite.state != 12) {
                    graphics.setColor(0);
                    // The enemy health bar is 28 px wide, scaled by health / maxHealth. Example:
                    // 15 of 30 gives 14 px.
                    graphics.drawRect(characterSprite.screenX + (characterSprite.frameWidth - 28) / 2, characterSprite.screenY - 7, 29, 5);
                    graphics.setColor(16711680);
                    graphics.fillRect(characterSprite.screenX + 1 + (characterSprite.frameWidth - 28) / 2, characterSprite.screenY - 6, 28, 4);
                    graphics.setColor(16776960);
                    graphics.fillRect(characterSprite.screenX + 1 + (characterSprite.frameWidth - 28) / 2, characterSprite.screenY - 6, 28 * characterSprite.health / characterSprite.maxHealth, 4);
                }
            }
            else if (characterSprite.id == 0) {
                characterSprite.draw(graphics, MainCanvas.cameraX, MainCanvas.cameraY);
            }
            // Enemies whose feet reach within 3 px of the map bottom are killed and removed.
            if (characterSprite.posY + characterSprite.frameHeight >= this.tileH * MainCanvas.mapRows - 3 && i != 0) {
                characterSprite.health = 0;
                characterSprite.visible = false;
                removeSprite(characterSprite.id);
            }
            if (characterSprite.mode == 2 && characterSprite.health <= 0) {
                characterSprite.flying = false;
            }
        }
    }
    
    public void drawStatus(final Graphics graphics) {
        graphics.drawImage(this.barImage, 30, 5, 20);
        this.drawClippedFrame(graphics, this.iconImage, 3, 3, 3, 22, 26);
        // Lives show as one digit up to 9 and two digits up to 99.
        if (MainCanvas.player.extraLives <= 9) {
            this.drawClippedFrame(graphics, this.digitImage, 32, 20, MainCanvas.player.extraLives, 6, 7);
        }
        else if (MainCanvas.player.extraLives <= 99) {
            this.drawClippedFrame(graphics, this.digitImage, 32, 20, MainCanvas.player.extraLives / 10, 6, 7);
            this.drawClippedFrame(graphics, this.digitImage, 40, 20, MainCanvas.player.extraLives % 10, 6, 7);
        }
        if (MainCanvas.player.health < 0) {
            MainCanvas.player.health = 0;
        }
        // The 37 px bar is scaled against 100, not maxHealth. Example: health 50 keeps 18 px and
        // blacks out 19.
        final int health = 37 * MainCanvas.player.health / 100;
        graphics.setColor(0);
        graphics.fillRect(31 + health, 6, 37 - health, 4);
    }
    
    /**
     * Slots are drawn 20 px apart at x 3, 23 and 43: an empty frame first, then the card if any.
     * In the bag, a yellow outline marks cardSlot.
     */
    public void drawCardBar(final Graphics graphics) {
        this.drawClippedFrame(graphics, this.iconImage, 3, 89, 0, 17, 25);
        this.drawClippedFrame(graphics, this.iconImage, 23, 89, 0, 17, 25);
        this.drawClippedFrame(graphics, this.iconImage, 43, 89, 0, 17, 25);
        if (this.slotCards[0] >= 0) {
            this.drawClippedFrame(graphics, this.cardsImage, 3, 89, this.slotCards[0], 17, 25);
        }
        if (this.slotCards[1] >= 0) {
            this.drawClippedFrame(graphics, this.cardsImage, 23, 89, this.slotCards[1], 17, 25);
        }
        if (this.slotCards[2] >= 0) {
            this.drawClippedFrame(graphics, this.cardsImage, 43, 89, this.slotCards[2], 17, 25);
        }
        if (MainCanvas.gameState == 19) {
            graphics.setColor(16776960);
            graphics.drawRoundRect(2 + 20 * this.cardSlot, 88, 17, 25, 5, 5);
        }
    }
    
    // 检查精灵沿当前方向移动一步后碰撞盒的九个点是否都在可通行格子内。
    public boolean canOccupy(final CharacterSprite characterSprite) {
        // This guard reads the player's position and facing, not the argument's.
        if (MainCanvas.player.screenX > 128 - MainCanvas.player.frameWidth && MainCanvas.player.facing == 4) {
            return false;
        }
        this.collisionCell = -1;
        this.blockedFlag = false;
        // (n2, n3) is the hit box corner at posX + moveStep, posY + hitW, spanning hitH across and
        // landOffset down. (n4, n5) is the frame origin for the map bounds check. Both are shifted
        // by moveSpeed along the aim: 1 down, 2 left, 3 up, 4 right.
        int n2 = characterSprite.posX + characterSprite.moveStep;
        int n3 = characterSprite.posY + characterSprite.hitW;
        int n4 = characterSprite.posX;
        int n5 = characterSprite.posY;
        switch (characterSprite.aimMode) {
            case 1: {
                n3 += characterSprite.moveSpeed;
                n5 += characterSprite.moveSpeed;
                break;
            }
            case 2: {
                n2 -= characterSprite.moveSpeed;
                n4 -= characterSprite.moveSpeed;
                break;
            }
            case 3: {
                n3 -= characterSprite.moveSpeed;
                n5 -= characterSprite.moveSpeed;
                break;
            }
            case 4: {
                n2 += characterSprite.moveSpeed;
                n4 += characterSprite.moveSpeed;
                break;
            }
        }
        // The whole frame must stay inside the map. Then the box's four corners, four edge
        // midpoints and centre must all be free cells.
        if (n4 >= 0 && n5 >= 0 && n4 + characterSprite.frameWidth < MainCanvas.mapCols * this.tileW && n5 + characterSprite.frameHeight < MainCanvas.mapRows * this.tileH) {
            this.collisionCell = this.cellIndex(n2 + characterSprite.hitH / 2, n3);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2 + characterSprite.hitH / 2, n3 + characterSprite.landOffset);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2, n3 + characterSprite.landOffset / 2);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2 + characterSprite.hitH, n3 + characterSprite.landOffset / 2);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2, n3);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2 + characterSprite.hitH, n3);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2 + characterSprite.hitH, n3 + characterSprite.landOffset);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2, n3 + characterSprite.landOffset);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.collisionCell = this.cellIndex(n2 + characterSprite.hitH / 2, n3 + characterSprite.landOffset / 2);
            if (!isFreeCell(this.collisionCell)) {
                this.blockedFlag = true;
                return false;
            }
            return true;
        }
        // A move outside the map fails, and for the player blockedIndex is reset to -1.
        if (characterSprite.id == 0) {
            MainCanvas.blockedIndex = -1;
        }
        return false;
    }
    
    public void moveSpriteDir(final CharacterSprite characterSprite, final int direction, final int steps) {
        // aimMode is overwritten with direction and stays so. Each of the steps moves moveSpeed px when
        // free; a blocked step is skipped.
        characterSprite.aimMode = (byte)direction;
        for (int i = 0; i < steps; ++i) {
            if (this.canOccupy(characterSprite)) {
                switch (characterSprite.aimMode) {
                    case 1: {
                        characterSprite.posY += characterSprite.moveSpeed;
                        break;
                    }
                    case 2: {
                        characterSprite.posX -= characterSprite.moveSpeed;
                        break;
                    }
                    case 3: {
                        characterSprite.posY -= characterSprite.moveSpeed;
                        break;
                    }
                    case 4: {
                        characterSprite.posX += characterSprite.moveSpeed;
                        break;
                    }
                }
            }
        }
    }
    
    // 地图数据中负值表示不可通行。
    public static boolean isFreeCell(final int cell) {
        for (int i = 0; i < MainCanvas.collisionLayers; ++i) {
            if (MainCanvas.levelData[cell * 2 + i + 4] < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The result is a row-major index. Example: with 16 px tiles and 50 columns, point (40, 33) is
     * row 2, column 2, giving 102.
     */
    public int cellIndex(final int x, final int y) {
        return y / this.tileH * MainCanvas.mapCols + x / this.tileW;
    }
    
    /**
     * The view spans -cameraX to -cameraX + 128 and -cameraY to -cameraY + 116 in map coordinates.
     * A sprite counts when its frame overlaps that span.
     */
    public boolean isOnScreen(final CharacterSprite characterSprite) {
        return characterSprite.posX + characterSprite.frameWidth > Math.abs(MainCanvas.cameraX) && characterSprite.posY + characterSprite.frameHeight > Math.abs(MainCanvas.cameraY) && characterSprite.posX < Math.abs(MainCanvas.cameraX) + 128 && characterSprite.posY < Math.abs(MainCanvas.cameraY) + 116;
    }
    
    /**
     * The camera may follow only after the player's centre has passed the screen centre (64, 58)
     * in the travel direction. Example: moving right with centre x 70 is allowed, while centre x
     * 50 keeps the player moving on screen.
     */
    public boolean canScrollTowards(final int direction) {
        final int centreX = MainCanvas.player.moveX + MainCanvas.player.frameWidth / 2;
        final int centreY = MainCanvas.player.moveY + MainCanvas.player.frameHeight / 2;
        final int screenCentreX = 64;
        final int screenCentreY = 58;
        if (direction == 2) {
            if (centreX < screenCentreX) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (centreX > screenCentreX) {
                return false;
            }
            return true;
        }
        if (direction == 3) {
            if (centreY < screenCentreY) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (centreY > screenCentreY) {
                return false;
            }
            return true;
        }
        return true;
    }
    
    public boolean tryScroll(final int direction, final int step) {
        CharacterSprite characterSprite = null;
        // While an on-screen kind-5 sprite is alive left of the player, or the player's posX is
        // beyond 80, the view does not scroll.
        for (int i = MainCanvas.spriteCount - 1; i >= 1; --i) {
            characterSprite = MainCanvas.sprites[i];
            if (this.isOnScreen(characterSprite) && characterSprite.kind == 5 && ((characterSprite.screenX < MainCanvas.player.screenX && characterSprite.health > 0) || MainCanvas.player.posX > 80)) {
                return false;
            }
        }
        switch (direction) {
            case 1: {
                if (MainCanvas.cameraY < 0) {
                    MainCanvas.cameraY += step;
                    return true;
                }
                return false;
            }
            case 2: {
                // Both sides carry the same step, so this allows a scroll while cameraX is above
                // 128 minus the map width. Example: 50 columns of 16 px allow it down to -672.
                if (MainCanvas.cameraX - step > 128 - MainCanvas.mapCols * this.tileW - step) {
                    MainCanvas.cameraX -= step;
                    return true;
                }
                return false;
            }
            case 3: {
                if (MainCanvas.cameraY - step > 116 - MainCanvas.mapRows * this.tileH - step) {
                    MainCanvas.cameraY -= step;
                    return true;
                }
                return false;
            }
            case 4: {
                if (MainCanvas.cameraX < 0) {
                    MainCanvas.cameraX += step;
                    return true;
                }
                return false;
            }
            // Other direction codes report success without moving anything.
            default: {
                return true;
            }
        }
    }
    
    /**
     * The camera scrolls and the player's stepMove runs when allowed. Otherwise the player moves
     * on screen through tryMove, bounded by the 128 x 116 screen.
     */
    private void scrollView(final int direction) {
        if (this.canScrollTowards(direction)) {
            if (this.tryScroll(direction, MainCanvas.player.moveSpeed)) {
                MainCanvas.player.stepMove(direction);
            }
            else {
                MainCanvas.player.tryMove(direction, 0, 0, 128, 116);
            }
        }
        else {
            MainCanvas.player.tryMove(direction, 0, 0, 128, 116);
        }
    }
    
    private void scrollViewAlt(final int direction) {
        if (this.canScrollTowards(direction)) {
            if (this.tryScroll(direction, MainCanvas.player.moveSpeed)) {
                MainCanvas.player.stepMove(direction);
            }
            else {
                MainCanvas.player.tryMove(direction, 0, 0, 128, 116);
            }
        }
        else {
            MainCanvas.player.tryMove(direction, 0, 0, 128, 116);
        }
    }
    
    /**
     * canScrollLeft and canScrollRight bound the player's screen x: facing right between 42 and
     * 50, facing left between 90 and 98. adjustCamera moves the camera when the player leaves that
     * band.
     */
    public boolean canScrollLeft() {
        if (MainCanvas.player.facing == 4) {
            if (MainCanvas.player.screenX > 50) {
                return false;
            }
        }
        else if (MainCanvas.player.facing == 2 && MainCanvas.player.screenX < 90) {
            return false;
        }
        return true;
    }
    
    public boolean canScrollRight() {
        if (MainCanvas.player.facing == 4) {
            if (MainCanvas.player.screenX < 42) {
                return false;
            }
        }
        else if (MainCanvas.player.facing == 2 && MainCanvas.player.screenX > 98) {
            return false;
        }
        return true;
    }
    
    /**
     * True within 32 px of the anchor x: 46 when facing right, 94 when facing left.
     */
    public boolean isNearLeftEdge() {
        if (MainCanvas.player.facing == 4) {
            if (Math.abs(MainCanvas.player.screenX - 46) < 32) {
                return true;
            }
        }
        else if (MainCanvas.player.facing == 2 && Math.abs(MainCanvas.player.screenX - 94) < 32) {
            return true;
        }
        return false;
    }
    
    public void adjustCamera() {
        // Step per call: 10 + moveSpeed while walking, fallSpeed + 4 in state 7, else 10. Near the
        // anchor it drops to a quarter of the distance. Example: facing right at screen x 30 gives
        // 16 / 4 = 4.
        int step;
        switch (MainCanvas.player.state) {
            case 3: {
                step = 10 + MainCanvas.player.moveSpeed;
                break;
            }
            case 7: {
                step = MainCanvas.player.fallSpeed + 4;
                break;
            }
            default: {
                step = 10;
                if (this.isNearLeftEdge()) {
                    if (MainCanvas.player.facing == 2) {
                        step = Math.abs(MainCanvas.player.screenX - 94) >> 2;
                        break;
                    }
                    step = Math.abs(MainCanvas.player.screenX - 46) >> 2;
                }
                break;
            }
        }
        if (MainCanvas.player.facing == 4) {
            if (MainCanvas.cameraX > 128 - MainCanvas.mapCols * this.tileW && !this.canScrollLeft()) {
                MainCanvas.cameraX -= step;
            }
            if (MainCanvas.cameraX <= -step && !this.canScrollRight()) {
                MainCanvas.cameraX += step;
            }
        }
        else if (MainCanvas.player.facing == 2) {
            if (MainCanvas.cameraX <= -step && !this.canScrollLeft()) {
                MainCanvas.cameraX += step;
            }
            if (MainCanvas.cameraX > 128 - MainCanvas.mapCols * this.tileW && !this.canScrollRight()) {
                MainCanvas.cameraX -= step;
            }
        }
    }
    
    // 把玩家放到第 col 列、第 row 行，并让镜头跟随。
    public void scrollToSpawn(final int col, final int row) {
        // The player is walked from the map origin one pixel per step so the camera follows
        // exactly as in play; col is in columns and row in rows. Example: column 50 with 16 px tiles
        // takes 800 steps. moveSpeed is restored afterwards, and the script is held meanwhile.
        MainCanvas.scriptState = 4;
        MainCanvas.cameraY = 0;
        MainCanvas.cameraX = 0;
        MainCanvas.player.reset();
        MainCanvas.player.phase = 1;
        final int moveSpeed = MainCanvas.player.moveSpeed;
        MainCanvas.player.moveSpeed = 1;
        for (int i = 0; i < col * this.tileW; ++i) {
            this.scrollView(2);
        }
        for (int j = 0; j < row * this.tileH; ++j) {
            this.scrollView(3);
        }
        MainCanvas.player.moveSpeed = moveSpeed;
        MainCanvas.scriptState = 3;
    }
    
    public void showTextTransition(final String text, final int duration, final boolean animated) {
        // duration is the display time in ms. Text wraps at 88 px, and at most 4 rows show at once, but
        // the vertical position uses the full line count.
        this.transitionLimit = duration;
        MainCanvas.wrappedLines = wrapText(text, 88);
        int length = MainCanvas.wrappedLines.length;
        if (length >= 5) {
            length = 4;
        }
        (this.textMenu = new GridMenu(null, MainCanvas.wrappedLines, 8, (116 - MainCanvas.wrappedLines.length * 17) / 2 + 30, length, 1, 102)).enabled = false;
        this.textMenu.animated = animated;
        this.textMenu.setActive(true);
        this.textMenu.centerHorizontally();
        this.textMenu.showFrame = true;
        // The current state is kept so endTextTransition can return to it. scriptState 4 holds the script
        // until then, so a '4' line pauses the script for the whole display time.
        this.returnState = MainCanvas.gameState;
        MainCanvas.gameState = 22;
        MainCanvas.scriptState = 4;
    }
    
    // 释放游戏资源并返回主菜单。
    public void resetToTitle() {
        // The loading screen shows while everything is freed. loadedPath is set to " " so the next
        // game reopens its archive. The player object stays, but all its frame arrays are released
        // before the title reloads its own assets.
        MainCanvas.gameState = 8;
        this.repaintCanvas();
        this.loadedPath = " ";
        if (this.tileImage != null) {
            this.tileImage = null;
        }
        if (this.scriptNames != null) {
            this.scriptNames = null;
        }
        clearImageCache();
        if (MainCanvas.levelData != null) {
            MainCanvas.levelData = null;
        }
        if (this.pauseMenu != null) {
            this.pauseMenu = null;
        }
        MainCanvas.resourcePack = null;
        System.gc();
        if (this.backgroundImage != null) {
            this.backgroundImage = null;
        }
        if (this.cardsImage != null) {
            this.cardsImage = null;
        }
        if (this.cardFrames != null) {
            this.cardFrames = null;
        }
        if (this.borderTiles != null) {
            this.borderTiles = null;
        }
        if (this.attackRightImage != null) {
            this.attackRightImage = null;
        }
        if (this.attackLeftImage != null) {
            this.attackLeftImage = null;
        }
        if (this.kickRightImage != null) {
            this.kickRightImage = null;
        }
        if (this.kickLeftImage != null) {
            this.kickLeftImage = null;
        }
        if (this.downImage != null) {
            this.downImage = null;
        }
        if (this.spinImage != null) {
            this.spinImage = null;
        }
        if (this.barImage != null) {
            this.barImage = null;
        }
        if (this.digitImage != null) {
            this.digitImage = null;
        }
        if (this.iconImage != null) {
            this.iconImage = null;
        }
        if (this.loadingImage != null) {
            this.loadingImage = null;
        }
        if (this.smokeRightImage != null) {
            this.smokeRightImage = null;
        }
        if (this.smokeLeftImage != null) {
            this.smokeLeftImage = null;
        }
        System.gc();
        if (MainCanvas.player.standFrames != null) {
            MainCanvas.player.standFrames = null;
        }
        if (MainCanvas.player.standAltFrames != null) {
            MainCanvas.player.standAltFrames = null;
        }
        if (MainCanvas.player.walkAltFrames != null) {
            MainCanvas.player.walkAltFrames = null;
        }
        if (MainCanvas.player.attackAltFrames2 != null) {
            MainCanvas.player.attackAltFrames2 = null;
        }
        if (MainCanvas.player.dropFrames != null) {
            MainCanvas.player.dropFrames = null;
        }
        if (MainCanvas.player.endAltFrames != null) {
            MainCanvas.player.endAltFrames = null;
        }
        if (MainCanvas.player.hurtFrames != null) {
            MainCanvas.player.hurtFrames = null;
        }
        if (MainCanvas.player.currentFrames != null) {
            MainCanvas.player.currentFrames = null;
        }
        if (MainCanvas.player.hurtAltFrames != null) {
            MainCanvas.player.hurtAltFrames = null;
        }
        if (MainCanvas.player.jumpFrames != null) {
            MainCanvas.player.jumpFrames = null;
        }
        if (MainCanvas.player.attackFrames != null) {
            MainCanvas.player.attackFrames = null;
        }
        if (MainCanvas.player.jumpAltFrames != null) {
            MainCanvas.player.jumpAltFrames = null;
        }
        if (MainCanvas.player.upFrames != null) {
            MainCanvas.player.upFrames = null;
        }
        if (MainCanvas.player.fallFrames != null) {
            MainCanvas.player.fallFrames = null;
        }
        if (MainCanvas.player.downFrames != null) {
            MainCanvas.player.downFrames = null;
        }
        if (MainCanvas.player.fallAltFrames != null) {
            MainCanvas.player.fallAltFrames = null;
        }
        if (MainCanvas.player.deathFrames != null) {
            MainCanvas.player.deathFrames = null;
        }
        if (MainCanvas.player.deathAltFrames != null) {
            MainCanvas.player.deathAltFrames = null;
        }
        if (MainCanvas.player.chargeFrames != null) {
            MainCanvas.player.chargeFrames = null;
        }
        if (MainCanvas.player.endFrames != null) {
            MainCanvas.player.endFrames = null;
        }
        if (MainCanvas.player.chargeAltFrames != null) {
            MainCanvas.player.chargeAltFrames = null;
        }
        if (MainCanvas.player.slideFrames != null) {
            MainCanvas.player.slideFrames = null;
        }
        if (MainCanvas.player.idleFrames != null) {
            MainCanvas.player.idleFrames = null;
        }
        if (MainCanvas.player.slideAltFrames != null) {
            MainCanvas.player.slideAltFrames = null;
        }
        if (MainCanvas.player.walkFrames != null) {
            MainCanvas.player.walkFrames = null;
        }
        if (MainCanvas.player.fireFrames != null) {
            MainCanvas.player.fireFrames = null;
        }
        if (MainCanvas.player.fireAltFrames != null) {
            MainCanvas.player.fireAltFrames = null;
        }
        System.gc();
        this.showMainMenu();
    }
    
    /**
     * The sprite takes the next serial as its id and starts at col * tileW, row * tileH. Example:
     * column 5, row 3 with 16 px tiles gives (80, 48). The script is left running (3) afterwards.
     */
    public CharacterSprite addSprite(final int kind, final int direction, final int col, final int row) {
        ++this.spriteSerial;
        MainCanvas.scriptState = 4;
        ++MainCanvas.spriteCount;
        MainCanvas.sprites[MainCanvas.spriteCount - 1] = new CharacterSprite(kind, this.spriteSerial);
        MainCanvas.sprites[MainCanvas.spriteCount - 1].setAimMode(direction);
        MainCanvas.sprites[MainCanvas.spriteCount - 1].posX = col * this.tileW;
        MainCanvas.sprites[MainCanvas.spriteCount - 1].posY = row * this.tileH;
        MainCanvas.scriptState = 3;
        return MainCanvas.sprites[MainCanvas.spriteCount - 1];
    }
    
    /**
     * Later sprites shift down one slot, keeping the array packed in order. The freed last slot is
     * nulled.
     */
    public static void removeSprite(final int id) {
        MainCanvas.blockedIndex = -1;
        for (int i = findSpriteSlot(id); i < MainCanvas.spriteCount - 1; ++i) {
            MainCanvas.sprites[i] = MainCanvas.sprites[i + 1];
        }
        MainCanvas.sprites[MainCanvas.spriteCount - 1] = null;
        --MainCanvas.spriteCount;
    }
    
    /**
     * An id with no sprite gives slot -1, and the resulting array error is caught and turned into
     * null.
     */
    public CharacterSprite getSpriteById(final int id) {
        try {
            final int slot = findSpriteSlot(id);
            return MainCanvas.sprites[slot];
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * A linear search over the live slots. The player's id 0 is in slot 0.
     */
    public static int findSpriteSlot(final int id) {
        for (int i = 0; i < MainCanvas.spriteCount; ++i) {
            if (MainCanvas.sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }
    
    public void beginLoading(final String s) {
        // frameCount restarts, and inputLocked blocks input until resumeGame.
        this.frameCount = 0;
        MainCanvas.gameState = 8;
        ScaledCanvas.inputLocked = true;
        this.repaintCanvas();
    }
    
    public void resumeGame() {
        // The saved position and variable values are applied once after a load, after the level
        // script has rebuilt the map and defined its variables.
        if (this.restorePending) {
            this.restorePending = false;
            MainCanvas.cameraX = this.savedCameraX;
            MainCanvas.cameraY = this.savedCameraY;
            MainCanvas.player.posX = this.savedPosX;
            MainCanvas.player.posY = this.savedPosY;
            MainCanvas.player.moveX = this.savedMoveX;
            MainCanvas.player.moveY = this.savedMoveY;
            MainCanvas.player.aimMode = this.savedAimMode;
            for (int i = 0; i < this.savedVariables.length && i < MainCanvas.variables.size(); ++i) {
                ((LabelEntry)MainCanvas.variables.elementAt(i)).value = this.savedVariables[i];
            }
        }
        if (MainCanvas.player.health < 0) {
            MainCanvas.player.health = 0;
        }
        // Play resumes and input unlocks whether or not a save was restored.
        MainCanvas.gameState = 15;
        ScaledCanvas.inputLocked = false;
    }
    
    /**
     * Replaces both lists with new empty ones.
     */
    public void initLists() {
        MainCanvas.variables = new Vector();
        MainCanvas.scriptLines = new Vector();
    }
    
    // 读取脚本文件并按 '\r' 拆分成行；资源包中没有时从公共资源包读取。
    protected boolean loadScript(ResourceArchive resourceArchive, final String loadedFile) {
        this.totalLines = 0;
        if (loadedFile == null) {
            return false;
        }
        // A name missing from the given archive is read from commonPack.
        if (resourceArchive.indexOf(loadedFile) < 0) {
            resourceArchive = MainCanvas.commonPack;
        }
        MainCanvas.scriptState = 4;
        this.loadedFile = loadedFile;
        // The appended '\r' makes sure the last line is emitted. Each line keeps its leading '\r',
        // and the trim removes it along with any '\n' from "\r\n" endings. Blank lines are
        // dropped.
        final String string = resourceArchive.getString(loadedFile) + '\r';
        int n = 0;
        MainCanvas.scriptPos = 0;
        MainCanvas.scriptLines.removeAllElements();
        for (int i = 0; i < string.length(); ++i) {
            if (string.charAt(i) == '\r') {
                final String line = new String(string.substring(n, i).trim());
                n = i;
                if (line.trim().length() > 0) {
                    // The loading bar counts lines up to the first '4' or 'I' line. Example: three
                    // lines before a '4' line give totalLines 3.
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && this.totalLines == 0) {
                        this.totalLines = MainCanvas.scriptLines.size();
                    }
                    MainCanvas.scriptLines.addElement(line);
                }
            }
        }
        if (this.totalLines == 0) {
            this.totalLines = MainCanvas.scriptLines.size();
        }
        System.gc();
        MainCanvas.scriptState = 3;
        return true;
    }
    
    /**
     * The name must already be defined by a '7' line.
     */
    private void setVariable(final String s, final int value) {
        ((LabelEntry)MainCanvas.variables.elementAt(this.findVariable(s))).value = value;
    }
    
    /**
     * Records the level archive as mapTitle for saving, marks the script idle, and then loads the
     * new script, which sets it running again.
     */
    private void runScript(final String s) {
        this.mapTitle = this.pendingLevel;
        MainCanvas.scriptState = 5;
        this.loadScript(MainCanvas.resourcePack, s);
    }
    
    // 执行一行脚本，首字符为命令。
    public final boolean executeLine(final String s) {
        // A line ending in ':' is a label and does nothing when reached.
        if (s.charAt(s.length() - 1) == ':') {
            return true;
        }
        // The first character is the command and the rest are comma-separated arguments. '0' spawn
        // col,row, '2' title, '3' map,tiles, '4' text,ms,animated, '6' run script, '7' define, '8'
        // assign, '9' branch, ':' goto, ';' end. Unknown commands are ignored.
        switch (s.charAt(0)) {
            case '0': {
                this.scrollToSpawn(this.getIntArg(s, 1), this.getIntArg(s, 2));
                break;
            }
            case '2': {
                this.resetToTitle();
                break;
            }
            case '3': {
                this.loadLevelData(this.getArg(s, 1), this.getArg(s, 2));
                break;
            }
            case '4': {
                // A missing or non-positive duration shows the text for 1000 ms.
                int duration = this.getIntArg(s, 2);
                if (duration <= 0) {
                    duration = 1000;
                }
                this.showTextTransition(this.getArg(s, 1), duration, this.getBoolArg(s, 3));
                break;
            }
            case '6': {
                this.runScript(this.getArg(s, 1));
                break;
            }
            case '7': { // 定义变量
                final String name = this.getArg(s, 1);
                final int value = this.getIntArg(s, 2);
                // Redefining an existing name keeps its current value.
                if (this.findVariable(name) == -1) {
                    final LabelEntry labelEntry = new LabelEntry();
                    labelEntry.name = name;
                    labelEntry.value = value;
                    MainCanvas.variables.addElement(labelEntry);
                }
                break;
            }
            case '8': { // 变量赋值与四则运算
                // Form "8name=a op b". The first operator found in the order + - * / % is used.
                // Each operand is a variable's value, or the number when that value is 0. Example:
                // "8hp=hp-5" with hp 20 stores 15. Without an operator, a variable is copied or a
                // number stored.
                final String[] operators = {"+", "-", "*", "/", "%"};
                final String expression = s.substring(1, s.length());
                final LabelEntry labelEntry = (LabelEntry)MainCanvas.variables.elementAt(this.findVariable(getField(expression, 1, "=").trim()));
                final int equalsIndex = expression.indexOf('=');
                int opIndex = 0;
                int op = -1;
                for (int i = 0; i < operators.length; ++i) {
                    opIndex = expression.indexOf(operators[i]);
                    if (opIndex >= 0) {
                        op = i;
                        break;
                    }
                }
                if (op >= 0) {
                    final String left = expression.substring(equalsIndex + 1, opIndex).trim();
                    final String right = expression.substring(opIndex + 1, expression.length()).trim();
                    int leftValue = this.getVariable(left);
                    if (leftValue == 0) {
                        leftValue = parseInt(left);
                    }
                    int rightValue = this.getVariable(right);
                    if (rightValue == 0) {
                        rightValue = parseInt(right);
                    }
                    int result = 0;
                    switch (op) {
                        case 0: {
                            result = leftValue + rightValue;
                            break;
                        }
                        case 1: {
                            result = leftValue - rightValue;
                            break;
                        }
                        case 2: {
                            result = leftValue * rightValue;
                            break;
                        }
                        case 3: {
                            // Division by zero leaves the result at 0, as does modulo by zero.
                            if (rightValue != 0) {
                                result = leftValue / rightValue;
                            }
                            break;
                        }
                        case 4: {
                            if (rightValue != 0) {
                                result = leftValue % rightValue;
                            }
                            break;
                        }
                    }
                    this.setVariable(labelEntry.name, result);
                    break;
                }
                final String value = expression.substring(equalsIndex + 1, expression.length()).trim();
                if (this.findVariable(value) >= 0) {
                    this.setVariable(labelEntry.name, this.getVariable(value));
                    break;
                }
                this.setVariable(labelEntry.name, parseInt(value));
                break;
            }
            case '9': { // 条件跳转；无跳转目标时跳过到 "a" 行
                if (this.evaluateCondition(this.getArg(s, 1))) {
                    this.jumpToLabel(this.getArg(s, 2));
                    break;
                }
                if (this.getArg(s, 2).length() > 0) {
                    break;
                }
                // A false condition with an empty label skips ahead to the line "a".
                // processScript's increment then continues after it.
                for (int pos = MainCanvas.scriptPos; pos < MainCanvas.scriptLines.size() && ((String)MainCanvas.scriptLines.elementAt(pos)).compareTo("a") != 0; ++pos) {
                    ++MainCanvas.scriptPos;
                }
                break;
            }
            case ':': {
                this.jumpToLabel(this.getArg(s, 1));
                break;
            }
            case ';': {
                // Ends the script: it goes idle and the position moves past the last line.
                MainCanvas.scriptState = 5;
                MainCanvas.scriptPos = MainCanvas.scriptLines.size();
                break;
            }
            case '<': {
                // Example: "<3,l,10,4" adds a kind-3 sprite aimed left (2) at column 10, row 4.
                this.addSprite(this.getIntArg(s, 1), this.parseDirection(this.getArg(s, 2).toLowerCase()), this.getIntArg(s, 3), this.getIntArg(s, 4));
                break;
            }
            case '>': {
                MainCanvas.player.setAimMode(this.parseDirection(this.getArg(s, 1).toLowerCase()));
                break;
            }
            case '@': {
                removeSprite(this.getIntArg(s, 1));
                break;
            }
            case 'C': {
                this.getSpriteById(this.getIntArg(s, 1)).active = this.getBoolArg(s, 2);
                break;
            }
            case 'H': {
                this.beginLoading(this.getArg(s, 1));
                break;
            }
            case 'I': {
                this.resumeGame();
                if (this.loadingImage != null) {
                    this.loadingImage = null;
                }
                break;
            }
            // 'M' opens an archive, 'H' shows the loading screen, 'I' resumes play and '@' removes
            // a sprite by id.
            case 'M': {
                this.loadLevel(this.getArg(s, 1));
                break;
            }
            case 'X': {
                // Each 'X' costs a life, queues a respawn for drawSprites and cuts a running
                // combo. At 0 lives the game ends.
                if (MainCanvas.player.extraLives > 0) {
                    --MainCanvas.player.extraLives;
                    MainCanvas.respawnPending = true;
                    MainCanvas.player.setState((byte)0);
                    if (this.comboActive) {
                        this.comboActive = false;
                        for (int i = 0; i <= this.cardSlot; ++i) {
                            this.slotCards[i] = -1;
                        }
                    }
                }
                if (MainCanvas.player.extraLives == 0) {
                    MainCanvas.gameState = 16;
                }
                break;
            }
        }
        // The canvas repaints after every executed line.
        this.repaintCanvas();
        return true;
    }
    
    // 方向文字转方向码：l=2, r=4, u=3, 其它=1。
    public int parseDirection(final String s) {
        final char charAt = s.charAt(0);
        if (charAt == 'l') {
            return 2;
        }
        if (charAt == 'r') {
            return 4;
        }
        if (charAt == 'u') {
            return 3;
        }
        return 1;
    }
    
    // 计算 "变量<值"、"变量=值"、"变量>值"、"变量!值" 形式的条件。
    public final boolean evaluateCondition(final String s) {
        // The first operator found in the order < = > ! splits the text. The left side is a
        // variable name (unknown names read 0), and the right side a number (non-numbers read 0).
        // Example: "gold>5" with gold 7 is true.
        final String[] operators = {"<", "=", ">", "!"};
        int op = 0;
        int index = 0;
        for (int i = 0; i < operators.length; ++i) {
            index = s.indexOf(operators[i]);
            if (index >= 0) {
                op = i;
                break;
            }
        }
        // Text without an operator is false.
        if (index < 0) {
            return false;
        }
        final int left = this.getVariable(s.substring(0, index));
        final int right = parseInt(s.substring(index + 1, s.length()));
        switch (op) {
            case 0: {
                return left < right;
            }
            case 1: {
                return left == right;
            }
            case 2: {
                return left > right;
            }
            case 3: {
                return left != right;
            }
            default: {
                return true;
            }
        }
    }
    
    // 跳转到 "标签:" 所在行。
    public final void jumpToLabel(final String s) {
        // The label is matched case-insensitively. An unknown label leaves the position unchanged,
        // so the script just continues.
        final String label = s.toLowerCase();
        for (int i = 0; i < MainCanvas.scriptLines.size(); ++i) {
            if (((String)MainCanvas.scriptLines.elementAt(i)).toLowerCase().compareTo(label + ":") == 0) {
                MainCanvas.scriptPos = i;
                break;
            }
        }
    }
    
    public final int findVariable(final String s) {
        final String name = s.toLowerCase();
        // Script variables live in variables as LabelEntry objects.
        for (int i = 0; i < MainCanvas.variables.size(); ++i) {
            if (((LabelEntry)MainCanvas.variables.elementAt(i)).name.toLowerCase().compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Unknown names give 0, the same as a variable holding 0.
     */
    public final int getVariable(final String s) {
        final String name = s.toLowerCase();
        for (int i = 0; i < MainCanvas.variables.size(); ++i) {
            final LabelEntry labelEntry = (LabelEntry)MainCanvas.variables.elementAt(i);
            if (labelEntry.name.toLowerCase().compareTo(name) == 0) {
                return labelEntry.value;
            }
        }
        return 0;
    }
    
    // 取脚本行中第 i 个以逗号分隔的参数。
    public final String getArg(final String s, final int i) {
        try {
            final String args = new String(s.substring(1, s.length()).trim());
            return getField(args + ",", i, ",");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Only "true", in any case, is true. Anything else, including a missing field, is false.
     */
    public final boolean getBoolArg(final String s, final int i) {
        try {
            if (this.getArg(s, i).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    // 参数是变量名时取变量值，否则按数字解析。
    public final int getIntArg(final String s, final int i) {
        try {
            final String arg = this.getArg(s, i).trim();
            if (this.findVariable(arg) >= 0) {
                return this.getVariable(arg);
            }
            return parseInt(arg);
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * The line joins the end of the queue and runs after the lines already there.
     */
    public final void addScriptLine(final String s) {
        MainCanvas.scriptLines.addElement(s);
    }
    
    // 每帧执行一行脚本。
    public final void processScript() {
        if (MainCanvas.scriptState == 3) {
            if (MainCanvas.scriptPos < MainCanvas.scriptLines.size()) {
                this.executeLine((String)MainCanvas.scriptLines.elementAt(MainCanvas.scriptPos));
                ++MainCanvas.scriptPos;
            }
            else {
                MainCanvas.scriptState = 5;
                MainCanvas.scriptLines.removeAllElements();
                this.totalLines = 0;
            }
        }
    }
    
    // 用边框图块绘制一个带边框的矩形。
    public void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(10044416);
        graphics.fillRect(x, y, width, height);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setClip(x - 3, y, width - 4, height);
        for (int i = 0; i < width / this.borderTiles[1].getWidth() + 1; ++i) {
            drawImageSafe(graphics, this.borderTiles[1], x + this.borderTiles[1].getWidth() * i + 4, y);
            drawImageSafe(graphics, this.borderTiles[7], x + this.borderTiles[1].getWidth() * i + 4, y + height - this.borderTiles[7].getHeight());
        }
        graphics.setClip(x, y + 3, width, height - 6);
        for (int j = 0; j < height / this.borderTiles[3].getHeight() + 1; ++j) {
            drawImageSafe(graphics, this.borderTiles[3], x, y + this.borderTiles[3].getHeight() * j);
            drawImageSafe(graphics, this.borderTiles[5], x + width - this.borderTiles[5].getWidth(), y + this.borderTiles[5].getHeight() * j);
        }
        graphics.setClip(0, 0, 128, 116);
        drawImageSafe(graphics, this.borderTiles[0], x, y);
        drawImageSafe(graphics, this.borderTiles[2], x + width - this.borderTiles[2].getWidth(), y);
        drawImageSafe(graphics, this.borderTiles[6], x, y + height - this.borderTiles[6].getHeight());
        drawImageSafe(graphics, this.borderTiles[8], x + width - this.borderTiles[8].getWidth(), y + height - this.borderTiles[8].getHeight());
    }
    
    // 取出 s 中第 i 个以 separator 分隔的字段。
    public static String getField(final String s, final int i, final String separator) {
        final int start = fieldStart(s, i, separator);
        if (start == -1) {
            return null;
        }
        return new String(s.substring(start, fieldEnd(s, i, separator)));
    }
    
    /**
     * Returns 0 for field 1. Otherwise it skips i - 1 separators and returns the index after the
     * last one, or -1 if there are too few.
     */
    public static int fieldStart(final String s, final int i, final String separator) {
        if (i == 1) {
            return 0;
        }
        int from = 0;
        int count = 1;
        do {
            final int indexOf = s.indexOf(separator, from);
            ++count;
            if (indexOf == -1) {
                return -1;
            }
            from = indexOf + separator.length();
        } while (count != i);
        return from;
    }
    
    /**
     * Returns the index of the i-th separator, or the text length when there are fewer.
     */
    public static int fieldEnd(final String s, final int i, final String separator) {
        int count = 0;
        int from = 0;
        while (true) {
            final int indexOf = s.indexOf(separator, from);
            ++count;
            if (indexOf == -1) {
                return s.length();
            }
            if (count == i) {
                return indexOf;
            }
            from = indexOf + separator.length();
        }
    }
    
    /**
     * Text that does not parse gives 0, the same as "0".
     */
    public static int parseInt(final String s) {
        try {
            return Integer.parseInt(s);
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * The items are copied into a new array before the menu is built, and the game pauses in state
     * 23.
     */
    public void showPauseMenu() {
        final String[] items = new String[MainCanvas.pauseMenuItems.length];
        for (int i = 0; i < MainCanvas.pauseMenuItems.length; ++i) {
            items[i] = MainCanvas.pauseMenuItems[i];
        }
        this.pauseMenu = new GridMenu(null, items, 22, 72, MainCanvas.pauseMenuItems.length, 1, 66);
        this.pauseMenu.centerHorizontally();
        this.pauseMenu.refresh();
        this.pauseMenu.setActive(true);
        MainCanvas.gameState = 23;
    }
    
    // 技能期间让玩家朝 direction 方向移动 steps 步，并在需要时调整镜头。
    public void applyCardMove(final int direction, final int steps) {
        boolean moved = true;
        // direction uses aim codes and is mapped to movePlayer's mirrored codes: left 2 to 4, right 4 to
        // 2, up 3 to 1, down 1 to 3.
        if (direction == 2) {
            moved = this.movePlayer(4, steps);
        }
        else if (direction == 4) {
            moved = this.movePlayer(2, steps);
        }
        else if (direction == 3) {
            moved = this.movePlayer(1, steps);
        }
        else if (direction == 1) {
            moved = this.movePlayer(3, steps);
        }
        // The player stops (state 0) when a step was blocked or no direction key is held.
        if (!moved || (!ScaledCanvas.leftHeld && !ScaledCanvas.rightHeld)) {
            MainCanvas.player.setState((byte)0);
        }
        // The camera is adjusted only if a scroll along moveDir succeeds and canScrollLeft is
        // false.
        if (this.tryScroll(this.moveDir, MainCanvas.player.moveSpeed) && !this.canScrollLeft()) {
            this.adjustCamera();
        }
    }
    
    // 从横向排列的帧图中裁剪绘制第 frame 帧（帧宽 frameWidth、帧高 frameHeight）。
    public void drawClippedFrame(final Graphics graphics, final Image image, final int x, final int y, final int frame, final int frameWidth, final int frameHeight) {
        // Frames sit row-major in a sheet of frameWidth x frameHeight cells. The clip is cut at the right and
        // bottom screen edges and reset to the full screen afterwards, so any clip a caller set is
        // lost. Example: a 51 px wide sheet of 17 x 25 frames has 3 columns, and frame 4 is drawn
        // with the sheet shifted by (-17, -25).
        int clipWidth = frameWidth;
        int clipHeight = frameHeight;
        if (x + frameWidth > 128) {
            clipWidth = frameWidth - (x + frameWidth - 128);
        }
        if (y + frameHeight > 116) {
            clipHeight = frameHeight - (y + frameHeight - 116);
        }
        graphics.setClip(x, y, clipWidth, clipHeight);
        final int columns = image.getWidth() / frameWidth;
        graphics.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, 20);
        graphics.setClip(0, 0, 128, 116);
    }
    
    // 逐字上下波动地绘制描边文字。
    public void drawWavyString(final Graphics graphics, final String text, final int x, final int y, final int color, final int color2) {
        // Each character cycles through the offsets -2, 0, 2, 0 px, one step per frame, and each
        // neighbour is one step ahead. Example: on frame 1 character 0 sits at offset 0 and
        // character 1 at +2.
        final int length = text.length();
        int offset = 0;
        final int[] wave = {-2, 0, 2, 0};
        for (int i = 0; i < length; ++i) {
            if (this.frameCount % 4 < 1) {
                this.drawOutlinedString(graphics, text.charAt(i) + "", x + offset, y + wave[i % 4], color, color2);
            }
            else if (this.frameCount % 4 < 2) {
                this.drawOutlinedString(graphics, text.charAt(i) + "", x + offset, y + wave[(i + 1) % 4], color, color2);
            }
            else if (this.frameCount % 4 < 3) {
                this.drawOutlinedString(graphics, text.charAt(i) + "", x + offset, y + wave[(i + 2) % 4], color, color2);
            }
            else {
                this.drawOutlinedString(graphics, text.charAt(i) + "", x + offset, y + wave[(i + 3) % 4], color, color2);
            }
            offset += ScaledCanvas.font.charWidth(text.charAt(i));
        }
    }
}
