/*
 * Runs the whole game on one canvas. A thread paces frames at frameDelay milliseconds: states 10
 * to 99 go to updateFrame, and the splash and title states are handled in run itself. paint and
 * keyPressed switch on the same gameState byte to draw the screen and route keys. Play is driven
 * by line scripts read from pak archives: processScript runs one line per frame through
 * executeCommand while scriptState is 3. Commands that show dialogs, walks, scrolls or battles set
 * scriptState to 4 to pause the script, and 5 hands control back to the player. The map, sprites,
 * menus, battle, shops and save format all share the fields below, so most methods depend on
 * values another method set first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {

	/**
	 * Particle systems for the weather and hit overlays. run updates them and paint draws them
	 * only while effectsEnabled is true, and loadScene drops and rebuilds them for every scene.
	 */
	ParticleEffect rainEffect;
	ParticleEffect hitEffect;
	/**
	 * Both values are set by the '3' script command (code 51). The mode is forced back to 1 when
	 * the script gives anything outside 1..2, and mode 2 also animates and draws hitEffect.
	 */
	public boolean effectsEnabled;
	public int effectMode = 1;

	/**
	 * Codes for gameState. run sends every value from 10 to 99 to updateFrame, while 100 and above
	 * are splash and title states that run handles directly. Many other codes are written as bare
	 * numbers elsewhere in this class.
	 */
	static final byte FIELD = 11;
	static final byte DIALOG = 12;
	static final byte START_PIC = 100;
	static final byte TITLE_SCREEN = 101;
	static final byte SHOW_STORY = 102;
	static final byte MAIN_MENU = 104;

	/**
	 * Help and about pages. When the title menu selection is 2 or 3, the page at selection minus 2
	 * is wrapped with wrapText and shown in storyDialog.
	 */
	static final String[] helpTexts = {
			"          - \u5723\u5973\u7684\u6761\u4ef6 -\n\n       \u300a\u5723\u5973\u7684\u6761\u4ef6\u300b\u7965\u548c\u7684\u6b27\u6b4c\u5927\u9646\u4e0a\uff0c\u5404\u4e2a\u56fd\u5bb6\u548c\u7766\u76f8\u5904\uff0c\u4eba\u6c11\u5b89\u5c45\u4e50\u4e1a\u3002\u7231\u5c14\u838e\u548c\u6bcd\u4eb2\u5e78\u798f\u7684\u751f\u6d3b\u5728\u79d1\u5c14\u738b\u56fd\u9644\u8fd1\u7684\u6811\u6797\u8fb9\uff0c\u751f\u6d3b\u7f8e\u6ee1\u800c\u5e73\u9759\u3002\u4e00\u5929\uff0c\u7231\u5c14\u838e\u50cf\u5f80\u5e38\u4e00\u6837\u6765\u5230\u4e86\u9644\u8fd1\u7684\u6811\u6797\u4e2d\u73a9\u800d\u2026\u2026\n\n          - \u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 2,4,6,8\n\n\u786e\u5b9a\u53ca\u7cfb\u7edf\u83dc\u5355\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u6e38\u620f\u83dc\u5355\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n \u6253\u5f00\u5b9d\u7bb1/\u5bf9\u8bdd\u548c\u7ed9\u4e1c\u897f\uff1a\n    5\u952e\u6216\u4e2d\u95f4\u952e\n",
			"          - \u5723\u5973\u7684\u6761\u4ef6-\n\n\u7248\u672c\u53f7\uff1a1.0.0\n\n" };
	Command rankCommand;
	Command cancelCommand;
	Command restartCommand;
	Command restoreCommand;
	/**
	 * Titles shown above restoreMenu for the selected entry. packOptions below holds the entries
	 * themselves, in the same order as the cases of the restoreMenu branch in handleMenuSelection.
	 */
	static final String[] restoreOptions = { "\u8865100\u70b9\u751f\u547d\u503c",
			"\u8865300\u70b9\u751f\u547d\u503c", "\u8865100\u70b9\u6cd5\u529b\u503c",
			"\u8865300\u70b9\u6cd5\u529b\u503c", "\u5168\u90e8\u8865\u6ee1" };
	static final String[] packOptions = { "\u836f\u83491\u5143\u4eba\u6c11\u5e014\u4e2a",
			"\u7075\u829d1\u5143\u4eba\u6c11\u5e012\u4e2a", "\u82f9\u679c1\u5143\u4eba\u6c11\u5e014\u4e2a",
			"\u8089\u68421\u5143\u4eba\u6c11\u5e012\u4e2a", "\u795e\u4ed9\u4e391\u5143\u4eba\u6c11\u5e011\u4e2a" };
	static final String[] mainMenuItems = { "\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6",
			"\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
	static final String[] mainMenuTabs = { "\u4efb\u52a1", "\u72b6\u6001", "\u7269\u54c1",
			"\u88c5\u5907", "\u6b66\u672f", "\u7cfb\u7edf" };
	static final String[] statusLabels = { "\u7ecf\u9a8c\uff1a", "\u91d1\u94b1\uff1a",
			"\u751f\u547d\uff1a", "\u6cd5\u529b\uff1a", "\u6b66\u5668\uff1a", "\u62a4\u5177\uff1a",
			"\u653b/\u9632\uff1a" };
	static final String[] pauseMenuItems = { "\u4fdd\u5b58\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355",
			"\u97f3\u6548\uff1a", "\u4fdd\u5b58\u5e76\u9000\u51fa" };
	static final String[] battleMenuItems = { "\u6218\u6597", "\u7269\u54c1", "\u9632\u5fa1",
			"\u64a4\u9000" };
	static final String[] attackMenuItems = { "\u653b\u51fb", "\u6b66\u672f" };
	/**
	 * createItemMenu takes the text before the first '-' of these labels as the item name, so each
	 * label must keep the "name - price" shape.
	 */
	static final String[] shopItemLabels = { "\u836f\u8349 - 30\u94b1", "\u7075\u829d - 80\u94b1",
			"\u82f9\u679c - 100\u94b1", "\u8089\u6842 - 400\u94b1" };
	static final String[] itemNames = { "\u836f\u8349", "\u7075\u829d", "\u82f9\u679c", "\u8089\u6842" };
	/**
	 * Buy price for each item index. Selling pays half with integer division, so 30 sells for 15.
	 */
	static int[] itemPrices = { 30, 80, 100, 400 };
	/**
	 * Title shown for each item index in the item menus. The order matches the cases of useItem: 0
	 * and 1 heal HP, 2 heals MP, 3 refills both.
	 */
	static final String[] useItemNames = { "\u8865100\u70b9\u751f\u547d\u503c",
			"\u8865300\u70b9\u751f\u547d\u503c", "\u8865300\u70b9\u6cd5\u529b\u503c",
			"\u5168\u90e8\u8865\u6ee1" };
	static final String[] yesNoLabels = { "\u662f", "\u5426" };
	/**
	 * Indexed by equipment type 0..2. The same type indexes equipmentPrices,
	 * equipmentDescriptions, attackBonuses and defenseBonuses.
	 */
	static final String[] weaponNames = { "\u6728\u6756", "\u94c1\u6756", "\u94dc\u6756" };
	static final int[] equipmentPrices = { 500, 1000, 1500 };
	static final String[] equipmentDescriptions = { "\u653b\u51fb\u529b50", "\u653b\u51fb\u529b80",
			"\u653b\u51fb\u529b150" };
	static final int[] attackBonuses = { 50, 80, 150 };
	static final int[] defenseBonuses = { 10, 20, 30 };
	/**
	 * The art index is shared by martialArtNames, martialArtMpCosts and martialArtDamages.
	 * learnedArts stores these indices, and startMartialArt switches on them to pick the effect
	 * image.
	 */
	static final String[] martialArtNames = { "\u6728\u4e4b\u7f20\u7ed5", "\u7cbe\u7075\u4e4b\u6cea",
			"\u6d77\u795e\u54ed\u6ce3", "\u706b\u51e4\u98de\u7fd4", "\u5486\u54ee\u6012\u72ac" };
	static final int[] martialArtMpCosts = { 20, 30, 60, 100, 150 };
	static final int[] martialArtDamages = { 50, 100, 180, 280, 400 };
	static final String[] martialArtDescriptions = { "\u653b:50 \u6cd5:-20",
			"\u653b:100 \u6cd5:-30", "\u653b:180 \u6cd5:-60", "\u653b:280 \u6cd5:-100",
			"\u653b:400 \u6cd5:-150", "\u653b:600 \u6cd5:-250", "\u653b:1000 \u6cd5:-400",
			"\u653b:2000 \u6cd5:-600" };
	static final String[] itemTradeOptions = { "\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1" };
	static final String[] equipTradeOptions = { "\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907" };
	static final String[] loadingLines = { "\u6b63\u5728\u52a0\u8f7d\u4e2dLOAD..." };
	/**
	 * Current screen or mode. run, updateFrame, keyPressed and paint all switch on it, so a new
	 * state must be handled in each of them that should react.
	 */
	static byte gameState;
	private Thread gameThread;
	/**
	 * Minimum frame length in milliseconds. It is also the step added to the text-box and message
	 * timers every frame.
	 */
	public static int frameDelay;
	static final Font smallFont;
	static final Font largeFont;
	Image titleImage;
	Image arrowImage;
	Image backgroundImage;
	Image battleCursorImage;
	public static Image cursorImage;
	Image splashImage;
	int menuSelection;
	int arrowOffset;
	/**
	 * Both values are saved together in record 1 of the "ST" record store, as byte 0 and byte 1. A
	 * soundSwitch of 1 means the music plays.
	 */
	static byte saveFlagA;
	static byte soundSwitch;
	MenuForm storyDialog;
	MenuForm mainMenu;
	public static SoundPlayer bgmPlayer;
	Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
	/**
	 * mainPak is the archive of the current map and is replaced by loadMapByName. commonPak holds
	 * shared resources and is opened once by startGame.
	 */
	static ResourceBank mainPak;
	static ResourceBank commonPak;
	/**
	 * cacheCount is how many of the cacheSize slots loadImageCached has filled. Entries are
	 * appended in order and only reset by clearImageCache.
	 */
	static byte cacheCount;
	static byte cacheSize;
	static String[] cacheNames;
	static Image[][] cacheImages;
	static int redColor;
	static int whiteColor;
	/**
	 * Set to 19 when the item menu is opened from battle and to 24 from the field menu. It decides
	 * which state cancel and confirm return to, and whether using an item costs a battle turn.
	 */
	byte itemUseContext;
	/**
	 * Code of the battle or scroll animation now running (50 to 58), set by startAction.
	 * finishAction puts it back to -1.
	 */
	static int battleTurnState;
	/**
	 * Phase flags of the battle animation, set by startAction and finishAction and read by
	 * drawBattle to choose poses and damage numbers.
	 */
	boolean playerAttacking;
	boolean enemyHit;
	boolean enemyAttacking;
	boolean playerHit;
	boolean magicActive;
	/**
	 * Rolled by prepareBattleStats for each turn. For an art, startMartialArt overwrites
	 * damageToEnemy with the art's fixed damage.
	 */
	int playerAttackPower;
	int playerDefensePower;
	int enemyAttackPower;
	int enemyDefensePower;
	int damageToPlayer;
	int damageToEnemy;
	int selectedArt;
	/**
	 * Tile graphics cut by splitImage. A map cell value v draws tileImages[v - 1], and 0 draws
	 * nothing.
	 */
	Image[] tileImages;
	/**
	 * mapBuffer holds the visible tiles with one extra column and row. rowBuffer is a single tile
	 * row used by redrawMapBuffer to shift that buffer.
	 */
	Image mapBuffer;
	Image rowBuffer;
	/**
	 * loadScene adds the player first, so it is element 0 of sprites; it is built with id 0.
	 */
	static Sprite player;
	static Vector sprites;
	String loadedMapName;
	/**
	 * Number of bytes per map cell (two layers). getTile and isWalkable use a stride of 2, so this
	 * must stay 2.
	 */
	byte layerCount;
	/**
	 * Pixel position of the map's top-left corner on screen, 0 or negative. scrollMap keeps it
	 * between the screen size minus the map size and 0.
	 */
	int mapOffsetX;
	int mapOffsetY;
	String sceneName;
	String[] eventNames;
	int[] eventTiles;
	/**
	 * Index in mainPak.data where the scene record starts. Four header bytes (width, height, tile
	 * width, tile height) come before the cell data.
	 */
	int mapDataOffset;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	/**
	 * Number of whole tiles that fit on the screen in each direction, computed in loadScene.
	 */
	int viewTilesX;
	int viewTilesY;
	/**
	 * Set by keyPressed and all cleared together by any keyReleased. handleDirectionKeys polls
	 * them every frame.
	 */
	boolean upHeld;
	boolean downHeld;
	boolean leftHeld;
	boolean rightHeld;
	/**
	 * While true, keyPressed ignores every key. Scripted scrolls (action 50) and the battle intro
	 * set it.
	 */
	boolean inputLocked;
	boolean starHeld;
	int animFrame;
	boolean isAnimating;
	/**
	 * Id of the sprite the player last touched or is fighting, set by canMoveTo. -1 means none.
	 */
	int activeSpriteId;
	/**
	 * Results of the last canMoveTo call: the last tile probed, and whether a tile rather than a
	 * sprite stopped the move.
	 */
	int targetTile;
	boolean blockedByTile;
	static Image magicImage;
	static Image battleBarImage;
	static Image[] rainImages;
	public Image hitImage;
	static Image[] magicEffectImages;
	static Image[] battleBackground;
	static Image hpBarImage;
	/**
	 * Read cursor into mainPak.data used by readMapByte while loadScene parses a scene.
	 */
	int mapReadPos;
	/**
	 * Frames since showTitle reset it. The splash timing, the 20-frame headline and the sliding
	 * lines of state 13 all read it.
	 */
	int frameCounter;
	/**
	 * starCount counts frames the '*' key is held; cheatCount counts '*' presses since the last
	 * '2' or up key.
	 */
	int starCount;
	static HttpLoader httpLoader;
	String currentUrl;
	String msgText;
	Image[] menuImages;
	boolean pendingMapLoad;
	/**
	 * Tile under the player's centre on the previous movePlayer call. An event fires only when
	 * this tile changes.
	 */
	int lastTile;
	String mapName;
	/**
	 * Up to 10 tile indices added by the 'R' script command. While the player moves between
	 * special tiles, events do not fire again.
	 */
	byte specialTileCount;
	boolean onSpecialTile;
	int[] specialTiles;
	/**
	 * Map pak name recorded when a '6' script command runs. It is saved, and on load it is
	 * replayed as an 'M' command.
	 */
	String savedMapName;
	/**
	 * Name of the pak now loaded as mainPak. The value " " never matches a real name, so the next
	 * loadMapByName always reloads.
	 */
	String lastMapName;
	/**
	 * Positions in equipmentOwned, not equipment types. -1 means nothing is worn.
	 */
	int weaponSlot;
	int armorSlot;
	/**
	 * Last sprite id handed out by addSprite. loadScene resets it, so sprite ids restart at 1 in
	 * each scene.
	 */
	int spriteCounter;
	byte menuTabSelect;
	/**
	 * Set by loadGame with the saved position. addSprite uses it to keep new sprites off the
	 * restored player, and restoreSavedPosition applies it once and clears it.
	 */
	boolean hasSavedState;
	int savedOffsetX;
	int savedOffsetY;
	int savedX;
	int savedY;
	int savedScreenX;
	int savedScreenY;
	byte savedDirection;
	Random random;
	boolean showCursor;
	/**
	 * 1 after a lost battle. finishAction(51) then lets the enemy move first in the next fight.
	 */
	byte deathFlag;
	/**
	 * Items held, stored as decimal strings of item indices; addItem allows at most 30.
	 */
	static Vector inventory;
	/**
	 * learnedArts holds art indices with -1 in unused slots; equipmentOwned holds equipment types.
	 * Only the first learnedArtCount and equipmentCount entries are in use.
	 */
	static byte[] learnedArts;
	static byte[] equipmentOwned;
	byte learnedArtCount;
	byte equipmentCount;
	/**
	 * Experience threshold of the previous level, kept so getNextLevelExp can grow each threshold
	 * from the one before.
	 */
	int nextLevelBase;
	int saveVersion;
	int cheatCount;
	/**
	 * Number of weapons the equipment shop offers, set by openShop.
	 */
	int shopCount;
	/**
	 * Menus and dialogs for the game states. Each is built or shown when its state is entered, and
	 * paint draws the one that matches gameState.
	 */
	MenuForm loadingDialog;
	MenuForm mainMenuForm;
	MenuForm statusDialog;
	MenuForm itemMenu;
	MenuForm optionMenu;
	MenuForm textDialog;
	MenuForm messageDialog;
	MenuForm battleMenu;
	MenuForm attackMenu;
	MenuForm buyItemMenu;
	MenuForm sellItemMenu;
	MenuForm tradeMenu;
	MenuForm equipTradeMenu;
	MenuForm confirmDialog;
	MenuForm artInfoMenu;
	MenuForm equipMenu;
	MenuForm artMenu;
	MenuForm buyEquipMenu;
	MenuForm sellEquipMenu;
	MenuForm restoreMenu;
	/**
	 * Selects what the first entry of tradeMenu opens: 1 opens the item shop and 3 opens the paid
	 * pack menu.
	 */
	public static int tradeType;
	/**
	 * Wrapped lines of the current dialog. dialogScroll is the first line shown, and two lines
	 * show at a time.
	 */
	static String[] dialogLines;
	String dialogName;
	int dialogPosition;
	int dialogFrame;
	/**
	 * Timer of the blocking text box in state 14. The message fields below time the non-blocking
	 * overlay drawn by paint on top of any state.
	 */
	int waitDuration;
	int waitElapsed;
	int messageDuration;
	int messageElapsed;
	boolean messageActive;
	int dialogScroll;
	/**
	 * When set by the third argument of the '4' command, state 14 paints the screen black behind
	 * the text box.
	 */
	boolean timedMessage;
	/**
	 * State of a scripted walk in state 36. targetSprite 0 is the player and -1 means none, and
	 * animTotal is the last step index.
	 */
	int targetDirection;
	int animCount;
	int animTotal;
	int targetSprite;
	static String[] textLines;
	static String[] messageLines;
	/**
	 * Pixels left to scroll the map in action 50. Each frame scrollStep is moved from these
	 * counters into the map offset.
	 */
	int scrollDX;
	int scrollDY;
	int scrollStep;
	String headline;
	/**
	 * Index of the next script line. Because processScript adds one after each command, jumps
	 * leave it on the line before their target.
	 */
	private static int scriptPos;
	private static Vector scriptLines;
	/**
	 * ScriptVariable list. The first 32 entries come from initScriptVars, and saves store all
	 * values by position.
	 */
	public static Vector variables;
	/**
	 * 3 runs one script line per frame, 4 pauses the script until a dialog, timer or animation
	 * resumes it, and 5 is idle with the player in control.
	 */
	public static int scriptState;
	public static String currentScript;
	/**
	 * needsFullRedraw forces fillMapBuffer. The cached tile coordinates record which tile is at
	 * the buffer's top-left, so redrawMapBuffer can tell how far the view moved.
	 */
	public boolean needsFullRedraw;
	public int cachedLeftTile;
	public int cachedTopTile;
	/**
	 * Pixel value that splitImage turns into full transparency. -1 is opaque white (0xFFFFFFFF),
	 * which matches the white fill splitImage puts behind each cell.
	 */
	public static int transparentColor;
	/**
	 * Set for screen heights other than 220 and 208. keyPressed then makes negative key codes
	 * positive before matching them.
	 */
	public static boolean halfHeightScreen;
	// -1 so that equipment type 0 is not mistaken for the last one awarded
	public int lastEquipped = -1;

	static {
		// smallFont is the font for all normal text, and measureText and wrapText measure with a
		// font of the same face, style and size.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		cacheSize = 6;
		cacheNames = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		redColor = 0xFF0000;
		whiteColor = 0xFFFFFF;
		sprites = new Vector();
		magicEffectImages = new Image[2];
		httpLoader = new HttpLoader();
		inventory = new Vector();
		transparentColor = -1;
	}

	public GameCanvas() {
		loadedMapName = null;
		layerCount = 2;
		currentUrl = null;
		msgText = null;
		specialTiles = new int[10];
		lastMapName = new String(" ");
		weaponSlot = -1;
		armorSlot = -1;
		random = new Random();
		dialogScroll = 0;
		setFullScreenMode(true);
		// The width is fixed at 176. The height is normalised: below 204 it becomes 208, and any
		// other value except 208 gains 4, so 220 becomes 224.
		iApp.screenWidth = 176;
		iApp.screenHeight = getHeight();
		if (iApp.screenHeight < 204) {
			iApp.screenHeight = 208;
		} else if (iApp.screenHeight != 208) {
			iApp.screenHeight += 4;
		}
		// Other screen heights get a different transparent key colour, and their key codes are
		// made positive in keyPressed.
		if (getHeight() != 220 && getHeight() != 208) {
			transparentColor = 0xfff8f8f8;
			halfHeightScreen = true;
		}

		frameDelay = 60;

		// The loop starts before the settings below are read. It begins in START_PIC, which
		// startSplash sets at the end of the constructor.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		// On first run the "ST" store has no record, so one is written with both values set to 1
		// (music on). saveRecord later rewrites it.
		SaveStore store = new SaveStore();
		store.open("ST");
		if (store.getNumRecords() > 0) {
			byte settings[] = store.getRecord(1);
			saveFlagA = settings[0];
			soundSwitch = settings[1];
		} else {
			soundSwitch = 1;
			saveFlagA = 1;
			byte settings[] = new byte[2];
			settings[1] = 1;
			settings[0] = 1;
			store.addRecord(settings);
		}
		store.close();
		startSplash();
	}

	/**
	 * Rewrites record 1 with the current flags. The constructor must have created that record
	 * first. Any record-store failure is ignored, so the settings may simply not be kept.
	 */
	private void saveRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ST", true);

			byte settings[] = new byte[2];
			settings[0] = saveFlagA;
			settings[1] = soundSwitch;
			rs.setRecord(1, settings, 0, 2);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads every record of the "PAK" store in order, starting at record 1, and passes each to
	 * SaveStore.addRecord. It is bound to the '*' key on the title menu.
	 */
	public final void loadPakFiles() {
		SaveStore store = new SaveStore();

		store.open("PAK");
		int count = store.getNumRecords();

		for (int n = 0; n < count; n++) {
			SaveStore.addRecord(store.readRecord(n + 1));
		}
		store.close();
	}

	/**
	 * Handles the soft commands of the exit form and other forms. Back returns to the game canvas
	 * in state FIELD.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			iApp.display.setCurrent(iApp.canvas);
			gameState = FIELD;
		}

		if (command == rankCommand) {
			// Sends the player's experience in a text message, then leaves the application whether
			// or not sending succeeded.
			if (sendSms("00000000", "SERVICE_CODE_60" + player.exp + "i0i0")) {
				iApp.quit();
				iApp.display.setCurrent(this);
			} else {
				iApp.quit();
				iApp.display.setCurrent(this);
			}
		} else if (command == cancelCommand) {
			iApp.quit();
			iApp.display.setCurrent(this);
		}

		// The restart command returns to the title menu whether or not the message was sent.
		if (restartCommand == command) {
			if (sendSms("00000000", "SERVICE_CODE_60" + player.exp + "i0i0")) {
				exitToMainMenu(0);
				iApp.display.setCurrent(this);
				return;
			}
			exitToMainMenu(0);
			iApp.display.setCurrent(this);
			return;
		}

		// The player's HP is refilled only when sending succeeds; otherwise play goes back to the
		// title menu.
		if (restoreCommand == command) {
			if (sendSms("00000000", "SERVICE_CODE_30GoodLuck!")) {
				player.hp = player.maxHp;
				iApp.display.setCurrent(this);
				return;
			}
			exitToMainMenu(0);
			iApp.display.setCurrent(this);
		}
	}

	public final void startSplash() {
		gameState = START_PIC;
	}

	/**
	 * Drops the splash image and loads the title graphics from ma.pak. It starts the background
	 * music only if the saved sound switch is 1.
	 */
	public final void loadMainMenu() {
		splashImage = null;
		System.gc();
		mainPak = new ResourceBank("/ma.pak");

		this.titleImage = mainPak.getImage("/m.i");
		this.arrowImage = mainPak.getImage("/ad.i");
		this.backgroundImage = mainPak.getImage("/back.i");
		cursorImage = mainPak.getImage("/hand.i");

		menuSelection = 0;
		gameState = TITLE_SCREEN;

		bgmPlayer = new SoundPlayer("/bjsound.mid", "audio/midi");

		if (soundSwitch == 1) {
			bgmPlayer.play();
		}
	}

	/**
	 * Frees the title graphics. gameState -1 matches no branch in run or paint while startGame
	 * works. Afterwards 99 lies in run's 10..99 range, so updateFrame and the script take over and
	 * set the real state.
	 */
	public final void enterGame() {
		titleImage = null;
		arrowImage = null;
		backgroundImage = null;
		mainMenu = null;
		System.gc();

		gameState = -1;
		startGame(this.hasSavedState);
		System.gc();
		gameState = 99;
	}

	/**
	 * Main loop. It never ends, and each pass does one frame of work and then waits out the rest
	 * of frameDelay.
	 */
	public final void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();

			if (gameState >= 10 && gameState < 100) {
				updateFrame();
			} else {
				switch (gameState) {

				case START_PIC:
					// Ends the splash after 16 frames. paint uses the same counter to switch
					// between the three splash images.
					if (frameCounter > 15) {
						loadMainMenu();
					}

					frameCounter++;
					repaint();
					break;

				case TITLE_SCREEN:
				case MAIN_MENU:
					repaint();
					break;

				case SHOW_STORY:
					storyDialog.update();
					repaint();
					break;

				default:
					break;
				}
			}

			// Busy-waits with yields until frameDelay has passed since the frame began, so a slow
			// frame is not made up later.
			while (System.currentTimeMillis() - frameStart < frameDelay) {
				Thread.yield();
			}

			// Effects advance once per frame in every state, after the wait, as long as effects
			// are on.
			if (effectsEnabled) {
				if (rainEffect != null)
					rainEffect.update();
				if (effectMode == 2 && hitEffect != null)
					hitEffect.updateFalling();
			}
		}
	}

	/**
	 * Adds the smallFont width of each character, so the result matches the width drawn with that
	 * font.
	 */
	public static final int measureText(String str) {
		int width = 0;

		for (int i = 0; i < str.length(); i++) {
			width += smallFont.charWidth(str.charAt(i));
		}

		return width;
	}

	public static final void drawImageSafe(Graphics graphics, Image image,
			int dx, int dy) {
		if (image != null) {
			graphics.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the text four times, one pixel left, right, up and down, in the outline colour, then
	 * once in the fill colour on top.
	 */
	public static final void drawOutlinedText(Graphics graphics, String text,
			int x, int y, int outlineColor, int textColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts a sprite sheet into cells of cellWidth by cellHeight in row-major order. Each cell is
	 * composited on white, pixels equal to transparentColor are cleared, and the result becomes an
	 * RGB image with alpha. reserved is not read. A null image gives null.
	 */
	public static final Image[] splitImage(Image image, int reserved,
			int cellWidth, int cellHeight) {
		if (image == null) {
			return null;
		}
		int srcX = 0;
		int cols = image.getWidth() / cellWidth;
		int rows = image.getHeight() / cellHeight;
		Image[] images = new Image[cols * rows];

		int[] pixels = new int[cellWidth * cellHeight];
		Image cell = Image.createImage(cellWidth, cellHeight);

		// srcX goes down one cell width per cell, and drawing the sheet at that negative offset
		// puts the wanted cell at (0,0). For a 32-pixel-wide sheet with 16-pixel cells: cell 1
		// gives x = -16, y = 0, and cell 2 gives -32 % 32 = 0 and y = -1 * 16 = -16, the start of
		// row two.
		for (int k = 0; k < cols * rows; ++k, srcX -= cellWidth) {
			int x = srcX % image.getWidth();
			int y = srcX / image.getWidth() * cellHeight;

			Graphics graphics = cell.getGraphics();
			graphics.setColor(whiteColor);
			graphics.fillRect(0, 0, cell.getWidth(), cell.getHeight());

			graphics.drawImage(image, x, y, 0);

			// One pixel array and one cell image are reused for every cell. This works because
			// createRGBImage copies the pixels into each new image.
			cell.getRGB(pixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);

			for (int p = 0; p < pixels.length; p++) {
				if (pixels[p] == transparentColor) {
					pixels[p] = 0;
				}
			}

			images[k] = Image
					.createRGBImage(pixels, cellWidth, cellHeight, true);
		}

		return images;
	}

	/**
	 * Breaks text into lines no wider than maxWidth in the small bold system font. A break happens
	 * when the running width reaches the limit or at '\n'. The character that crosses the limit
	 * starts the next line, and a '\n' is dropped. An empty text gives an empty array.
	 */
	public static final String[] wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;

		int i = 0;
		Vector lines = new Vector();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		for (i = 0; i < text.length(); ++i) {
			lineWidth += font.charWidth(text.charAt(i));

			if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
				lastBreak = i;
				lines.addElement(new String(text.substring(lineStart, lastBreak)));
				lineStart = i;

				if (text.charAt(i) == '\n') {
					++lineStart;
				}

				// The character that crossed the limit is the first of the next line.
				lineWidth = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
			}
		}

		// The tail after the last break becomes the final line. lastBreak is moved past a '\n' so
		// the tail starts where lineStart would.
		if (lastBreak < text.length()) {
			if (text.charAt(lastBreak) == '\n') {
				++lastBreak;
			}

			lines.addElement(new String(text.substring(lastBreak,
					text.length())));
		}

		String[] result = new String[lines.size()];

		for (i = 0; i < lines.size(); ++i) {
			result[i] = (String) lines.elementAt(i);
		}

		return result;
	}

	/**
	 * Builds the in-game resources and then either runs start.s for a new game or hands over to
	 * loadGame. commonPak is opened only once and kept in a static field, so it survives returns
	 * to the title menu.
	 */
	public final void startGame(boolean continueGame) {
		if (commonPak == null) {
			commonPak = new ResourceBank("/co.pak");
		}

		// Rain frames are 7 by 16 pixel cells of rain.i.
		rainImages = splitImage(commonPak.getImage("/rain.i"), -1, 7, 16);
		this.hitImage = commonPak.getImage("/hit.i");
		httpLoader.setListener(this);
		showTitle("");
		// The player is always id 0. Many checks use id 0 or sprites element 0 to mean the player.
		player = new Sprite("/rl.r", 0);
		player.controlType = 1;
		resetInventory();
		this.arrowImage = commonPak.getImage("/ad.i");
		this.menuImages = new Image[5];
		this.confirmDialog = new MenuForm(" ", yesNoLabels, 60, 80, 2, 1, 80);
		confirmDialog.setListener(this);
		this.buyItemMenu = new MenuForm(" ", shopItemLabels, 16, 18, 4, 1, 88);
		buyItemMenu.height = 105;

		restoreMenu = new MenuForm(" ", packOptions, 10, 18, 5, 1, 95);
		restoreMenu.setListener(this);
		loadingDialog = new MenuForm("", loadingLines, 0, 0, 1, 1, 100);
		loadingDialog.disableSelection();
		loadingDialog.fitToContent();
		loadingDialog.enabled = false;
		waitDuration = 800;
		loadingDialog.height = 100;

		// Resets arts, equipment, inventory and map offset, so a continued game only has what
		// loadGame reads back.
		clearSaveData();
		gameState = 13;

		repaintNow();
		initScriptVars();

		// A new game runs start.s from its first line on the next frame. A continued game is
		// rebuilt from the save instead.
		if (!continueGame) {
			loadScriptFile(commonPak, "/start.s");
			setState(3);

			weaponSlot = -1;
			armorSlot = -1;
			return;
		}
		loadGame();
	}

	/**
	 * Writes the whole game to the single record of store "S1". Field order: variable count and
	 * values, map offset, level, experience, money, nextLevelBase, HP and MP with their maxima,
	 * attack, defense, position, screen position, direction, saveVersion, art and equipment
	 * counts, weapon and armor slots, inventory, arts, equipment, map pak name and scene script
	 * name. loadGame must read the fields in exactly this order.
	 */
	public final void saveGame() {
		SaveStore store = new SaveStore();

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Variable values are stored by position only. The names and order in initScriptVars
			// must stay the same for old saves to load into the right variables.
			dos.writeShort(variables.size());

			for (int i = 0; i < variables.size(); i++) {
				dos.writeInt(((ScriptVariable) variables.elementAt(i)).value);
			}

			dos.writeShort(mapOffsetX);
			dos.writeShort(mapOffsetY);

			dos.writeShort(player.level);
			dos.writeInt(player.exp);
			dos.writeInt(player.money);
			dos.writeInt(nextLevelBase);
			dos.writeInt(player.hp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.mp);
			dos.writeInt(player.maxMp);
			dos.writeInt(player.attack);
			dos.writeInt(player.defense);
			dos.writeShort(player.x);
			dos.writeShort(player.y);
			dos.writeShort(player.screenX);
			dos.writeShort(player.screenY);
			dos.writeByte(player.direction);
			dos.writeInt(saveVersion);

			dos.writeByte(learnedArtCount);
			dos.writeByte(equipmentCount);
			dos.writeInt(weaponSlot);
			dos.writeInt(armorSlot);

			dos.writeShort(inventory.size());
			for (int i = 0; i < inventory.size(); i++) {
				// Each item is written as one byte holding its index.
				dos.writeByte(toInt((String) inventory.elementAt(i)));
			}

			for (int i = 0; i < learnedArtCount; i++) {
				dos.writeByte(learnedArts[i]);
			}

			for (int i = 0; i < equipmentCount; i++) {
				dos.writeByte(equipmentOwned[i]);
			}

			// Names are written as a length byte and the platform's default-encoding bytes.
			// loadGame reads the length as a signed byte, so names longer than 127 bytes do not
			// read back.
			dos.writeByte(savedMapName.length());
			dos.write(savedMapName.getBytes());
			dos.writeByte(sceneName.length());
			dos.write(sceneName.getBytes());

			// The old store is deleted only once the new record is built, so a save that fails
			// keeps it, and the new record is record 1, which loadGame reads.
			SaveStore.delete("S1");
			store.open("S1");
			store.addRecord(bos.toByteArray());
			store.close();

			showTextBox("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);

			repaintNow();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Also empties the sprites vector, so any caller that still needs the player must add it
	 * again, as loadScene does.
	 */
	public static final void clearImageCache() {
		sprites.removeAllElements();
		cacheNames = null;
		cacheImages = null;

		System.gc();
		cacheNames = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		cacheCount = 0;
	}

	/**
	 * Returns the split frames of the named image, cutting and caching them on the first request.
	 * Names are compared exactly. A new name always takes the next of the cacheSize slots.
	 */
	public static final Image[] loadImageCached(ResourceBank pak, String name,
			int reserved, int cellWidth, int cellHeight) {
		int found = -1;

		for (int i = 0; i < cacheCount; ++i) {
			if (name.compareTo(cacheNames[i]) == 0) {
				found = i;

				break;
			}
		}

		if (found == -1) {
			cacheNames[cacheCount] = name;
			cacheImages[cacheCount] = splitImage(pak.getImage(name), reserved, cellWidth, cellHeight);
			++cacheCount;

			return (cacheImages[cacheCount - 1]);
		}

		return cacheImages[found];
	}

	/**
	 * Reads the save into the player and the game fields, then queues an 'M' line and a '6' line
	 * so the normal script path reloads the saved map pak and scene script. If "S1" is empty it
	 * reads "S1bak", and if that is also empty it shows a message and returns.
	 */
	public final void loadGame() {
		SaveStore store = new SaveStore();

		store.open("S1");

		if (store.getNumRecords() <= 0) {
			store.close();

			store.open("S1bak");

			if (store.getNumRecords() <= 0) {
				showMessage("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", 1000, (byte) 0);
				optionMenu.show();
				setState(3);

				store.close();
				return;
			}

			clearScript();
			lastMapName = " ";
			showTitle("");
			repaintNow();
		} else {
			clearScript();
			lastMapName = " ";
			showTitle("");
			repaintNow();
		}

		try {
			byte[] saveData = store.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
			DataInputStream dis = new DataInputStream(bis);

			// Values are restored by position into variables that already exist. initScriptVars
			// must have run first, and it creates only its own 32 names; values past them belong
			// to variables that scripts declared, whose names the save does not keep, and are
			// read and dropped.
			short variableCount = dis.readShort();

			for (int i = 0; i < variableCount; i++) {
				int value = dis.readInt();

				if (i < variables.size()) {
					ScriptVariable variable = (ScriptVariable) variables.elementAt(i);
					variable.value = value;
				}
			}

			mapOffsetX = dis.readShort();
			mapOffsetY = dis.readShort();

			player.level = dis.readShort();
			player.exp = dis.readInt();
			player.money = dis.readInt();
			nextLevelBase = dis.readInt();
			player.hp = dis.readInt();
			player.maxHp = dis.readInt();
			player.mp = dis.readInt();
			player.maxMp = dis.readInt();
			player.attack = dis.readInt();
			player.defense = dis.readInt();
			player.x = dis.readShort();
			player.y = dis.readShort();
			player.screenX = dis.readShort();
			player.screenY = dis.readShort();
			player.direction = dis.readByte();

			saveVersion = dis.readInt();

			learnedArtCount = dis.readByte();
			equipmentCount = dis.readByte();
			weaponSlot = dis.readInt();
			armorSlot = dis.readInt();

			short itemCount = dis.readShort();
			inventory.removeAllElements();

			for (int i = 0; i < itemCount; i++) {
				inventory.addElement(intToString(dis.readByte()));
			}

			for (int i = 0; i < learnedArtCount; i++) {
				learnedArts[i] = dis.readByte();
			}

			for (int i = 0; i < equipmentCount; i++) {
				equipmentOwned[i] = dis.readByte();
			}

			// The length bytes are signed, which gives the 127-byte limit on saved names.
			byte mapNameLength = dis.readByte();
			byte[] mapNameBytes = new byte[mapNameLength];
			dis.read(mapNameBytes);
			savedMapName = new String(mapNameBytes);

			byte sceneNameLength = dis.readByte();
			byte[] sceneNameBytes = new byte[sceneNameLength];
			dis.read(sceneNameBytes);
			String loadedScene = new String(sceneNameBytes);

			savedOffsetX = mapOffsetX;
			savedOffsetY = mapOffsetY;
			savedX = player.x;
			savedY = player.y;
			savedScreenX = player.screenX;
			savedScreenY = player.screenY;
			savedDirection = player.direction;

			// Keeps the saved position aside. Loading the scene resets the player, and the 'I'
			// script command then puts this position back.
			hasSavedState = true;
			scriptPos = 0;
			// scriptPos is reset so these two queued lines run first, one per frame once
			// setState(3) below takes effect.
			addScriptLine("M" + savedMapName);
			addScriptLine("6" + loadedScene);
			dis.close();

		} catch (Exception ex) {
			System.out.println("LOAD ERROR****************");
			ex.printStackTrace();
			System.out.println("LOAD ERROR****************");
		}

		store.close();

		System.gc();
		setState(3);
	}

	/**
	 * Inventory entries are decimal strings; text that does not parse gives item 0.
	 */
	public final int toInt(String itemName) {
		return parseIntOrZero(itemName);
	}

	public final String intToString(int itemIndex) {
		return String.valueOf(itemIndex);
	}

	public final void resetInventory() {
		nextLevelBase = player.exp * 4;
		inventory.removeAllElements();
	}

	/**
	 * Level 1 needs 100 experience, and levels 25 and above return a threshold too high to reach.
	 * Otherwise the last threshold grows by a factor that shrinks with level. At level 2 with
	 * nextLevelBase 100: 100 * (220 - 6 - 0) / 100 = 214.
	 */
	public final int getNextLevelExp() {
		if (player.level >= 25) {
			return 9999999;
		}

		if (player.level == 1) {
			return 100;
		}

		return nextLevelBase * (220 - player.level * 3 - player.level / 10)
				/ 100;
	}

	/**
	 * Does nothing from level 25. Otherwise it stores the current threshold as the base for the
	 * next, raises the level, and scales the stats. Level 2 gives factor 132 - 2 - 0 = 130, so max
	 * HP 200 becomes 260. HP and MP are refilled.
	 */
	public final void levelUp() {
		if (player.level >= 25) {
			return;
		}

		nextLevelBase = getNextLevelExp();
		++player.level;

		int factor = 132 - player.level - player.level / 10;

		if (factor <= 100) {
			factor = 103;
		}

		player.maxHp = player.maxHp * factor / 100;
		player.hp = player.maxHp;
		player.maxMp = player.maxMp * factor / 101;
		player.mp = player.maxMp;
		// Attack and defense are scaled without the worn equipment's bonus, and the bonus is added
		// back afterwards. Equipment bonuses therefore never grow with level.
		player.attack = (player.attack - getWeaponAttack()) * factor / 101
				+ getWeaponAttack();
		player.defense = (player.defense - getArmorDefense()) * factor / 102
				+ getArmorDefense();
	}

	/**
	 * Switches mainPak to another map archive. The same name as the last one only updates
	 * currentUrl. A name ResourceBank.openStream cannot find starts a download in state 27, pauses the
	 * script and returns false.
	 */
	public final boolean loadMapByName(String mapName) {
		currentUrl = mapName;

		if (lastMapName.compareTo(mapName) == 0) {
			return true;
		}

		boolean success = true;

		if (ResourceBank.openStream(mapName) != null) {
			// The old tiles, cached frames, sprites and pak are all released before the new
			// archive is opened, to leave memory for it.
			clearMapImage();
			clearImageCache();

			mainPak = null;
			System.gc();
			lastMapName = mapName;
			mainPak = new ResourceBank(mapName);
		} else {
			success = false;
		}

		if (success == false) {
			gameState = 27;

			setState(4);

			clearMapImage();
			httpLoader.load("http://203.0.113.10:80/res/RC?" + mapName);
			return false;
		}

		// On success the script resumes on the next frame.
		setState(3);
		return success;
	}

	/**
	 * learnedArts is filled with -1, which learnArt reads as an empty slot. equipmentOwned keeps
	 * zeros, and only equipmentCount says how many entries are real.
	 */
	public final void clearSaveData() {
		mapOffsetY = 0;
		mapOffsetX = 0;
		learnedArts = new byte[20];
		equipmentOwned = new byte[30];
		learnedArtCount = 0;
		equipmentCount = 0;

		for (int i = 0; i < learnedArts.length; i++) {
			learnedArts[i] = -1;
		}

		inventory.removeAllElements();
	}

	/**
	 * First visible tile column. The offset is 0 or negative, so its magnitude divided by the tile
	 * width gives the column; 37 pixels with 16-pixel tiles gives column 2.
	 */
	public final int getViewStartX() {
		if (tileWidth <= 0) {
			return 0;
		}
		return Math.abs(mapOffsetX) / tileWidth;
	}

	public final int getViewStartY() {
		if (tileHeight <= 0) {
			return 0;
		}
		return Math.abs(mapOffsetY) / tileHeight;
	}

	/**
	 * Adds one column for the partly visible tile, unless the map's right edge is exactly at the
	 * screen edge. With a 480-pixel map at offset -304 on a 176-pixel screen the edge matches, so
	 * 11 columns are drawn instead of 12.
	 */
	public final int getViewWidthTiles() {
		if (mapWidth * tileWidth + mapOffsetX == iApp.screenWidth) {
			return viewTilesX;
		}
		return viewTilesX + 1;
	}

	public final int getViewHeightTiles() {
		if (mapHeight * tileHeight + mapOffsetY == iApp.screenHeight) {
			return viewTilesY;
		}
		return viewTilesY + 1;
	}

	/**
	 * Each cell is 2 bytes, layer 0 then layer 1, after the 4-byte header. The absolute value is
	 * returned because a negative byte only marks the cell as blocked (see isWalkable) and does
	 * not change which tile is drawn.
	 */
	public final byte getTile(int x, int y, int layer) {
		return (byte) Math.abs(mainPak.data[mapDataOffset + (mapWidth * y + x) * 2
				+ layer + 4]);
	}

	public final byte readMapByte() {
		byte value = mainPak.data[mapReadPos];
		mapReadPos++;
		return value;
	}

	/**
	 * Parses a scene record from mainPak and resets the scene. Order matters: the sprites are
	 * cleared, the player is added back first, the header and events are read, then the tile
	 * images and view buffers are built. The script stays paused (4) during this and resumes (3)
	 * at the end.
	 */
	public final boolean loadScene(String sceneFile, String mapName) {
		if (sprites != null) {
			sprites.removeAllElements();
		}

		if (rainEffect != null) {
			rainEffect = null;
		}
		if (hitEffect != null) {
			hitEffect = null;
		}
		System.gc();
		// Effects are rebuilt for every scene, so the effects flag must be set before this method
		// runs, as the '3' command does.
		if (effectsEnabled) {
			if (rainEffect == null) {
				rainEffect = new ParticleEffect(20);
			}
			if (hitEffect == null) {
				hitEffect = new ParticleEffect(10);
			}
		}
		setState(4);
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		starHeld = false;
		mapOffsetY = 0;
		mapOffsetX = 0;
		needsFullRedraw = true;
		// The scene name saved by saveGame is the script that was running when the scene loaded.
		sceneName = currentScript;
		mapBuffer = null;
		rowBuffer = null;
		eventNames = null;
		// This also empties sprites, which is why the player is added back right after.
		clearImageCache();
		System.gc();
		specialTileCount = 0;
		spriteCounter = 0;
		sprites.addElement(player);
		player.reset();

		// The record starts with width and height in tiles and tile width and height in pixels,
		// one byte each. These bytes are signed, so values of 128 and more would read as negative.
		mapDataOffset = mapReadPos = mainPak.offsets[mainPak.indexOf(sceneFile)];

		mapWidth = readMapByte();
		mapHeight = readMapByte();
		tileWidth = readMapByte();
		tileHeight = readMapByte();
		// The cell data is skipped here; getTile and isWalkable read it later straight from
		// mainPak.data.
		mapReadPos += mapWidth * mapHeight * layerCount;

		byte eventCount = readMapByte();
		eventNames = new String[eventCount];
		eventTiles = new int[eventCount];

		for (int i = 0; i < eventCount; i++) {
			// Each event is a big-endian two-byte tile index, a length byte and that many bytes of
			// script name. The bytes 0x01 0x2C give tile 300.
			int eventTile = readMapByte() << 8 | readMapByte() & 0xFF;
			byte eventLength = readMapByte();
			eventTiles[i] = eventTile;

			String eventName = new String(mainPak.data, mapReadPos, eventLength);
			mapReadPos += eventLength;

			eventNames[i] = eventName;
		}

		this.mapName = mapName;

		// Tile images are cut again only when the image name changes. The tile size must be known
		// first, which the header read above provides.
		if (loadedMapName == null) {
			loadMapImage(mapName);
		} else {
			if (loadedMapName.compareTo(mapName) != 0) {
				loadMapImage(mapName);
			}
		}

		viewTilesX = iApp.screenWidth / tileWidth;
		viewTilesY = iApp.screenHeight / tileHeight;

		// With a 176-pixel screen and 16-pixel tiles, viewTilesX is 11 and the buffer is 12 tiles,
		// 192 pixels wide. The extra tile covers the partly shown edge tiles.
		mapBuffer = Image.createImage((viewTilesX + 1) * tileWidth, (viewTilesY + 1) * tileHeight);

		rowBuffer = Image.createImage((viewTilesX + 1) * tileWidth, tileHeight);

		setState(3);
		return true;
	}

	public final void clearMapImage() {
		tileImages = null;
		System.gc();
	}

	/**
	 * Looks up the tile sheet in the map's pak first and then in the common pak. Cells are cut at
	 * the tile size read from the scene header.
	 */
	public final void loadMapImage(String mapName) {
		clearMapImage();

		Image img;

		if ((img = mainPak.getImage(mapName)) == null) {
			img = commonPak.getImage(mapName);
		}

		tileImages = splitImage(img, 0, tileWidth, tileHeight);
	}

	/**
	 * Returns the index of the event on the given tile, or -1. Events removed by removeEvent keep
	 * their tile but have a null name, so they are skipped.
	 */
	public final int findEventIndex(int eventId) {
		for (int i = 0; i < eventTiles.length; i++) {
			if (eventId == eventTiles[i] && eventNames[i] != null) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Codes accepted as confirm: -5, -6, 20, 22 and KEY_NUM5, the '5' key.
	 */
	public static final boolean isActionKey(int keyCode) {
		if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5 && keyCode != 20
				&& keyCode != 22) {
			return false;
		}

		return true;
	}

	/**
	 * Routes a key according to gameState. For each action the cases list a negative handset code,
	 * a small positive code and, where used, the digit key (KEY_NUM2, KEY_NUM4, KEY_NUM6,
	 * KEY_NUM8).
	 */
	public final void keyPressed(int keyCode) {
		if (halfHeightScreen) {
			keyCode = Math.abs(keyCode);
		}

		if (inputLocked) {
			return;
		}

		switch (gameState) {

		// Free walking. The soft keys open the tab menu or the options menu, the action key
		// inspects what is in front, and the direction keys only set held flags, which updateFrame
		// moves on.
		case FIELD:
			switch (keyCode) {
			case -7:
			case 21:
				mainMenuForm = new MenuForm(null, mainMenuTabs, 120, 20, 6, 1, 35);
				mainMenuForm.height = 40;
				mainMenuForm.selectedIndex = menuTabSelect;
				gameState = 16;
				break;

			case -6:
			case 22: {
				String[] labels = new String[pauseMenuItems.length];

				for (int i = 0; i < pauseMenuItems.length; i++) {
					labels[i] = pauseMenuItems[i];
				}

				// A copy of the labels is used because updateSoundOption rewrites item 2 of the
				// menu's array.
				this.optionMenu = new MenuForm(null, labels, 52, 52, 4, 1, 76);
				optionMenu.style = 1;
				optionMenu.height = 90;
				updateSoundOption();
				optionMenu.disableSelection();
				optionMenu.fitToContent();
				gameState = 18;
				break;
			}

			case -5:
			case 20:
			case KEY_NUM5:
				// canMoveTo is called for its side effects. It leaves activeSpriteId or targetTile
				// and blockedByTile describing what is directly ahead. It can also start a hostile
				// sprite's script on its own.
				if (!canMoveTo(player) && scriptState == 5) {
					if (!blockedByTile) {
						// A sprite is ahead. It must exist, be alive, and no battle may be open,
						// then it turns and its talk script runs.
						if (getSpriteById(activeSpriteId) != null && battleMenu == null
								&& getSpriteById(activeSpriteId).hp > 0) {
							getSpriteById(activeSpriteId).turn(player.direction);
							loadScriptFile(mainPak, getSpriteById(activeSpriteId).script);
							setState(3);
						}
						break;
					}
					// A tile is ahead. The event on that tile, if any, runs as script "/" plus the
					// event's name.
					int eventIndex;
					if (targetTile >= 0 && targetTile < mapWidth * mapHeight
							&& (eventIndex = findEventIndex(targetTile)) > -1) {
						loadScriptFile(mainPak, "/" + eventNames[eventIndex]);
						setState(3);
					}
				}
				break;

			case -4:
			case 5:
			case KEY_NUM6:
				rightHeld = true;
				break;

			case -3:
			case 2:
			case KEY_NUM4:
				leftHeld = true;
				break;

			case -2:
			case 6:
			case KEY_NUM8:
				downHeld = true;
				break;

			case -1:
			case 1:
			case KEY_NUM2:
				cheatCount = 0;
				upHeld = true;
				break;

			// Each '*' press counts towards the coin shortcut, and the frames it is held are
			// counted in starCount by handleDirectionKeys.
			case KEY_STAR:
				starCount = 0;
				starHeld = true;
				cheatCount++;
				break;

			// After five '*' presses with no up key between them, '0' adds five coins for each
			// frame '*' was last held.
			case KEY_NUM0:
				if (cheatCount == 5) {
					addMoney(starCount * 5, true);
				}
				break;

			case KEY_NUM1: {
				String scene = "/MISSIONX.s";

				// Runs MISSIONX.s only if it is in the map pak at an index above 0 and '*' was
				// pressed before.
				if (mainPak.indexOf(scene) > 0 && cheatCount > 0) {
					loadScriptFile(mainPak, scene);
					setState(3);
				}

				player.setAction(1);
				break;
			}

			default:
				break;
			}

			// Moves once right away so a tap moves at least one step, then clears the star counter
			// for the next sequence.
			handleDirectionKeys();
			starCount = 0;
			return;

		case DIALOG:
			if (!isActionKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8
					&& keyCode != 6) {
				break;
			}

			if (dialogScroll + 2 >= dialogLines.length - 1) {
				dialogScroll++;
			} else {
				dialogScroll += 2;
			}

			if (dialogScroll >= dialogLines.length - 1) {
				// Closing the dialog resumes the script, which was paused by showDialog.
				setState(3);
				gameState = FIELD;
				return;
			}

			break;

		// A timed text box takes no keys; updateFrame closes it when its time runs out.
		case 14:
			return;

		case 16:
			mainMenuForm.keyPressed(keyCode);

			// The tab is remembered so the tab menu opens on it next time.
			menuTabSelect = (byte) mainMenuForm.getSelected();

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			mainMenuForm = null;

			// Tab icons are released when the menu closes.
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = null;
			}
			System.gc();
			gameState = FIELD;
			return;

		case 17:
			if (!isActionKey(keyCode) && keyCode != -7 && keyCode != 21) {
				break;
			}

			statusDialog = null;
			gameState = FIELD;
			return;

		case 18:
			optionMenu.keyPressed(keyCode);

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			this.optionMenu = null;
			gameState = FIELD;
			return;

		case 19:
			// Battle keys go to the menu only while it is enabled. It is disabled while an action
			// animates, so keys pressed then are dropped.
			if (battleMenu != null && battleMenu.enabled) {
				battleMenu.keyPressed(keyCode);
				return;
			}

			break;

		case 20:
			tradeMenu.keyPressed(keyCode);

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			tradeMenu = null;
			gameState = FIELD;
			return;

		case 21:
			buyItemMenu.keyPressed(keyCode);
			// The title shows the effect of the item under the cursor. useItemNames and
			// shopItemLabels must have the same length.
			buyItemMenu.title = useItemNames[buyItemMenu.getSelected()];

			if (keyCode == -7 || keyCode == 21) {
				gameState = 20;
				tradeMenu.show();
			}

			if (isActionKey(keyCode)) {
				confirmDialog.title = "\u8d2d\u4e70\u7269\u54c1";
				confirmDialog.resetSelection();
				confirmDialog.show();
				gameState = 23;
				return;
			}

			break;

		// Selling needs at least one item; with an empty list the action key does nothing.
		case 22:
			sellItemMenu.keyPressed(keyCode);

			if (keyCode == -7 || keyCode == 21) {
				gameState = 20;
				sellItemMenu = null;
				tradeMenu.show();
			}

			if (isActionKey(keyCode) && inventory.size() > 0) {
				confirmDialog.title = "\u5356\u51fa\u7269\u54c1";
				confirmDialog.resetSelection();
				confirmDialog.show();
				gameState = 23;
				return;
			}

			break;

		// Shared by the field (23) and battle (26) confirm. The dialog's title string tells which
		// list opened it, and cancel goes back to that list and state.
		case 23:
		case 26:
			confirmDialog.keyPressed(keyCode);

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			if (confirmDialog.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
				buyItemMenu.show();
				gameState = 21;
			} else if (confirmDialog.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
				sellItemMenu.show();
				gameState = 22;
			} else if (confirmDialog.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
				if (itemUseContext == 19) {
					itemMenu.show();
					gameState = 25;
				} else {
					itemMenu.show();
					gameState = 24;
				}
			}

			if (confirmDialog.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
				buyEquipMenu.show();
				gameState = 34;
				return;
			}

			if (confirmDialog.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
				sellEquipMenu.show();
				gameState = 35;
				return;
			}

			if (confirmDialog.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
				equipMenu.show();
				gameState = 30;
				return;
			}

			break;

		// 24 is the field item menu and 25 the battle one. The title follows the selected item.
		case 24:
		case 25:
			itemMenu.keyPressed(keyCode);
			if (itemMenu.getSelected() >= 0) {
				itemMenu.title = useItemNames[getItemIndex(itemMenu.getSelected())];
			}

			if (keyCode == -7 || keyCode == 21) {
				if (itemUseContext == 19) {
					battleMenu.show();
					gameState = 19;
				} else {
					gameState = FIELD;
				}
			}

			if (isActionKey(keyCode) && itemMenu.items.length > 0
					&& itemMenu.getSelected() >= 0) {
				// Item index 5 is refused in battle with a message.
				if (itemUseContext == 19 && getItemIndex(itemMenu.getSelected()) == 5) {
					showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01", 500, (byte) 0);
					itemMenu.show();
					return;
				}
				confirmDialog.title = "\u4f7f\u7528\u7269\u54c1";
				confirmDialog.resetSelection();
				confirmDialog.show();

				if (itemUseContext == 19) {
					gameState = 26;
					return;
				}
				gameState = 23;
				return;
			}
			break;

		case 28:
			artInfoMenu.keyPressed(keyCode);

			if (artInfoMenu.getSelected() >= 0) {
				// learnedArts holds art indices, so the description is looked up through it.
				artInfoMenu.title = martialArtDescriptions[learnedArts[artInfoMenu.getSelected()]];
			}

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			gameState = FIELD;
			return;

		case 30:
			equipMenu.keyPressed(keyCode);

			if (equipMenu.getSelected() >= 0) {
				equipMenu.title = equipmentDescriptions[equipmentOwned[equipMenu.getSelected()]];
			}

			if (keyCode != -7 && keyCode != 21) {
				if (isActionKey(keyCode) && equipMenu.getSelected() >= 0) {
					int selected;
					if ((selected = equipMenu.getSelected()) >= 0) {
						// The item already worn as weapon or armor cannot be chosen again.
						if (selected != weaponSlot && selected != armorSlot) {
							confirmDialog.title = "\u66f4\u6362\u88c5\u5907";
							confirmDialog.resetSelection();
							confirmDialog.show();
							gameState = 23;
						} else {
							showMessage("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte) 0);
							equipMenu.show();
						}
					}
					return;
				}
				break;
			}

			gameState = FIELD;
			return;

		case 32:
			artMenu.keyPressed(keyCode);

			if (artMenu.getSelected() >= 0) {
				artMenu.title = martialArtDescriptions[learnedArts[artMenu.getSelected()]];
			}

			if (keyCode != -7 && keyCode != 21) {
				if (isActionKey(keyCode) && artMenu.getSelected() >= 0) {
					selectedArt = learnedArts[artMenu.getSelected()];

					// Without enough MP the art is refused and the art list stays open.
					if (player.mp < martialArtMpCosts[selectedArt]) {
						showMessage("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", 400,
								(byte) 1);
						artMenu.show();
						return;
					}

					// The battle menu comes back first. startMartialArt takes the MP and sets the
					// damage, then action 58 plays the effect before the enemy is hit.
					battleMenu.show();
					gameState = 19;
					startMartialArt(selectedArt);
					startAction(58);
					return;
				}
				break;
			}

			// Cancelling the art list goes back to the battle menu, not to the map.
			gameState = 19;
			return;

		case 33:
			equipTradeMenu.keyPressed(keyCode);

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			gameState = FIELD;
			return;

		case 34:
			buyEquipMenu.keyPressed(keyCode);
			// The title shows the effect of the equipment under the cursor.
			buyEquipMenu.title = equipmentDescriptions[buyEquipMenu.getSelected()];

			if (keyCode == -7 || keyCode == 21) {
				gameState = 33;
				buyEquipMenu = null;
				equipTradeMenu.show();
			}

			if (isActionKey(keyCode)) {
				confirmDialog.title = "\u8d2d\u4e70\u88c5\u5907";
				confirmDialog.resetSelection();
				confirmDialog.show();
				gameState = 23;
				return;
			}

			break;

		case 35:
			sellEquipMenu.keyPressed(keyCode);

			if (keyCode == -7 || keyCode == 21) {
				gameState = 33;
				sellEquipMenu = null;
				equipTradeMenu.show();
			}

			// Selling needs at least one piece of equipment.
			if (isActionKey(keyCode) && equipmentCount > 0) {
				confirmDialog.title = "\u5356\u51fa\u88c5\u5907";
				confirmDialog.resetSelection();
				confirmDialog.show();
				gameState = 23;
				return;
			}

			break;

		case 38:
			restoreMenu.keyPressed(keyCode);
			restoreMenu.title = restoreOptions[restoreMenu.getSelected()];

			if (keyCode != -7 && keyCode != 21) {
				break;
			}

			gameState = FIELD;
			return;

		// On the title screen any key builds the main menu, and the first press only opens it. A
		// new copy of the labels is built each time.
		case TITLE_SCREEN: {
			String[] labels = new String[mainMenuItems.length];

			for (int i = 0; i < mainMenuItems.length; i++) {
				labels[i] = mainMenuItems[i];
			}

			mainMenu = new MenuForm(null, labels, 53, 72, 5, 1, 76);
			mainMenu.style = 1;
			mainMenu.showFrame = false;
			mainMenu.highlightSelection = true;
			gameState = MAIN_MENU;
			repaint();
			return;
		}

		case SHOW_STORY:
			storyDialog.keyPressed(keyCode);

			// Confirm or the right soft key leaves the help page.
			if (isActionKey(keyCode) || keyCode == -7) {
				mainMenu.show();
				gameState = MAIN_MENU;
			}

			repaint();
			break;

		case MAIN_MENU:
			mainMenu.keyPressed(keyCode);
			menuSelection = mainMenu.getSelected();

			switch (keyCode) {
			case -7:
			case 21:
				gameState = TITLE_SCREEN;
				break;

			case -6:
			case -5:
			case 20:
			case 22:
			case KEY_NUM5:
				switch (menuSelection) {
				case 0:
					hasSavedState = false;
					enterGame();
					repaint();
					serviceRepaints();
					break;

				// Continue goes through enterGame in both cases. With no record in "S1" it starts
				// a new game, and otherwise startGame calls loadGame.
				case 1: {
					SaveStore store = new SaveStore();
					store.open("S1");

					if (store.getNumRecords() <= 0) {
						hasSavedState = false;
					} else {
						hasSavedState = true;
					}

					store.close();
					enterGame();
					repaint();
					serviceRepaints();
					break;
				}

				case 2:
				case 3: {
					// Menu entries 2 and 3 map to helpTexts 0 and 1, wrapped 20 pixels narrower
					// than the screen.
					String[] lines = wrapText(helpTexts[menuSelection - 2], iApp.screenWidth - 20);
					storyDialog = new MenuForm(null, lines, -2, 5, 8, 1, iApp.screenWidth);
					storyDialog.enabled = false;
					storyDialog.showFrame = false;
					storyDialog.scrollable = true;
					gameState = SHOW_STORY;
					repaint();
					serviceRepaints();
					break;
				}

				case 4:
					iApp.quit();
					break;

				default:
					break;
				}
				break;

			// The '*' key on the title menu runs loadPakFiles.
			case KEY_STAR:
				loadPakFiles();
				break;

			default:
				break;
			}

			return;

		default:
			break;
		}
	}

	/**
	 * Any key release clears every held direction, so holding two keys and releasing one stops all
	 * movement.
	 */
	public final void keyReleased(int keyCode) {
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		starHeld = false;
	}

	/**
	 * Lists learned arts by name with at most 5 rows visible. The title is the first art's
	 * description, or a fixed text when none is learned. pos does not change the result.
	 */
	public final MenuForm createArtMenu(int pos) {
		String[] labels = new String[this.learnedArtCount];

		for (int i = 0; i < this.learnedArtCount; i++) {
			labels[i] = martialArtNames[learnedArts[i]];
		}

		byte maxLines = this.learnedArtCount;

		if (maxLines > 5) {
			maxLines = 5;
		}

		String header = "\u6ca1\u6709\u4efb\u4f55\u6b66\u672f";

		if (this.learnedArtCount > 0) {
			header = martialArtDescriptions[learnedArts[0]];
		}

		MenuForm menu;

		if (pos == 0) {
			menu = new MenuForm(header, labels, 40, 50, maxLines, 1, 86);
		} else {
			menu = new MenuForm(header, labels, 40, 50, maxLines, 1, 86);
		}

		return menu;
	}

	/**
	 * Lists owned equipment by name with at most 5 rows visible. The title is the description of
	 * the first piece, or a fixed text when none is owned.
	 */
	public final MenuForm createEquipMenu() {
		String[] labels = new String[this.equipmentCount];

		for (int i = 0; i < this.equipmentCount; i++) {
			labels[i] = weaponNames[equipmentOwned[i]];
		}

		byte maxLines = this.equipmentCount;

		if (maxLines > 5) {
			maxLines = 5;
		}

		String header = "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907";

		if (this.equipmentCount > 0) {
			header = equipmentDescriptions[equipmentOwned[0]];
		}

		return new MenuForm(header, labels, 43, 55, maxLines, 1, 86);
	}

	/**
	 * pos 1 lists the first shopCount weapons at full price for buying. Any other pos lists owned
	 * equipment at half price for selling, for example 1500 becomes 750.
	 */
	public final MenuForm createEquipTradeMenu(int pos) {
		int count = 0;
		String[] labels = null;

		if (pos == 1) {

			count = this.shopCount;

			labels = new String[count];

			for (int i = 0; i < count; i++) {
				labels[i] = weaponNames[i] + " - " + equipmentPrices[i] + "\u94b1";
			}

		} else {
			count = this.equipmentCount;

			labels = new String[count];

			for (int i = 0; i < count; i++) {
				labels[i] = weaponNames[equipmentOwned[i]]
						+ " - "
						+ (equipmentPrices[equipmentOwned[i]] / 2)
						+ "\u94b1";
			}

		}

		int maxLines = count;

		if (maxLines > 5) {
			maxLines = 5;
		}

		String header = null;

		if (pos == 1) {
			if (this.equipmentCount > 0)
				header = equipmentDescriptions[equipmentOwned[0]];
			else
				header = "\u6ca1\u6709\u53ef\u51fa\u552e\u88c5\u5907";
		}

		if (pos == 2) {
			header = "\u5356\u51fa\u88c5\u5907";
		}

		// The list is placed 5 pixels higher for pos 2: y is 28 for buying and 23 for selling.
		return new MenuForm(header, labels, 20, 18 - (pos - 1) * 5 + 10,
				maxLines, 1, 115);
	}

	/**
	 * Lists inventory items by the name part of their shop label. pos 1 adds the half price for
	 * selling, so an item of 400 shows 200. At most 5 rows are visible.
	 */
	public final MenuForm createItemMenu(int pos) {
		String[] labels = new String[inventory.size()];
		int itemIndex = 0;

		for (int i = 0; i < labels.length; i++) {
			itemIndex = getItemIndex(i);

			labels[i] = getField(shopItemLabels[itemIndex], 1, "-").trim();

			if (pos == 1) {
				labels[i] = labels[i] + " - " + (getItemPrice(itemIndex) / 2) + "\u94b1";
			}
		}

		int maxLines = labels.length;

		if (maxLines > 5) {
			maxLines = 5;
		}

		String header = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";

		if (labels.length > 0 && pos != 2) {
			header = useItemNames[getItemIndex(0)];
		}

		if (pos == 2) {
			return new MenuForm(header, labels, 43, 55, maxLines, 1, 115);
		}
		return new MenuForm(header, labels, 43, 55, maxLines, 1, 115);
	}

	/**
	 * Drops the battle graphics and menus. battleMenu being null is how canMoveTo and the action
	 * key tell that no battle is open.
	 */
	public final void releaseBattleImages() {
		System.gc();
		battleBackground = null;
		this.battleCursorImage = null;
		battleBarImage = null;
		this.artMenu = null;
		this.attackMenu = null;
		this.battleMenu = null;
		hpBarImage = null;
		System.gc();
	}

	/**
	 * After a lost fight the player keeps 10% of max HP and half the money: 500 max HP gives 50,
	 * and 301 coins become 150. A movable enemy stops and is turned to face in the player's
	 * direction.
	 */
	private void endBattle() {
		if (player.hp <= 0) {
			player.hp = player.maxHp / 10;
			player.money = player.money / 2;
		}

		if (getSpriteById(activeSpriteId).movable) {
			getSpriteById(activeSpriteId).stopMoving();

			if (getSpriteById(activeSpriteId).direction == player.direction) {
				getSpriteById(activeSpriteId).turn(player.direction);
			} else {
				getSpriteById(activeSpriteId).setDirection(player.direction);
			}
		}
		gameState = FIELD;
	}

	/**
	 * Sends a text message through the Wireless Messaging API. It returns true only when the
	 * connection opened, the send did not throw and the close succeeded. If the open fails there
	 * is nothing to close, so it returns false.
	 */
	public final boolean sendSms(String number, String content) {
		MessageConnection connection = null;
		boolean success = true;

		try {
			String address = "sms://" + number;
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setAddress(address);
			message.setPayloadText(content);
			connection.send(message);
		} catch (Throwable ex) {
			success = false;
		}
		if (connection != null) {
			try {
				connection.close();
				return success;
			} catch (Exception ex) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Callback from the menus with the chosen index. Each block checks which menu called and acts
	 * on it. The confirm dialog's title says which pending action a yes or no belongs to.
	 */
	public final void handleMenuSelection(Object menu, int column, int index) {

		if (menu == restoreMenu) {

			// Each pack entry sends a message and adds its items only if sending succeeded.
			// addItem charges nothing here because gameState is 38, not 21.
			switch (restoreMenu.getSelected()) {
			case 0:
				if (sendSms("00000000", "SERVICE_CODE_20GoodLuck!")) {
					showTextBox("\u5f97\u52304\u4e2a\u7518\u8349", 1000);

					for (int i = 0; i < 4; i++) {
						addItem(0, false);
					}
				}
				break;

			case 1:
				if (sendSms("00000000", "SERVICE_CODE_20GoodLuck!")) {
					showTextBox("\u5f97\u52302\u4e2a\u5f53\u5f52", 1000);

					for (int i = 0; i < 2; i++) {
						addItem(1, false);
					}
				}
				break;

			case 2:
				if (sendSms("00000000", "SERVICE_CODE_20GoodLuck!")) {
					showTextBox("\u5f97\u52304\u4e2a\u4eba\u53c2", 1000);

					for (int i = 0; i < 4; i++) {
						addItem(2, false);
					}
				}
				break;

			case 3:
				if (sendSms("00000000", "SERVICE_CODE_20GoodLuck!")) {
					showTextBox("\u5f97\u52302\u4e2a\u7075\u829d", 1000);

					for (int i = 0; i < 2; i++) {
						addItem(3, false);
					}
				}
				break;

			case 4:
				if (sendSms("00000000", "SERVICE_CODE_20GoodLuck!")) {
					showTextBox("\u5f97\u52301\u4e2a\u795e\u4ed9\u4e39", 1000);

					addItem(4, false);
				}
				break;

			default:
				break;
			}
		}

		if (menu == mainMenuForm) {

			switch (index) {

			case 0:
				// The tasks tab runs ms.s from the common pak on the following frames.
				gameState = FIELD;
				loadScriptFile(commonPak, "/ms.s");
				break;

			case 1: {
				String[] labels = new String[statusLabels.length];

				for (int i = 0; i < statusLabels.length; i++) {
					labels[i] = statusLabels[i];
				}

				// Seven rows centred on the screen, filled with current values, including worn
				// equipment by name or a fixed text when the slot is -1.
				statusDialog = new MenuForm(null, labels, (iApp.screenWidth - 104) / 2,
						(iApp.screenHeight - 140) / 2, 7, 1, 104);
				statusDialog.height = 118;
				statusDialog.enabled = false;
				statusDialog.disableSelection();
				statusDialog.fitToContent();

				statusDialog.items[0] = statusLabels[0] + player.exp + " ("
						+ player.level + "" + "\u7ea7" + ")";

				statusDialog.items[1] = statusLabels[1] + player.money;

				statusDialog.items[2] = statusLabels[2] + player.hp + "/"
						+ player.maxHp;

				statusDialog.items[3] = statusLabels[3] + player.mp + "/"
						+ player.maxMp;

				String weapon = "\u7a7a";

				if (weaponSlot != -1) {
					weapon = weaponNames[equipmentOwned[weaponSlot]];
				}

				statusDialog.items[4] = statusLabels[4] + weapon;

				String armor = "\u7a7a";

				if (armorSlot != -1) {
					armor = weaponNames[equipmentOwned[armorSlot]];
				}

				statusDialog.items[5] = statusLabels[5] + armor;
				statusDialog.items[6] = statusLabels[6] + player.attack
						+ "/" + player.defense;

				statusDialog.show();
				gameState = 17;
				break;
			}

			case 2:
				itemMenu = createItemMenu(0);
				itemMenu.show();
				itemMenu.height = 105;

				itemUseContext = 24;
				gameState = 24;
				break;

			case 3:
				equipMenu = createEquipMenu();
				equipMenu.height = 100;
				equipMenu.resetSelection();
				equipMenu.show();
				gameState = 30;
				break;

			case 4:
				artInfoMenu = createArtMenu(0);
				artInfoMenu.height = 100;
				artInfoMenu.resetSelection();
				artInfoMenu.show();
				gameState = 28;
				break;

			case 5: {
				String[] labels = new String[pauseMenuItems.length];

				for (int i = 0; i < pauseMenuItems.length; i++) {
					labels[i] = pauseMenuItems[i];
				}

				this.optionMenu = new MenuForm(null, labels, 52, 52, 4, 1, 76);
				optionMenu.style = 1;
				optionMenu.height = 100;
				updateSoundOption();
				optionMenu.disableSelection();
				optionMenu.fitToContent();
				gameState = 18;
				break;
			}

			default:
				break;
			}

			return;
		}

		if (menu == this.optionMenu) {
			switch (index) {
			case 0:
				saveGame();
				break;

			case 1:
				exitToMainMenu(0);
				break;

			// Toggles the music and the saved switch, and rewrites the menu label. The switch is
			// written to the record store on the next exitToMainMenu.
			case 2:
				if (soundSwitch == 1) {
					soundSwitch = 0;
					bgmPlayer.stop();
				} else {
					soundSwitch = 1;
					bgmPlayer.play();
				}

				updateSoundOption();
				break;

			case 3:
				saveGame();
				exitToMainMenu(0);
				break;

			case 4:
				saveGame();
				showExitForm();
				break;

			default:
				break;
			}

			return;
		}

		if (menu == battleMenu) {
			switch (index) {
			case 0:
				// Attack: rolls the turn's numbers and starts the player's attack animation, which
				// chains into hit, enemy attack and player hit.
				prepareBattleStats(0);
				startAction(52);
				battleMenu.show();
				gameState = 19;
				break;

			case 1:
				artMenu.show();
				gameState = 32;
				break;

			case 2:
				// The item list opens with the turn rolled as guarding: the player deals no damage
				// and defends at 80..99%.
				prepareBattleStats(1);

				if (gameState == 19) {
					itemMenu = createItemMenu(0);
				} else {
					itemMenu = createItemMenu(0);
				}

				itemMenu.show();
				itemMenu.height = 105;
				itemUseContext = 19;
				gameState = 25;
				break;

			case 3:
				// Fleeing succeeds half the time, and only against sprites marked escapable. A
				// failed try lets the enemy attack at once.
				if (random.nextInt() % 2 == 0 && getSpriteById(activeSpriteId).escapable) {
					releaseBattleImages();
					endBattle();
					break;
				}

				showMessage("\u64a4\u9000\u5931\u8d25\uff01", 300, (byte) 0);
				prepareBattleStats(0);
				startAction(54);
				break;

			default:
				break;
			}

			return;
		}

		if (menu == tradeMenu) {
			switch (index) {
			case 0:
				if (tradeType == 1) {
					buyItemMenu.resetSelection();
					buyItemMenu.title = useItemNames[0];
					buyItemMenu.show();
					gameState = 21;
					break;
				}

				if (tradeType == 3) {
					restoreMenu.resetSelection();
					restoreMenu.title = restoreOptions[0];
					restoreMenu.show();
					gameState = 38;
				}

				break;

			case 1:
				sellItemMenu = createItemMenu(1);
				sellItemMenu.height = 110;
				sellItemMenu.setListener(this);
				sellItemMenu.title = "\u5356\u51fa\u7269\u54c1";
				sellItemMenu.show();
				gameState = 22;
				break;

			default:
				break;
			}

			return;
		}

		if (menu == equipTradeMenu) {
			switch (index) {
			case 0:
				buyEquipMenu = createEquipTradeMenu(1);
				buyEquipMenu.title = equipmentDescriptions[0];
				buyEquipMenu.show();
				gameState = 34;
				break;

			case 1:
				sellEquipMenu = createEquipTradeMenu(2);
				sellEquipMenu.height = 110;
				sellEquipMenu.setListener(this);
				sellEquipMenu.title = "\u5356\u51fa\u88c5\u5907";
				sellEquipMenu.show();
				gameState = 35;
				break;

			default:
				break;
			}

			return;
		}

		if (menu == confirmDialog) {
			if (confirmDialog.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
				buyItemMenu.show();
				gameState = 21;

				// Index 0 is yes. addItem checks money and capacity itself because gameState is 21
				// again by then.
				if (index == 0) {
					addItem(buyItemMenu.getSelected(), false);
					return;
				}
			} else {
				if (confirmDialog.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
					if (index == 0) {
						int itemIndex = buyEquipMenu.getSelected();

						// Buying equipment fails with a message when money is short; otherwise the
						// price is paid and the piece is added.
						if (player.money < equipmentPrices[itemIndex]) {
							showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte) 0);
						} else {
							player.money -= equipmentPrices[itemIndex];
							addEquipment((byte) itemIndex, false);
						}
					}

					buyEquipMenu.show();
					gameState = 34;
					return;
				}

				if (confirmDialog.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
					if (index == 0) {
						// Worn items cannot be sold. The list is shifted left over the sold slot,
						// and slot numbers after it move down by one. Owning [0,2,1] with
						// weaponSlot 2 and selling position 1 leaves [0,1] and weaponSlot 1.
						byte equipType = equipmentOwned[sellEquipMenu.getSelected()];
						int itemIndex;

						if ((itemIndex = sellEquipMenu.getSelected()) != weaponSlot
								&& itemIndex != armorSlot) {
							player.money += equipmentPrices[equipType] / 2;

							for (int i = itemIndex; i < equipmentOwned.length - 1; i++) {
								equipmentOwned[i] = equipmentOwned[i + 1];
							}

							equipmentCount--;

							if (weaponSlot > itemIndex) {
								weaponSlot--;
							}

							if (armorSlot > itemIndex) {
								armorSlot--;
							}

							sellEquipMenu.removeItem(itemIndex);
						} else {
							showMessage("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte) 0);
						}
					}

					sellEquipMenu.show();
					gameState = 35;
					return;
				}

				if (confirmDialog.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
					if (index == 0) {
						int itemIndex = sellItemMenu.getSelected();
						int itemValue;

						// The half price is paid after the item is removed from both the inventory
						// and the list.
						if ((itemValue = getItemIndex(itemIndex)) >= 0) {
							inventory.removeElementAt(itemIndex);
							sellItemMenu.removeItem(itemIndex);
							player.money += getItemPrice(itemValue) / 2;
						}
					}

					gameState = 22;
					sellItemMenu.show();
					return;
				}

				if (confirmDialog.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
					if (index == 0) {
						int equipIndex = equipMenu.getSelected();

						// The old piece's bonus is taken off before the new one's is added, so
						// attack and defense always include exactly one worn bonus.
						if (attackBonuses[equipmentOwned[equipIndex]] > 0) {
							if (weaponSlot >= 0) {
								player.attack -= attackBonuses[equipmentOwned[weaponSlot]];
							}

							player.attack += attackBonuses[equipmentOwned[equipIndex]];
							weaponSlot = equipIndex;
						} else {
							if (armorSlot >= 0) {
								player.defense -= defenseBonuses[equipmentOwned[armorSlot]];
							}

							player.defense += defenseBonuses[equipmentOwned[equipIndex]];
							armorSlot = equipIndex;
						}
					}

					gameState = 30;
					equipMenu.show();
					return;
				}

				if (confirmDialog.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
					int itemIndex = -1;
					int itemSlot;

					// useItem decides the effect, and the item is used up from the inventory and
					// the list. An empty inventory afterwards shows a fixed title.
					if (index == 0 && (itemSlot = itemMenu.getSelected()) >= 0) {
						itemIndex = getItemIndex(itemSlot);

						if (!useItem(itemIndex)) {
							return;
						}

						inventory.removeElementAt(itemSlot);
						itemMenu.removeItem(itemSlot);

						if (inventory.size() > 0) {
							itemMenu.title = useItemNames[getItemIndex(itemMenu.getSelected())];
						} else {
							itemMenu.title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
						}
					}

					// Returns to the state that opened the list. In battle, using an item costs
					// the turn, so the enemy attacks next.
					gameState = itemUseContext;

					if (gameState == 19) {
						battleMenu.show();
					} else {
						itemMenu.show();
					}

					if (gameState == 19 && itemIndex > -1) {
						startAction(54);
					}
				}
			}
		}
	}

	/**
	 * Adds HP and caps it at max HP. Amounts below zero are not limited.
	 */
	public final void healHp(int amount) {
		player.hp += amount;

		if (player.hp > player.maxHp) {
			player.hp = player.maxHp;
		}
	}

	public final void healMp(int amount) {
		player.mp += amount;

		if (player.mp > player.maxMp) {
			player.mp = player.maxMp;
		}
	}

	/**
	 * Attack bonus of the worn weapon, or 0 when weaponSlot is -1. levelUp relies on this to scale
	 * base attack only.
	 */
	public final int getWeaponAttack() {
		if (weaponSlot >= 0) {
			return attackBonuses[equipmentOwned[weaponSlot]];
		}
		return 0;
	}

	public final int getArmorDefense() {
		if (armorSlot >= 0) {
			return defenseBonuses[equipmentOwned[armorSlot]];
		}
		return 0;
	}

	/**
	 * Rolls one turn. A normal attack uses 80..119% of attack and the player defends at 40..59%.
	 * Type 1 (art or item) deals no attack power and defends at 80..99%. The enemy attacks at
	 * 80..124% and defends at 40..59%. With attack 100 and enemy defense 50, damage to the enemy
	 * falls between 80 - 29 = 51 and 119 - 20 = 99.
	 */
	public final void prepareBattleStats(int type) {
		// type 1: magic, 0: attack

		if (type == 1) {
			playerAttackPower = 0;
			playerDefensePower = player.defense * (80 + Math.abs(random.nextInt()) % 20)
					/ 100;
		} else {
			playerAttackPower = player.attack * (80 + Math.abs(random.nextInt()) % 40)
					/ 100;
			playerDefensePower = player.defense * (40 + Math.abs(random.nextInt()) % 20)
					/ 100;
		}

		enemyAttackPower = getSpriteById(activeSpriteId).attack * (80 + Math.abs(random.nextInt()) % 45)
				/ 100;
		enemyDefensePower = getSpriteById(activeSpriteId).defense * (40 + Math.abs(random.nextInt()) % 20)
				/ 100;

		damageToEnemy = playerAttackPower - enemyDefensePower;
		damageToPlayer = enemyAttackPower - playerDefensePower;

		// A defense higher than the attack still lets a random 0..19 damage through.
		if (damageToEnemy < 0) {
			damageToEnemy = Math.abs(random.nextInt() % 20);
		}

		if (damageToPlayer < 0) {
			damageToPlayer = Math.abs(random.nextInt() % 20);
		}
	}

	/**
	 * Applies an item's effect by index. It always returns true, so the caller always uses up the
	 * item. Index 4 only resumes the script.
	 */
	public final boolean useItem(int itemIndex) {
		switch (itemIndex) {
		case 0:
			healHp(100);
			break;

		case 1:
			healHp(300);
			break;

		case 2:
			healMp(300);
			break;

		case 3:
			healHp(player.maxHp);
			healMp(player.maxMp);
			break;

		case 4:
			setState(3);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Rolls the turn as type 1 for the enemy's reply, takes the art's MP cost and sets a fixed
	 * damage that ignores the enemy's defense. Art 2, for example, costs 60 MP and deals 180. Then
	 * it loads the art's effect image.
	 */
	public final void startMartialArt(int artNum) {
		System.gc();
		prepareBattleStats(1);
		player.mp -= martialArtMpCosts[artNum];
		this.damageToEnemy = martialArtDamages[artNum];

		switch (artNum) {
		case 0:
			magicEffectImages[0] = commonPak.getImage("/mg1.i");
			break;

		case 1:
			magicEffectImages[0] = commonPak.getImage("/mg2.i");
			break;

		case 2:
			magicEffectImages[0] = commonPak.getImage("/mg3.i");
			break;

		case 3:
			magicEffectImages[0] = commonPak.getImage("/mg4.i");
			break;

		case 4:
			magicEffectImages[0] = commonPak.getImage("/mg5.i");
			break;

		case 5:
			magicEffectImages[0] = commonPak.getImage("/mg6.i");
			break;

		case 6:
			magicEffectImages[0] = commonPak.getImage("/mg7.i");
			break;

		case 7:
			magicEffectImages[0] = commonPak.getImage("/mg8.i");
			break;

		default:
			break;
		}
	}

	/**
	 * Starts an animated action and sets its flags; updateAction advances it each frame and
	 * finishAction ends it. It repaints first so the screen is current before the flags change.
	 */
	public final void startAction(int state) {
		repaintNow();

		battleTurnState = state;

		// While an art plays, animFrame is not reset, because drawBattle keeps counting it for the
		// effect.
		if (!this.magicActive) {
			this.animFrame = 0;
		}

		this.isAnimating = true;

		switch (state) {
		// Scripted scroll: input is locked until finishAction(50).
		case 50:
			this.inputLocked = true;
			return;

		case 51:
			this.battleMenu.enabled = false;
			this.showCursor = true;
			return;

		case 52:
			this.showCursor = false;
			this.battleMenu.enabled = false;
			this.playerAttacking = true;
			return;

		case 53:
			this.enemyHit = true;
			return;

		case 54:
			this.enemyHit = false;
			this.playerAttacking = false;
			this.battleMenu.enabled = false;
			this.enemyAttacking = true;
			return;

		case 55:
			this.playerHit = true;
			return;

		case 56:
			this.showCursor = false;
			startAction(52);
			return;

		case 57:
			this.battleMenu.enabled = false;
			break;

		// battleTurnState ends up as 52 because the nested call sets it. The player's attack
		// animation runs, and finishAction(52) skips the hit while magicActive is set, leaving the
		// hit to finishAction(58).
		case 58:
			this.showCursor = false;
			magicImage = commonPak.getImage("/rf.i");
			this.magicActive = true;
			startAction(52);
			player.flash(0, 100);
			return;

		default:
			break;
		}
	}

	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Advances the running action by one frame and ends it at its frame count. Each end may start
	 * the next action in the chain.
	 */
	public final void updateAction() {
		animFrame++;

		switch (battleTurnState) {
		// Each frame moves scrollStep pixels from the remaining distance into the map offset. A
		// scroll of -32 by 4 takes 8 frames. The counters reach zero only when the distances are
		// multiples of the step.
		case 50:
			if (scrollDX > 0) {
				scrollDX -= scrollStep;
				mapOffsetX -= scrollStep;
			}
			if (scrollDX < 0) {
				scrollDX += scrollStep;
				mapOffsetX += scrollStep;
			}
			if (scrollDY > 0) {
				scrollDY -= scrollStep;
				mapOffsetY -= scrollStep;
			}
			if (scrollDY < 0) {
				scrollDY += scrollStep;
				mapOffsetY += scrollStep;
			}

			if (scrollDX == 0 && scrollDY == 0) {
				finishAction(50);
			}

			break;

		case 51:
			finishAction(51);
			break;

		// The attack lasts 7 frames, and the player flashes on frame 5.
		case 52:
			if (animFrame > 6) {
				finishAction(52);
			}

			if (animFrame == 5) {
				player.flash(0, 200);
			}

			break;

		case 53:
			if (animFrame >= 3)
				finishAction(53);
			break;

		// The enemy's attack lasts 9 frames; drawBattle moves the enemy from frame 6.
		case 54:
			if (animFrame >= 9)
				finishAction(54);
			break;

		case 55:
			if (animFrame >= 3)
				finishAction(55);
			break;

		case 57:
			finishAction(57);
			break;

		default:
			break;
		}

		repaintNow();
	}

	/**
	 * Ends an action and usually starts the next: 52 leads to 53 (hit enemy), then to 57 if it
	 * dies or 54 (enemy attacks), then 55 (player hit). 57 settles the battle.
	 */
	public final void finishAction(int state) {
		this.isAnimating = false;
		battleTurnState = -1;

		if (!this.magicActive) {
			this.animFrame = 0;
		}

		switch (state) {
		case 50:
			this.inputLocked = false;
			gameState = FIELD;
			setState(3);
			break;

		case 51:
			this.battleMenu.enabled = true;
			this.inputLocked = false;

			// After a lost battle the new fight opens with the enemy's attack.
			if (this.deathFlag == 1)
				startAction(54);

			break;

		case 52:
			this.playerAttacking = false;
			if (!this.magicActive)
				startAction(53);
			break;

		case 53:
			this.enemyHit = false;

			// Damage is taken off only here, once the hit animation has ended.
			getSpriteById(activeSpriteId).hp -= this.damageToEnemy;

			if (getSpriteById(activeSpriteId).hp <= 0) {
				startAction(57);
				break;
			}

			startAction(54);
			break;

		case 54:
			magicImage = null;
			System.gc();
			this.enemyAttacking = false;
			startAction(55);
			break;

		case 55:
			// Each enemy turn takes a tenth of the enemy's max MP, with zero as the floor.
			getSpriteById(activeSpriteId).mp -= getSpriteById(activeSpriteId).maxMp / 10;

			if (getSpriteById(activeSpriteId).mp < 0) {
				getSpriteById(activeSpriteId).mp = 0;
			}

			this.playerHit = false;
			this.battleMenu.enabled = true;

			// Reaching zero HP ends the battle as a loss through action 57.
			player.hp -= damageToPlayer;

			if (player.hp <= 0) {
				player.hp = 0;
				this.startAction(57);
			}

			this.showCursor = true;
			break;

		case 56:
			startAction(53);
			break;

		case 57:
			releaseBattleImages();
			System.gc();

			if (player.hp > 0) {
				String msg = new String("");
				int reward = getSpriteById(activeSpriteId).exp;
				// Experience gained is 80..119% of the enemy's value; 50 gives 40 to 59.
				int gained = reward * (80 + Math.abs(random.nextInt()) % 40) / 100;
				player.exp = player.exp + gained;
				msg = msg + "\u7ecf\u9a8c\u589e\u52a0\uff1a" + gained;

				if (Math.abs(random.nextInt()) % 2 == 1) {
					// Half the time, money of half to three quarters of the enemy's attack is
					// added; attack 40 gives 20 to 29. Otherwise an item or a piece of equipment
					// may be added, each on a further coin flip.
					int half = getSpriteById(activeSpriteId).attack / 2;
					int amount = half + Math.abs(random.nextInt() % (half / 2));
					addMoney(amount, false);
					msg = msg + "\n\u5f97\u5230\u91d1\u94b1\uff1a" + amount;
				} else if (random.nextInt() % 2 == 1) {
					int n = Math.abs(random.nextInt()) % shopItemLabels.length;
					addItem(n, false);
					msg = msg + "\n\u5f97\u5230\uff1a" + itemNames[n];
				} else if (random.nextInt() % 2 == 1) {
					byte n = (byte) (Math.abs(random.nextInt()) % weaponNames.length);
					addEquipment(n, false);
					msg = msg + "\n\u5f97\u5230\uff1a" + weaponNames[n];
				}

				// Only one level is gained per battle, even if the experience passes several
				// thresholds.
				if (player.exp >= getNextLevelExp()) {
					levelUp();
					msg = "\u5347\u7ea7\u81f3\uff1a" + player.level + "\n" + msg;
				}

				// A defeated enemy runs its defeat script if it has one; otherwise it is removed
				// from the map.
				if (getSpriteById(activeSpriteId).hp <= 0) {
					if (getSpriteById(activeSpriteId).defeatScript != null) {
						loadScriptFile(mainPak, getSpriteById(activeSpriteId).defeatScript);
					} else {
						removeCurrentNpc();
					}
				}

				// The result text goes in front of the script as a '4' line, so it shows as a text
				// box before anything else runs.
				scriptPos = 0;
				scriptLines.insertElementAt("4" + msg, 0);
				this.deathFlag = 0;
			} else {
				// A loss runs end.s and marks the next fight to begin with the enemy's attack.
				loadScriptFile(commonPak, "/end.s");
				this.deathFlag = 1;
			}

			gameState = FIELD;
			setState(3);
			break;

		// Clears the art images and hits the enemy with the damage startMartialArt set.
		case 58:
			this.magicActive = false;

			for (int i = 0; i < magicEffectImages.length; i++) {
				magicEffectImages[i] = null;
			}

			System.gc();
			startAction(53);
			break;

		default:
			break;
		}

		System.gc();
	}

	public final void removeCurrentNpc() {
		removeSprite(activeSpriteId);
	}

	/**
	 * Acts only when the script is idle. One direction moves per frame, in the order down, up,
	 * right, left, so diagonals are not possible.
	 */
	public final void handleDirectionKeys() {
		if (scriptState != 5) {
			return;
		}

		if (downHeld) {
			movePlayer(3);
		} else if (upHeld) {
			movePlayer(1);
		} else if (rightHeld) {
			movePlayer(2);
		} else if (leftHeld) {
			movePlayer(4);
		}

		if (starHeld) {
			starCount++;
		}
	}

	/**
	 * Sprites with aggression above 10 turn towards a player one or two tiles away, checking the
	 * horizontal gap first. In stepSprite, direction 2 lowers x and 4 raises it, so a sprite right
	 * of the player picks 2. If the new direction is blocked, the old one is restored.
	 */
	public final void chasePlayer(Sprite s) {
		if (s.aggression > 10) {
			int columnsApart = Math.abs(s.x - player.x) / tileWidth;
			int rowsApart = Math.abs(s.y - player.y) / tileHeight;
			byte oldDirection = s.direction;

			if (columnsApart <= 2 && columnsApart > 0) {
				if (s.x > player.x) {
					s.setDirection(2);
				} else if (s.x < player.x) {
					s.setDirection(4);
				}
			} else if (rowsApart <= 2 && rowsApart > 0) {
				if (s.y > player.y) {
					s.setDirection(3);
				} else if (s.y < player.y) {
					s.setDirection(1);
				}
			}

			if (!canMoveTo(s)) {
				s.direction = oldDirection;
			}
		}
	}

	/**
	 * One in-game frame: the message timer, one script line, then work for the current state.
	 * Battle animations step only while isAnimating; otherwise the frame repaints.
	 */
	public final void updateFrame() {

		if (messageActive) {
			messageElapsed += frameDelay;

			if (messageElapsed >= messageDuration) {
				messageActive = false;

				if (pendingMapLoad) {
					if (sceneName != null) {
						setState(5);
						scriptLines.removeAllElements();
						loadMapImage(mapName);
						gameState = FIELD;
					} else {
						exitToMainMenu(0);
					}
					pendingMapLoad = false;
				}
			}
		}

		// The script runs before the state's own work, so a command can change gameState in this
		// same frame.
		processScript();

		this.frameCounter++;

		switch (gameState) {
		case FIELD:
			handleDirectionKeys();

			// Sprites from index 1 are NPCs, because the player is element 0. The sprite being
			// walked by a script is skipped. About one frame in 30 a random new direction is
			// picked.
			for (int i = 1; i < sprites.size(); i++) {
				Sprite sprite = (Sprite) sprites.elementAt(i);

				if (targetSprite != i && sprite.movable) {
					moveRandomly(sprite, 30);

					if (isVisible(sprite)) {
						if (canMoveTo(sprite)) {
							chasePlayer(sprite);
							stepSprite(sprite);
						} else {
							// A blocked sprite always picks a new random direction, since a chance
							// of 1 always hits.
							moveRandomly(sprite, 1);
						}
					}
				}
			}

			break;

		case DIALOG:
			// Cycles 0..4 to bob the dialog's arrow.
			if (dialogFrame++ > 3) {
				dialogFrame = 0;
			}

			break;

		// The text box closes when its time runs out and the paused script resumes.
		case 14:
			waitElapsed += frameDelay;

			if (waitElapsed >= waitDuration) {
				timedMessage = false;
				waitElapsed = 0;
				setState(3);
				gameState = FIELD;
			}

			break;

		// Walks the target for animTotal + 1 frames, then resumes the script. A blocked non-player
		// sprite waits in place instead of stepping.
		case 36:
			if (animCount++ <= animTotal) {
				if (targetSprite == 0) {
					movePlayer(targetDirection);
					break;
				}
				Sprite n = getSpriteById(targetSprite);
				if (canMoveTo(n)) {
					stepSprite(n);
				}
				break;
			}

			setState(3);
			gameState = FIELD;
			targetSprite = -1;
			break;

		default:
			break;
		}

		// Animations do not run during state 13, the loading screen.
		if (isAnimating && gameState != 13) {
			updateAction();
		}

		if (!isAnimating) {
			repaintNow();
		}
	}

	/**
	 * Draws in layers, each a switch on gameState: the background (battle ground or download
	 * screen), then the map with sprites and effects, then the menus for the state, then the
	 * message overlay and headline drawn over everything.
	 */
	public final void paint(Graphics g) {
		g.setFont(smallFont);

		switch (gameState) {
		case 19:
		case 25:
		case 26:
		case 31:
		case 32:
			if (battleBackground != null) {
				g.setColor(0);
				g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);

				// Battle ground from 16-pixel cells: the first two rows use cell 0, the third row
				// cell 1, and lower rows cell 2.
				for (int row = 0; row < iApp.screenHeight / battleBackground[0].getHeight(); row++) {
					for (int col = 0; col < iApp.screenWidth / battleBackground[0].getWidth(); col++) {

						if (row < 2) {
							drawImageSafe(g, battleBackground[0], col * battleBackground[0].getWidth(), row
									* battleBackground[0].getHeight());
						} else if (row == 2) {
							drawImageSafe(g, battleBackground[1], col * battleBackground[0].getWidth(), row
									* battleBackground[0].getHeight());
						} else {
							drawImageSafe(g, battleBackground[2], col * battleBackground[0].getWidth(), row
									* battleBackground[0].getHeight());
						}
					}
				}
			}

			break;

		// While a map downloads, only msgText is shown on black.
		case 27:
			g.setColor(0);
			g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
			g.setColor(whiteColor);

			if (msgText != null) {
				g.drawString(msgText, 10, 50, Graphics.TOP | Graphics.LEFT);
			}

			break;

		default:
			break;
		}

		switch (gameState) {
		case FIELD:
		case DIALOG:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 28:
		case 30:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			try {
				if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
					g.setColor(0);
					g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);

					redrawMapBuffer();
					drawMapBuffer(g);

					// Sprites are sorted by bottom edge (y plus height) with a selection sort, so
					// lower, nearer sprites are drawn last and overlap those above.
					int[] depths = new int[sprites.size()];
					int[] order = new int[sprites.size()];

					if (gameState != 19 && gameState != 25 && gameState != 26) {
						for (int n = 0; n < depths.length; n++) {
							depths[n] = ((Sprite) sprites.elementAt(n)).y
									+ ((Sprite) sprites.elementAt(n)).height;
							order[n] = n;
						}

						// sort sprites by their bottom edge so nearer ones draw last
						for (int n = 0; n < sprites.size() - 1; n++) {
							int minDepth = depths[n];
							int minSprite = order[n];
							int minIndex = n;

							for (int i = n + 1; i < sprites.size(); i++) {
								if (depths[i] < minDepth) {
									minDepth = depths[i];
									minSprite = order[i];
									minIndex = i;
								}
							}

							depths[minIndex] = depths[n];
							depths[n] = minDepth;
							order[minIndex] = order[n];
							order[n] = minSprite;
						}

						Sprite backSprite;

						// A sprite named "sp" is always drawn first, under all others, whatever
						// its position.
						if ((backSprite = this.findSpriteByName("sp")) != null) {
							backSprite.draw(g, this.mapOffsetX, this.mapOffsetY);
						}

						for (int m = 0; m < order.length; m++) {
							Sprite sprite = (Sprite) sprites.elementAt(order[m]);

							if (isVisible(sprite) && sprite.name.compareTo("sp") != 0) {
								sprite.draw(g, this.mapOffsetX, this.mapOffsetY);
							}
						}
					}

					// Layer 1 tiles are drawn after the sprites, so they cover them, for things
					// the player walks behind.
					for (int ty = getViewStartY(); ty < getViewStartY()
							+ getViewHeightTiles(); ty++) {
						for (int tx = getViewStartX(); tx < getViewStartX()
								+ getViewWidthTiles(); tx++) {
							if (getTile(tx, ty, 1) != 0) {
								drawImageSafe(g, tileImages[getTile(tx, ty, 1) - 1],
										tx * tileWidth + this.mapOffsetX, ty * tileHeight + this.mapOffsetY);
							}
						}
					}

					if (effectsEnabled) {
						if (rainEffect != null)
							rainEffect.draw(g, effectMode);
						if (effectMode == 2 && hitEffect != null) {
							hitEffect.setOrigin(0, 0);
							hitEffect.drawImages(g, hitImage);
						}
					}
				}
				break;
			} catch (Exception ex) {
				break;
			}

		default:
			break;
		}

		switch (gameState) {
		case 16:
			mainMenuForm.paint(g);
			break;

		default:
			break;
		}

		switch (gameState) {
		case 20:
			tradeMenu.paint(g);
			break;

		case 33:
			equipTradeMenu.paint(g);
			break;

		case 38:
			restoreMenu.paint(g);
			break;

		default:
			break;
		}

		switch (gameState) {
		case DIALOG: {
			// The dialog box sits near the bottom, 65 or 70 pixels down depending on screen, or
			// near the top when position is 1.
			int boxOffsetY;
			if (halfHeightScreen)
				boxOffsetY = 65;
			else
				boxOffsetY = 70;

			if (this.dialogPosition == 1)
				boxOffsetY = -70;

			// A speaker name that matches a sprite gets a 16-pixel portrait cut from that sprite's
			// first frame. An unknown name moves the name text 20 pixels left.
			int speakerId = getSpriteIdByName(dialogName);

			int nameShift = 0;

			if (speakerId < 0) {
				nameShift = 20;
			}

			drawOutlinedText(g, dialogName, 25 - nameShift, 70 + boxOffsetY, whiteColor, 0);

			if (speakerId >= 0) {
				Sprite s = this.getSpriteById(speakerId);

				g.setColor(0);
				g.drawRect(3, 71 + boxOffsetY, 17, 17);
				g.setColor(whiteColor);
				g.fillRect(4, 72 + boxOffsetY, 16, 16);

				g.setClip(4, 72 + boxOffsetY, 16, 16);

				int frame;

				if ((frame = 0 * s.frameCount) >= s.frames.length) {
					frame = s.frames.length - 1;
				}

				drawImageSafe(g, s.frames[frame], 4, 68 + boxOffsetY);

				g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
			}

			int shown = 0;

			// At most two lines are drawn, 20 pixels apart, starting at dialogScroll.
			for (int i = this.dialogScroll; i < dialogLines.length; i++) {
				drawOutlinedText(g, dialogLines[i], 5, 90 + (i - this.dialogScroll)
						* 20 + boxOffsetY, 0, whiteColor);

				if (++shown >= 2) {
					break;
				}
			}

			drawImageSafe(g, arrowImage, (iApp.screenWidth - arrowImage.getWidth()) / 2, 128 + boxOffsetY
					+ dialogFrame);

			break;
		}

		// Loading screen: black horizontal lines every 8 pixels that slide down with frameCounter.
		case 13:
			g.setColor(0);

			for (int iy = 0; iy < iApp.screenHeight; iy += 8) {
				g.drawLine(0, iy + frameCounter - 1, iApp.screenWidth, iy + frameCounter - 1);
			}

			break;

		case 14:
			if (timedMessage) {
				g.setColor(0);
				g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
			}

			if (textLines.length > 0) {
				this.textDialog.paint(g);
			}

			break;

		case 17:
			statusDialog.paint(g);
			break;

		case 18:
			optionMenu.paint(g);
			break;

		case 19:
		case 25:
		case 26:
		case 31:
		case 32:
			drawBattle(g);

			if (gameState == 31) {
				attackMenu.paint(g);
			}

			if (gameState == 32) {
				artMenu.paint(g);
			}

			break;

		case 21:
			buyItemMenu.paint(g);
			drawOutlinedText(g, "\u5269\u4f59\u91d1\u94b1\uff1a" + player.money, 2, 1,
					whiteColor, 0);
			break;

		case 22:
			sellItemMenu.paint(g);
			break;

		case 28:
			artInfoMenu.paint(g);
			break;

		case 30:
			equipMenu.paint(g);
			break;

		case 34:
			buyEquipMenu.paint(g);
			drawOutlinedText(g, "\u5269\u4f59\u91d1\u94b1\uff1a" + player.money, 2, 1,
					whiteColor, 0);
			break;

		case 35:
			sellEquipMenu.paint(g);
			break;

		case 38:
			restoreMenu.paint(g);
			drawOutlinedText(g, "", 2, 1, whiteColor, 0);
			break;

		default:
			break;
		}

		switch (gameState) {
		case 24:
		case 25:
		case 26:
			itemMenu.paint(g);
			break;

		default:
			break;
		}

		// The confirm dialog is drawn over the list that opened it, chosen by the same title
		// strings as keyPressed.
		switch (gameState) {
		case 23:
		case 26:
			if (confirmDialog.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
				buyItemMenu.paint(g);
				drawOutlinedText(g, "\u5269\u4f59\u91d1\u94b1\uff1a" + player.money,
						2, 1, whiteColor, 0);
			} else if (confirmDialog.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
				sellItemMenu.paint(g);
			} else if (confirmDialog.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
				itemMenu.paint(g);
			}

			if (confirmDialog.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
				buyEquipMenu.paint(g);
				drawOutlinedText(g, "\u5269\u4f59\u91d1\u94b1\uff1a" + player.money,
						2, 1, whiteColor, 0);
			} else if (confirmDialog.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
				sellEquipMenu.paint(g);
			} else if (confirmDialog.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
				equipMenu.paint(g);
			}

			confirmDialog.paint(g);
			break;

		case START_PIC:
			try {
				// Frames 0-7 show n.i, 8-11 sp.i on white, and 12-14 m8.i on black. The image is
				// loaded again on every repaint of those frames.
				if (frameCounter < 8) {
					splashImage = Image.createImage("/n.i");
				} else if (frameCounter < 12) {
					splashImage = Image.createImage("/sp.i");
					g.setColor(whiteColor);
					g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
				} else if (frameCounter < 15) {
					g.setColor(0);
					g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
					splashImage = Image.createImage("/m8.i");
				}
			} catch (Exception ex) {
			}

			drawImageSafe(g, splashImage, (iApp.screenWidth - splashImage.getWidth()) / 2,
					(iApp.screenHeight - splashImage.getHeight()) / 2);

			break;

		case TITLE_SCREEN:
		case MAIN_MENU:
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// The arrow bobs through four positions, one step per repaint.
			if (this.arrowOffset++ >= 3) {
				this.arrowOffset = 0;
			}

			g.drawImage(this.arrowImage, iApp.screenWidth - 10, 191 + this.arrowOffset, Graphics.TOP
					| Graphics.LEFT);

			if (gameState == MAIN_MENU) {
				g.drawImage(this.titleImage, (iApp.screenWidth - titleImage.getWidth()) / 2, 5,
						Graphics.TOP | Graphics.LEFT);
				this.mainMenu.paint(g);
			} else {
				g.drawImage(this.titleImage, (iApp.screenWidth - titleImage.getWidth()) / 2,
						(iApp.screenHeight - titleImage.getHeight() * 2) / 2, Graphics.TOP | Graphics.LEFT);
			}

			// Asks for another repaint right away, so the title screen animates without the game
			// loop.
			repaint();
			break;

		case SHOW_STORY:
			g.setColor(0);
			g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);

			this.storyDialog.paint(g);
			break;

		default:
			break;
		}

		if (messageActive) {
			messageDialog.paint(g);
		}

		// A title set by showTitle is drawn in the large font for the first 20 frames.
		if (frameCounter < 20 && headline != null) {
			g.setFont(largeFont);
			drawOutlinedText(g, this.headline, 2, 2, 0, whiteColor);
			g.setFont(smallFont);
		}
	}

	/**
	 * Draws the battle: the enemy, the player, floating damage numbers, then the art effect or the
	 * status bars. While an art plays, this method also moves its animation forward and ends it.
	 */
	public final void drawBattle(Graphics g) {
		headline = null;

		// While hit, the enemy switches to animation 3 on the first frame, and the damage number
		// rises 2 pixels per frame.
		if (this.enemyHit) {
			if (this.magicActive) {
				drawImageSafe(g, magicImage, 65, 85);
			}

			if (animFrame == 1) {
				getSpriteById(activeSpriteId).setAnimation(3);
			}

			getSpriteById(activeSpriteId).drawBattleAt(g, 0, 0);
			drawOutlinedText(g, "-" + this.damageToEnemy, 20, 45 - this.animFrame * 2, 0,
					whiteColor);
		} else if (this.enemyAttacking && animFrame >= 6) {
			if (getSpriteById(activeSpriteId).hp > 0) {
				getSpriteById(activeSpriteId).drawBattleAt(g, (animFrame - 5) * 20, 0);
			}
		} else if (getSpriteById(activeSpriteId).hp < 0 && animFrame % 2 == 1
				|| getSpriteById(activeSpriteId).hp > 0) {
			getSpriteById(activeSpriteId).drawBattle(g);
		}

		// The attacking player slides left 13 pixels per frame from an offset of 10.
		if (this.playerAttacking) {
			player.drawBattleAt(g, 10 - animFrame * 13, 0);
		} else if (this.playerHit) {
			if (animFrame == 1) {
				player.setAnimation(3);
			}

			player.drawBattleAt(g, 0, 0);
			drawOutlinedText(g, "-" + this.damageToPlayer, 90, 45 - this.animFrame * 2, 0,
					whiteColor);
		} else {
			player.drawBattle(g);
		}

		// Each art moves its image left across the field, and animFrame is advanced here during
		// paint. After 9 to 11 frames finishAction(58) goes on to the hit. The bars are not drawn
		// while an art plays.
		if (this.magicActive) {
			switch (selectedArt) {
			case 0:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY + 15);
				if (animFrame++ > 10) {
					finishAction(58);
				}
				break;

			case 1:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 10 - 15, animFrame * 5 - 20);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 10, animFrame * 5);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 10 + 15, animFrame * 5 + 20);
				if (animFrame++ > 8) {
					finishAction(58);
				}
				break;

			case 2:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY - 5);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY + 10);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY + 25);
				if (animFrame++ > 10) {
					finishAction(58);
				}
				break;

			case 3:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY + 12);
				if (animFrame++ > 10) {
					finishAction(58);
				}
				break;

			case 4:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 15, Sprite.battleY + 5);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 15, Sprite.battleY + 20);
				if (animFrame++ > 8) {
					finishAction(58);
				}
				break;

			case 5:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 10 - 15, animFrame * 5 - 20);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 10, animFrame * 5);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 10 + 15, animFrame * 5 + 20);
				if (animFrame++ > 8) {
					finishAction(58);
				}
				break;

			case 6:
			case 7:
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12, Sprite.battleY - 5);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12 + 15, Sprite.battleY + 10);
				drawImageSafe(g, magicEffectImages[0], 100 - animFrame * 12 + 30, Sprite.battleY + 25);
				if (animFrame++ > 10) {
					finishAction(58);
				}
				break;

			default:
				break;
			}

			return;
		}

		drawOutlinedText(g, getSpriteById(activeSpriteId).name, 5, 3, whiteColor, 0);
		drawImageSafe(g, hpBarImage, 100, 165);

		int enemyBar;

		// Bars are in tenths: HP 35 of 100 gives 3, so 35 of the 50 red pixels are covered in
		// black from the right. Negative HP is shown as empty.
		if ((enemyBar = getSpriteById(activeSpriteId).hp * 10 / getSpriteById(activeSpriteId).maxHp) < 0) {
			enemyBar = 0;
		}

		int enemyGap = 50 - enemyBar * 5;
		int hpBar = player.hp * 10 / player.maxHp;
		int mpBar = player.mp * 10 / player.maxMp;

		if (hpBar < 0) {
			hpBar = 0;
		}

		if (mpBar < 0) {
			mpBar = 0;
		}

		// The player's HP and MP bars are 30 pixels wide and end at x 144; HP 120 of 400 covers 21
		// pixels.
		int hpGap = 30 - hpBar * 3;
		int mpGap = 30 - mpBar * 3;
		// The enemy bar starts after the name, at 12 pixels per character plus 30.
		int barX = getSpriteById(activeSpriteId).name.length() * 12 + 30;

		g.drawRect(barX, 5, 53, 7);
		g.setColor(0xFFFF00);
		g.drawRect(barX + 1, 6, 51, 5);
		g.setColor(redColor);
		g.fillRect(barX + 2, 7, 50, 4);
		g.setColor(0);
		g.fillRect(barX + 52 - enemyGap, 7, enemyGap, 4);
		g.fillRect(144 - hpGap, 168, hpGap, 6);
		g.fillRect(144 - mpGap, 176, mpGap, 6);

		if (showCursor) {
			drawImageSafe(g, battleCursorImage, 26 + battleMenu.getSelected() * 16, 166);
		}

		drawImageSafe(g, battleBarImage, 28, 169);
	}

	/**
	 * Returns the id of the first sprite with that name, not its index in sprites, or -1.
	 */
	public final int getSpriteIdByName(String name) {
		for (int i = 0; i < sprites.size(); i++) {
			if (name.compareTo(((Sprite) sprites.elementAt(i)).name) == 0) {
				return ((Sprite) sprites.elementAt(i)).id;
			}
		}

		return -1;
	}

	/**
	 * Turns the player, fires any event on the tile under the player's centre, then moves or
	 * slides. The event check uses the tile before this step.
	 */
	public final void movePlayer(int direction) {
		player.turn(direction);

		int tile = tileIndexAt(player.x + player.boxX + player.boxWidth / 2,
				player.y + player.boxY + player.boxHeight / 2);
		int eventIndex;

		// An event fires only on entering a new tile. Moving from one special tile to another does
		// not fire again.
		if ((eventIndex = findEventIndex(tile)) != -1 && lastTile != tile) {
			int trigger = 1;

			if (isSpecialTile(tile) && onSpecialTile) {
				trigger = 0;
			}

			if (trigger != 0) {
				loadScriptFile(mainPak, "/" + eventNames[eventIndex]);
				setState(3);
			}
		}

		if (isSpecialTile(tile)) {
			onSpecialTile = true;
		} else {
			onSpecialTile = false;
		}

		lastTile = tile;

		// canMoveTo also sets blockedByTile, which slideAroundObstacle reads when the way is
		// blocked.
		if (canMoveTo(player)) {
			movePlayerStep(direction);
			return;
		}

		slideAroundObstacle(direction);
	}

	// nudges the player sideways when only the tile edge blocks the way
	public final void slideAroundObstacle(int direction) {
		// Sprites block without sliding. For directions 1 and 3 the tile ahead of the centre must
		// be walkable, and the step goes to 2 or 4 depending on which side of that tile the
		// player's x lies.
		if (!blockedByTile) {
			return;
		}

		int left = player.x + player.boxX;
		int top = player.y + player.boxY;
		int centerX = left + player.boxWidth / 2;
		int centerY = top + player.boxHeight / 2;
		int right = left + player.boxWidth;
		int bottom = top + player.boxHeight;

		switch (direction) {
		case 1:
			if (isWalkable(tileIndexAt(centerX, top - player.speed))) {
				int tileLeft = centerX / tileWidth * tileWidth;

				if (player.x - tileLeft < 0) {
					movePlayerStep(2);
					return;
				}

				movePlayerStep(4);
				return;
			}
			break;

		case 2:
			if (isWalkable(tileIndexAt(right + player.speed, centerY))) {
				int tileTop = (centerY / tileHeight - 1) * tileHeight;

				if (player.y - tileTop < 0) {
					movePlayerStep(3);
					return;
				}

				movePlayerStep(1);
				return;
			}
			break;

		case 3:
			if (isWalkable(tileIndexAt(centerX, bottom + player.speed * 2))) {
				int tileLeft = centerX / tileWidth * tileWidth;

				if (player.x - tileLeft < 0) {
					movePlayerStep(2);
					return;
				}

				movePlayerStep(4);
				return;
			}
			break;

		case 4:
			if (isWalkable(tileIndexAt(left - player.speed, centerY))) {
				int tileTop = (centerY / tileHeight - 1) * tileHeight;

				if (player.y - tileTop < 0) {
					movePlayerStep(3);
					return;
				}

				movePlayerStep(1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Tests whether s can take one speed step in its direction. It is not a pure query: it sets
	 * targetTile, blockedByTile and activeSpriteId, and on contact with a hostile sprite it can
	 * start that sprite's script.
	 */
	public final boolean canMoveTo(Sprite s) {
		targetTile = -1;
		blockedByTile = false;

		int left = s.x + s.boxX;
		int top = s.y + s.boxY;
		int nextX = s.x;
		int nextY = s.y;

		// The probe box is moved one step the same way stepSprite moves: 1 raises y, 2 lowers x, 3
		// lowers y, 4 raises x.
		switch (s.direction) {
		case 1:
			top += s.speed;
			nextY += s.speed;
			break;

		case 2:
			left -= s.speed;
			nextX -= s.speed;
			break;

		case 3:
			top -= s.speed;
			nextY -= s.speed;
			break;

		case 4:
			left += s.speed;
			nextX += s.speed;
			break;

		default:
			break;
		}

		// The whole sprite must stay inside the map. Leaving it is refused, and for the player it
		// also clears activeSpriteId.
		if (nextX >= 0 && nextY >= 0 && nextX + s.width < mapWidth * tileWidth
				&& nextY + s.height < mapHeight * tileHeight) {
			// Nine points are probed: the middle of each edge, the four corners and the centre.
			// targetTile keeps the tile that failed.
			int tile = tileIndexAt(left + s.boxWidth / 2, top);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left + s.boxWidth / 2, top + s.boxHeight);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left, top + s.boxHeight / 2);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left + s.boxWidth, top + s.boxHeight / 2);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left, top);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left + s.boxWidth, top);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left + s.boxWidth, top + s.boxHeight);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left, top + s.boxHeight);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			tile = tileIndexAt(left + s.boxWidth / 2, top + s.boxHeight / 2);
			targetTile = tile;
			if (!isWalkable(tile)) {
				blockedByTile = true;
				return false;
			}

			// Any other sprite containing one of five probe points (corners or centre) blocks the
			// move.
			int free = 1;

			for (int i = 0; i < sprites.size(); i++) {
				Sprite other = (Sprite) sprites.elementAt(i);

				if (!other.equals(s)) {
					if (other.contains(left, top)) {
						free = 0;
					} else if (other.contains(left + s.boxWidth, top)) {
						free = 0;
					} else if (other.contains(left, top + s.boxHeight)) {
						free = 0;
					} else if (other.contains(left + s.boxWidth, top + s.boxHeight)) {
						free = 0;
					} else if (other.contains(left + s.boxWidth / 2, top + s.boxHeight / 2)) {
						free = 0;
					}

					// A non-player sprite touching the player (element 0) while the script is idle
					// and no battle is open runs its own script, unless the player has no HP.
					if (free == 0) {
						// a hostile sprite touching the player starts its script
						if (!s.equals(player) && i == 0 && s.hostile && s.hp > 0
								&& scriptState == 5 && battleMenu == null) {
							activeSpriteId = s.id;

							if (player.hp > 0) {
								loadScriptFile(mainPak, s.script);
							}

							setState(3);
						}

						// The player walking into a hostile sprite turns it and runs its script. A
						// friendly sprite only blocks, and the action key then talks to it through
						// activeSpriteId.
						if (s.equals(player)) {
							activeSpriteId = other.id;

							if (getSpriteById(activeSpriteId) != null && scriptState == 5
									&& battleMenu == null && getSpriteById(activeSpriteId).hostile) {
								getSpriteById(activeSpriteId).turn(player.direction);

								if (player.hp > 0) {
									loadScriptFile(mainPak, getSpriteById(activeSpriteId).script);
								}

								setState(3);
							}
						}

						return false;
					}
				}
			}

			return true;
		}

		if (s.id == 0) {
			activeSpriteId = -1;
		}

		return false;
	}

	public final void hideBattleMenu() {
		// Moves the battle menu just below the screen; MenuForm.show brings it back.
		battleMenu.y = iApp.screenHeight + 8;
	}

	/**
	 * Writes the current music state after the fixed label in item 2 of the options menu, if the
	 * menu exists.
	 */
	public final void updateSoundOption() {
		String state = "\u5f00";

		if (soundSwitch == 0) {
			state = "\u5173";
		}

		if (optionMenu != null) {
			optionMenu.items[2] = pauseMenuItems[2] + state;
		}
	}

	/**
	 * Picks one of the four directions with about 1-in-chance odds, or leaves the direction
	 * unchanged. A chance of 1 always picks.
	 */
	public final void moveRandomly(Sprite s, int chance) {
		int direction = 0;

		if (random.nextInt() % chance == 0) {
			direction = Math.abs(random.nextInt() % 4) + 1;
		}

		switch (direction) {
		case 1:
			s.setDirection(1);
			break;

		case 2:
			s.setDirection(2);
			return;

		case 3:
			s.setDirection(3);
			return;

		case 4:
			s.setDirection(4);
			return;

		default:
			break;
		}
	}

	/**
	 * Moves a movable, walking sprite one speed step and advances its walk frame, wrapping at
	 * frameCount. It does not check for collisions, so callers test canMoveTo first.
	 */
	public final void stepSprite(Sprite s) {
		if (s.movable && s.walking) {
			switch (s.direction) {
			case 1:
				s.y += s.speed;
				break;

			case 2:
				s.x -= s.speed;
				break;

			case 3:
				s.y -= s.speed;
				break;

			case 4:
				s.x += s.speed;
				break;

			default:
				break;
			}

			if (++s.frame >= s.frameCount) {
				s.frame = 0;
			}
		}
	}

	/**
	 * Layer 0 being 0 means no ground, which blocks. A negative byte on either layer also blocks.
	 * An index outside the data counts as walkable, because the exception is caught.
	 */
	public final boolean isWalkable(int tile) {
		try {
			if (mainPak.data[mapDataOffset + tile * 2 + 4] == 0) {
				return false;
			}

			for (int layer = 0; layer < layerCount; layer++) {
				if (mainPak.data[mapDataOffset + tile * 2 + layer + 4] < 0) {
					return false;
				}
			}

			return true;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * Row-major tile index: (40,20) with 16-pixel tiles on a 30-wide map gives 1 * 30 + 2 = 32.
	 * Negative pixels are not clamped.
	 */
	public final int tileIndexAt(int px, int py) {
		return py / tileHeight * mapWidth + px / tileWidth;
	}

	/**
	 * Tests whether the sprite overlaps the view, whose top-left on the map is the magnitude of
	 * the map offset.
	 */
	public final boolean isVisible(Sprite s) {
		if (s.x + s.width > Math.abs(mapOffsetX) && s.y + s.height > Math.abs(mapOffsetY)
				&& s.x < Math.abs(mapOffsetX) + iApp.screenWidth
				&& s.y < Math.abs(mapOffsetY) + iApp.screenHeight) {
			return true;
		}

		return false;
	}

	// whether the player is past the screen centre in the given direction
	public final boolean canScroll(int direction) {
		// Compares the player's centre on screen with half the screen size, so the map scrolls
		// only once the player reaches the middle.
		int centerX = player.screenX + player.width / 2;
		int centerY = player.screenY + player.height / 2;
		int halfWidth = iApp.screenWidth / 2;
		int halfHeight = iApp.screenHeight / 2;

		if (direction == 2) {
			if (centerX < halfWidth) {
				return false;
			}
			return true;
		}

		if (direction == 4) {
			if (centerX > halfWidth) {
				return false;
			}
			return true;
		}

		if (direction == 3) {
			if (centerY < halfHeight) {
				return false;
			}
			return true;
		}

		if (direction == 1) {
			if (centerY > halfHeight) {
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Finds the sprite by id rather than by position. A missing id makes elementAt(-1) throw, and
	 * that is returned as null.
	 */
	public final Sprite getSpriteById(int id) {
		try {
			int index = indexOfSprite(id);
			return (Sprite) sprites.elementAt(index);
		} catch (Exception ex) {
			return null;
		}
	}

	public final int indexOfSprite(int id) {
		for (int i = 0; i < sprites.size(); i++) {
			if (((Sprite) sprites.elementAt(i)).id == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Scrolls the map by step if it is not already at that edge. For direction 2 on a 480-pixel
	 * map and a 176-pixel screen, the test reduces to offset > -304, the right-edge limit. Unknown
	 * directions report true.
	 */
	public final boolean scrollMap(int direction, int step) {
		switch (direction) {
		case 1:
			if (mapOffsetY < 0) {
				mapOffsetY += step;
				return true;
			}
			return false;

		case 2:
			if (mapOffsetX - step > iApp.screenWidth - mapWidth * tileWidth - step) {
				mapOffsetX -= step;
				return true;
			}
			return false;

		case 3:
			if (mapOffsetY - step > iApp.screenHeight - mapHeight * tileHeight - step) {
				mapOffsetY -= step;
				return true;
			}
			return false;

		case 4:
			if (mapOffsetX < 0) {
				mapOffsetX += step;
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	/**
	 * Past the middle, the map scrolls while the player stays in place and animates. At a map edge
	 * or before the middle, the player moves on screen within the screen bounds.
	 */
	private void movePlayerStep(int direction) {
		if (canScroll(direction)) {
			if (scrollMap(direction, player.speed)) {
				player.animateStep(direction);
				return;
			}

			player.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
			return;
		}

		player.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
	}

	/**
	 * Puts the player at a tile by resetting and then stepping right and down one speed step at a
	 * time. Map scroll and screen position end up as consistent as if the player had walked there.
	 * Tile (5,3) with 16-pixel tiles and speed 4 takes 20 and 12 steps.
	 */
	public final void placePlayer(int tileX, int tileY) {
		mapOffsetY = 0;
		mapOffsetX = 0;
		player.reset();

		for (int x = player.x; x < tileX * tileWidth; x += player.speed) {
			movePlayerStep(2);
		}

		for (int y = player.y; y < tileY * tileHeight; y += player.speed) {
			movePlayerStep(3);
		}

		needsFullRedraw = true;
		redrawMapBuffer();
	}

	/**
	 * Opens the dialog state and pauses the script until the last lines are dismissed.
	 */
	public final void showDialog(String name, String text, int position) {
		dialogScroll = 0;
		this.dialogName = name;
		this.dialogPosition = position;
		dialogLines = wrapText(text, iApp.screenWidth - 20);
		gameState = DIALOG;
		setState(4);
	}

	/**
	 * Opens a text box for duration milliseconds and pauses the script; updateFrame's state 14
	 * resumes it.
	 */
	public final void showTextBox(String text, int duration) {
		this.waitDuration = duration;
		textLines = wrapText(text, iApp.screenWidth - 40);
		textDialog = createTextBox(textLines);
		textDialog.disableSelection();
		textDialog.fitToContent();
		gameState = 14;
		setState(4);
	}

	/**
	 * Centres the box at 17 pixels per line: 3 lines on a 208-pixel screen start at (208 - 51) / 2
	 * = 78.
	 */
	private MenuForm createTextBox(String[] lines) {
		MenuForm box = new MenuForm(null, lines, 8, (iApp.screenHeight - lines.length * 17) / 2,
				lines.length, 1, iApp.screenWidth - 26);
		box.enabled = false;
		return box;
	}

	/**
	 * Shows an overlay that counts down in updateFrame. It changes neither gameState nor
	 * scriptState, so play and the script go on underneath.
	 */
	public final void showMessage(String text, int duration, byte style) {
		messageElapsed = 0;
		this.messageDuration = duration;
		messageLines = wrapText(text, iApp.screenWidth - 40);
		messageDialog = createTextBox(messageLines);
		messageDialog.style = style;
		messageActive = true;
	}

	/**
	 * Sets up a walk of a number of tiles in state 36 and pauses the script. 2 tiles at 16 pixels
	 * and speed 4 give animTotal 7, which is 8 steps or 32 pixels. targetSprite must be set before
	 * the call and must exist, because its speed is read.
	 */
	public final void startWalk(int direction, int tiles) {
		this.targetDirection = direction;
		animCount = 0;

		int speed = getSpriteById(targetSprite).speed;

		if (targetSprite != 0) {
			getSpriteById(targetSprite).direction = (byte) direction;
		}

		animTotal = tiles * (tileWidth / speed) - 1;
		gameState = 36;
		setState(4);
	}

	public final boolean isSpecialTile(int tile) {
		for (int i = 0; i < specialTileCount; i++) {
			if (tile == specialTiles[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the tile as the row-major index tileIndexAt gives: (3,2) on a 30-wide map gives 63.
	 * The list holds at most 10 entries.
	 */
	public final void addSpecialTile(int x, int y) {
		specialTiles[specialTileCount] = y * mapWidth + x;
		specialTileCount++;
	}

	/**
	 * Always saves the settings record first. Mode 0 releases the map and music and returns to the
	 * title menu; any other mode ends a battle through endBattle.
	 */
	public final void exitToMainMenu(int mode) {
		saveRecord();

		if (mode == 0) {
			lastMapName = " ";
			tileImages = null;
			eventNames = null;
			clearImageCache();
			mainPak.data = null;
			mapBuffer = null;
			rowBuffer = null;

			if (bgmPlayer != null) {
				bgmPlayer.stop();
				bgmPlayer.release();
				bgmPlayer = null;
			}

			System.gc();
			loadMainMenu();
			return;
		}

		endBattle();
	}

	/**
	 * Adds money, optionally with a text box, which also pauses the script.
	 */
	public final void addMoney(int amount, boolean notify) {
		player.money += amount;

		if (notify) {
			showTextBox("\u5f97\u5230\uff1a" + String.valueOf(amount) + "\u91d1\u5e01", 800);
		}
	}

	/**
	 * Places a new sprite at a tile with the next id. While a save is being restored, a sprite
	 * that would cover the saved player position is moved a tile down. If canMoveTo then reports
	 * it blocked, it is moved two tiles up instead.
	 */
	public final void addSprite(String file, int direction, int tileX, int tileY) {
		spriteCounter++;
		setState(4);

		Sprite sprite = new Sprite(file, spriteCounter);
		sprite.setDirection(direction);
		sprite.x = tileX * tileWidth;
		sprite.y = tileY * tileHeight;

		// keep a restored player from being covered by a new sprite
		if (hasSavedState && (sprite.contains(savedX + player.boxX, savedY + player.boxY)
				|| sprite.contains(savedX + player.boxX, savedY + player.boxY + player.boxHeight)
				|| sprite.contains(savedX + player.boxX + player.boxWidth, savedY + player.boxY + player.boxHeight)
				|| sprite.contains(savedX + player.boxX + player.boxWidth, savedY + player.boxY))) {
			sprite.y += tileHeight;

			if (!canMoveTo(sprite)) {
				sprite.y -= tileHeight * 2;
			} else if (!canMoveTo(sprite)) {
				sprite.x += tileWidth;
			} else if (!canMoveTo(sprite)) {
				sprite.x -= tileWidth * 2;
			}
		}

		sprites.addElement(sprite);
		setState(3);
	}

	/**
	 * Starts a scripted camera move in state 15 with input locked; updateAction runs it and
	 * finishAction(50) resumes the script.
	 */
	public final void startScroll(int dx, int dy, int step) {
		this.scrollDX = dx;
		this.scrollDY = dy;
		this.scrollStep = step;
		gameState = 15;
		startAction(50);
		setState(4);
	}

	/**
	 * Edits the map bytes of the loaded pak in memory. The change lasts until the pak is loaded
	 * again, and a negative value makes the cell blocked.
	 */
	public final void setTile(int layer, int x, int y, int value) {
		int tile = y * mapWidth + x;
		mainPak.data[mapDataOffset + tile * 2 + layer + 4] = (byte) value;
		needsFullRedraw = true;
	}

	/**
	 * Disables the event on a tile by clearing its name, so findEventIndex no longer finds it.
	 */
	public final void removeEvent(int x, int y) {
		int eventIndex;

		if ((eventIndex = findEventIndex(y * mapWidth + x)) >= 0) {
			eventNames[eventIndex] = null;
		}
	}

	/**
	 * Builds the battle menus and graphics, with the map pak's battle ground used first. The
	 * battle menu starts below the screen with input locked, and action 51 then enables it on the
	 * next frame. The queued script lines are cleared.
	 */
	public final void startBattle(String name) {
		clearScript();
		System.gc();
		battleMenu = new MenuForm(null, battleMenuItems, 67, iApp.screenHeight + 8 + 60, 1, 4, 29);
		attackMenu = new MenuForm(null, attackMenuItems, 70, 114, 2, 1, 35);
		artMenu = createArtMenu(0);

		Image image;

		if ((image = mainPak.getImage("/fbg.i")) == null) {
			image = commonPak.getImage("/fbg.i");
		}

		battleBackground = splitImage(image, 0, 16, 16);
		battleCursorImage = commonPak.getImage("/r.i");
		battleBarImage = commonPak.getImage("/b.i");
		hpBarImage = commonPak.getImage("/hp.i");
		battleMenu.show();
		hideBattleMenu();
		gameState = 19;
		inputLocked = true;
		startAction(51);
	}

	/**
	 * Removes the sprite with this id and clears activeSpriteId. An id that is not present makes
	 * removeElementAt(-1) throw.
	 */
	public final void removeSprite(int id) {
		activeSpriteId = -1;
		System.out.println("DelNpc:" + indexOfSprite(id));
		sprites.removeElementAt(indexOfSprite(id));
		System.out.println("vSprite.size():" + sprites.size());
	}

	/**
	 * Type 1 opens the item shop and type 2 the equipment shop. count is clamped to the number of
	 * weapons, and 0 or less means all of them. Type 3 opens the paid pack menu.
	 */
	public final void openShop(int type, int count) {
		if (type == 1) {
			tradeType = 1;
			tradeMenu = new MenuForm(null, itemTradeOptions, 85, 60, 2, 1, 70);
			gameState = 20;
			return;
		}

		if (type == 2) {
			if (count > 0 && count <= weaponNames.length) {
				this.shopCount = count;
			} else {
				this.shopCount = weaponNames.length;
			}

			equipTradeMenu = new MenuForm(null, equipTradeOptions, 85, 60, 2, 1, 70);
			gameState = 33;
			return;
		}

		if (type == 3) {
			tradeType = 3;
			restoreMenu.resetSelection();
			restoreMenu.title = restoreOptions[restoreMenu.getSelected()];
			restoreMenu.show();
			gameState = 38;
		}
	}

	/**
	 * Parses the stored index string of an inventory slot; a bad string gives 0.
	 */
	public final int getItemIndex(int slot) {
		return parseIntOrZero((String) inventory.elementAt(slot));
	}

	public final int getItemPrice(int itemIndex) {
		return itemPrices[itemIndex];
	}

	/**
	 * Ignores an art already learned, scanning the whole array, where unused slots hold -1.
	 * Otherwise it appends the art and can announce it.
	 */
	public final void learnArt(byte art, boolean notify) {
		if (learnedArtCount > 0) {
			for (int i = 0; i < learnedArts.length; i++) {
				if (learnedArts[i] == art) {
					return;
				}
			}
		}

		learnedArts[learnedArtCount] = art;
		learnedArtCount++;

		if (notify) {
			showTextBox("\u638c\u63e1\uff1a" + martialArtNames[art], 1000);
		}
	}

	/**
	 * Adds a piece. An announced piece is skipped when it has the same type as the last one
	 * announced; lastEquipped changes only when notify is true.
	 */
	public final void addEquipment(byte type, boolean notify) {
		if (notify && this.lastEquipped == type) {
			return;
		}

		equipmentOwned[equipmentCount] = type;
		equipmentCount++;

		if (notify) {
			showTextBox("\u5f97\u5230\u88c5\u5907\uff1a\n  " + weaponNames[type], 1000);
			this.lastEquipped = type;
		}
	}

	/**
	 * Adds an item unless the inventory holds 30. Money is checked and taken only in the buy state
	 * 21, so rewards, packs and scripts are free. The buy list is shown at the end in every case.
	 */
	public final void addItem(int itemIndex, boolean notify) {
		int price = getItemPrice(itemIndex);

		if (inventory.size() >= 30) {
			showTextBox("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
		} else if (player.money - price < 0 && gameState == 21) {
			showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte) 0);
		} else {
			inventory.addElement(String.valueOf(itemIndex));

			if (gameState == 21) {
				player.money -= price;
			}

			if (notify) {
				showTextBox("\u5f97\u5230\uff1a" + itemNames[itemIndex], 800);
			}
		}

		buyItemMenu.show();
	}

	/**
	 * Sets the headline, restarts the frame counter, and enters the loading screen state 13.
	 */
	public final void showTitle(String text) {
		this.headline = text;
		frameCounter = 0;
		gameState = 13;
	}

	/**
	 * Applies the position from a loaded save once, then clears the flag. It always returns to
	 * free walking.
	 */
	public final void restoreSavedPosition() {
		if (hasSavedState) {
			hasSavedState = false;
			mapOffsetX = savedOffsetX;
			mapOffsetY = savedOffsetY;
			player.x = savedX;
			player.y = savedY;
			player.screenX = savedScreenX;
			player.screenY = savedScreenY;
			player.direction = savedDirection;
			// The view may jump several tiles, which redrawMapBuffer does not shift by.
			needsFullRedraw = true;
		}

		messageActive = false;
		gameState = FIELD;
	}

	/**
	 * Creates a fresh variable list and script queue with 32 predefined variables set to 0. Their
	 * order is what saves store values by.
	 */
	public final void initScriptVars() {
		variables = new Vector();
		scriptLines = new Vector();

		String[] names = { "gs", "s", "h", "sp", "way", "kz", "by", "bc", "pn", "b0", "b1", "b2", "b3", "b4", "b5",
				"b6", "b7", "b8", "b9", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "by1", "by2",
				"by3" };

		for (int i = 0; i < names.length; i++) {
			ScriptVariable variable = new ScriptVariable();
			variable.name = names[i];
			variable.value = 0;
			variables.addElement(variable);
		}
	}

	private void addScriptLine(String line) {
		scriptLines.addElement(line);
	}

	/**
	 * Drops all queued lines and marks the script idle.
	 */
	private void clearScript() {
		setState(5);
		scriptLines.removeAllElements();
		System.gc();
	}

	private boolean loadScriptFile(ResourceBank pak, String name) {
		if (pak.indexOf(name) < 0) {
			pak = commonPak;
		}

		scriptState = 4;
		System.gc();

		if (name == null) {
			return false;
		}

		if (name.trim().length() <= 0) {
			return false;
		}

		currentScript = name;

		// A '\r' is appended so the last line is split off like the others.
		String text = pak.getTextByName(name) + '\r';
		int start = 0;
		scriptPos = 0;
		scriptLines.removeAllElements();

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = new String(text.substring(start, i).trim());
				start = i;

				if (line.trim().length() > 0) {
					scriptLines.addElement(line);
				}
			}
		}

		System.gc();
		scriptState = 3;
		return true;
	}

	/**
	 * The command is the first character's code, so code 48 is the line "0...". Arguments follow
	 * it as comma-separated fields.
	 */
	public final int commandCode(String line) {
		return line.charAt(0);
	}

	public final boolean executeCommand(String line) {
		// lines ending in ':' are labels
		if (line.charAt(line.length() - 1) == ':') {
			return true;
		}

		System.out.println("CID:" + (int) line.charAt(0) + "[" + line + "]");

		switch (commandCode(line)) {
		// '0': place the player at tile x, y.
		case 48:
			placePlayer(getIntArg(line, 1), getIntArg(line, 2));
			break;

		// '1': dialog with name, text and position (1 shows it at the top).
		case 49:
			showDialog(getArg(line, 1), getArg(line, 2), getIntArg(line, 3));
			break;

		case 50:
			exitToMainMenu(getIntArg(line, 1));
			break;

		// '3': load a scene. The arguments are the scene record, the tile image name, the effects
		// flag and the effect mode.
		case 51:
			effectsEnabled = getBoolArg(line, 3);
			effectMode = getIntArg(line, 4);

			if (effectMode <= 0 || effectMode > 2) {
				effectMode = 1;
			}

			loadScene(getArg(line, 1), getArg(line, 2));
			break;

		// '4': text box with duration (default 1000 ms) and an optional black background.
		case 52: {
			int duration = getIntArg(line, 2);
			timedMessage = getBoolArg(line, 3);

			if (duration <= 0) {
				duration = 1000;
			}

			showTextBox(getArg(line, 1), duration);
			break;
		}

		case 53:
			addMoney(getIntArg(line, 1), getBoolArg(line, 2));
			break;

		case 54:
			savedMapName = currentUrl;
			scriptState = 5;
			loadScriptFile(mainPak, getArg(line, 1));
			scriptPos = -1;
			break;

		// '7': declare a variable with a starting value, only if the name is new.
		case 55: {
			String name = getArg(line, 1);
			int value = getIntArg(line, 2);

			if (findVariable(name) == -1) {
				ScriptVariable variable = new ScriptVariable();
				variable.name = name;
				variable.value = value;
				variables.addElement(variable);
				System.out.println("vVariable.size()=" + variables.size());
			}

			break;
		}

		// '8': change a variable: '*', '+', '-' or '/' apply the value; any other operator or none
		// assigns it. Unknown names are ignored.
		case 56: {
			String name = getArg(line, 1);
			int value = getIntArg(line, 2);
			String operator = getArg(line, 3);

			if (findVariable(name) == -1) {
				break;
			}

			ScriptVariable variable = (ScriptVariable) variables.elementAt(findVariable(name));

			if (operator != null) {
				if (operator.trim().length() > 0) {
					switch ((byte) operator.charAt(0)) {
					case 42:
						variable.value *= value;
						break;

					case 43:
						variable.value += value;
						break;

					case 45:
						variable.value -= value;
						break;

					case 47:
						variable.value /= value;
						break;

					default:
						variable.value = value;
						break;
					}
					break;
				}

				variable.value = value;
				break;
			}

			variable.value = value;
			break;
		}

		// '9': if the condition holds, jump to the label. If it fails and a label was given, go on
		// with the next line. Without a label, skip forward to the line "a", which then runs as a
		// no-op.
		case 57: {
			if (evaluateCondition(getArg(line, 1))) {
				jumpToLabel(getArg(line, 2));
				break;
			}

			if (getArg(line, 2).length() > 0) {
				break;
			}

			for (int i = scriptPos; i < scriptLines.size()
					&& ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
				scriptPos++;
			}

			break;
		}

		// ':' jumps to a label, matched without regard to case.
		case 58:
			jumpToLabel(getArg(line, 1));
			break;

		// ';' ends the script at once and gives control back to the player.
		case 59:
			scriptState = 5;
			scriptPos = scriptLines.size();
			break;

		// '<': add sprite "/name.r" at a tile. Positive ranges add a random offset from -(range -
		// 1) to range - 1, since the remainder of nextInt can be negative.
		case 60: {
			String file = "/" + getArg(line, 1) + ".r";
			int direction = parseDirection(getArg(line, 2).toLowerCase());
			int tileX = getIntArg(line, 3);
			int tileY = getIntArg(line, 4);
			int rangeX = getIntArg(line, 5);
			int rangeY = getIntArg(line, 6);

			if (rangeX > 0 && rangeY > 0) {
				addSprite(file, direction, tileX + random.nextInt() % rangeX, tileY + random.nextInt() % rangeY);
				break;
			}

			addSprite(file, direction, tileX, tileY);
			break;
		}

		case 61:
			startScroll(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3));
			break;

		case 62:
			player.setDirection(parseDirection(getArg(line, 1).toLowerCase()));
			break;

		case 63:
			setTile(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3), getIntArg(line, 4));
			break;

		case 64:
			removeSprite(getIntArg(line, 1));
			break;

		case 65:
			getSpriteById(getIntArg(line, 1)).direction = (byte) parseDirection(getArg(line, 2).toLowerCase());
			break;

		// 'B': walk sprite id in a direction for a number of tiles.
		case 66:
			targetSprite = getIntArg(line, 1);
			startWalk(parseDirection(getArg(line, 2).toLowerCase()), getIntArg(line, 3));
			break;

		case 67:
			getSpriteById(getIntArg(line, 1)).movable = getBoolArg(line, 2);
			break;

		case 68:
			startBattle(getArg(line, 1));
			break;

		case 69:
			removeCurrentNpc();
			break;

		// 'F': walk the player the number of tiles in the direction opposite to the one given.
		case 70:
			targetSprite = 0;
			startWalk(oppositeDirection(parseDirection(getArg(line, 1).toLowerCase())), getIntArg(line, 2));
			break;

		case 71:
			openShop(getIntArg(line, 1), getIntArg(line, 2));
			break;

		case 72:
			showTitle(getArg(line, 1));
			break;

		// 'I': restore the saved position after a load.
		case 73:
			restoreSavedPosition();
			break;

		case 75:
			getSpriteById(getIntArg(line, 1)).defeatScript = getArg(line, 2);
			break;

		case 76:
			getSpriteById(getIntArg(line, 1)).script = getArg(line, 2).trim();
			break;

		// 'M': switch to another map pak, possibly downloading it.
		case 77:
			loadMapByName(getArg(line, 1));
			break;

		case 78:
			learnArt((byte) getIntArg(line, 1), getBoolArg(line, 2));
			break;

		case 79:
			addEquipment((byte) getIntArg(line, 1), getBoolArg(line, 2));
			break;

		case 80:
			addItem(getIntArg(line, 1), getBoolArg(line, 2));
			break;

		case 81:
			showMessage(getArg(line, 1), getIntArg(line, 2), (byte) getIntArg(line, 3));
			break;

		case 82:
			addSpecialTile(getIntArg(line, 1), getIntArg(line, 2));
			break;

		case 83:
			removeEvent(getIntArg(line, 1), getIntArg(line, 2));
			break;

		case 85:
			saveGame();
			break;

		case 86:
			healHp(player.maxHp);
			healMp(player.maxMp);
			break;

		case 87: {
			int duration;

			if ((duration = getIntArg(line, 1)) <= 0) {
				duration = 1000;
			}

			showTextBox("", duration);
			break;
		}

		// '[': set a variable to a random value from 0 up to the limit minus one.
		case 91: {
			String name = getArg(line, 1);

			if (findVariable(name) == -1) {
				break;
			}

			ScriptVariable variable = (ScriptVariable) variables.elementAt(findVariable(name));
			variable.value = Math.abs(random.nextInt() % getIntArg(line, 2));
			break;
		}

		case 93:
			levelUp();
			break;

		// '^': set level, experience, attack, defense, and HP and MP with their maxima.
		case 94:
			player.level = getIntArg(line, 1);
			player.exp = getIntArg(line, 2);
			player.attack = getIntArg(line, 3);
			player.defense = getIntArg(line, 4);
			player.hp = player.maxHp = getIntArg(line, 5);
			player.mp = player.maxMp = getIntArg(line, 6);
			break;

		// 'b': set or clear an overlay image on a sprite at an offset.
		case 98: {
			String image = getArg(line, 2);
			Sprite sprite = getSpriteById(getIntArg(line, 1));

			if (image == null) {
				sprite.overlay = null;
				break;
			}

			sprite.overlay = mainPak.getImage(image);
			sprite.overlayX = getIntArg(line, 3);
			sprite.overlayY = getIntArg(line, 4);
			break;
		}

		case 99:
			getSpriteById(getIntArg(line, 1)).speed = getIntArg(line, 2);
			break;

		case 100:
			getSpriteById(getIntArg(line, 1)).setAction(getIntArg(line, 2));
			break;

		case 101:
			getSpriteById(getIntArg(line, 1)).flash(getIntArg(line, 2), 200);
			break;

		case 103:
			removeSprite(getSpriteIdByName(getArg(line, 1)));
			break;

		// 'h': declare count variables from name-value pairs. Names are not checked for
		// duplicates, and findVariable returns the first match.
		case 104: {
			int count = getIntArg(line, 1);
			int argIndex = 0;

			for (int i = 0; i < count; i++) {
				ScriptVariable variable = new ScriptVariable();
				variable.name = getArg(line, argIndex + 2);
				variable.value = getIntArg(line, argIndex + 3);
				variables.addElement(variable);
				argIndex += 2;
			}

			break;
		}

		default:
			break;
		}

		return true;
	}

	/**
	 * Maps "l" to 2, "r" to 4, "u" to 3 and "d" to 1, matching stepSprite's axes. Any other text
	 * gives 1.
	 */
	public final int parseDirection(String text) {
		int direction = 1;

		if (text.compareTo("l") == 0) {
			direction = 2;
		} else if (text.compareTo("r") == 0) {
			direction = 4;
		} else if (text.compareTo("d") == 0) {
			direction = 1;
		} else if (text.compareTo("u") == 0) {
			direction = 3;
		}

		return direction;
	}

	/**
	 * Swaps 1 with 3 and 2 with 4; unknown directions give 1.
	 */
	public final int oppositeDirection(int direction) {
		switch (direction) {
		case 1:
			return 3;

		case 2:
			return 4;

		case 3:
			return 1;

		case 4:
			return 2;

		default:
			return 1;
		}
	}

	/**
	 * Takes the first operator found in the order <, =, >, ! (not the first in position) and
	 * splits the text there. The left side is a variable (unknown names read 0) and the right side
	 * a number. "b0=1" is true when b0 holds 1. Text without an operator is false.
	 */
	public final boolean evaluateCondition(String condition) {
		String[] operators = { "<", "=", ">", "!" };
		int operator = 0;
		int pos = 0;

		for (int i = 0; i < operators.length; i++) {
			if ((pos = condition.indexOf(operators[i])) >= 0) {
				operator = i;
				break;
			}
		}

		if (pos < 0) {
			return false;
		}

		int left = getVariableValue(condition.substring(0, pos));
		int right = parseIntOrZero(condition.substring(pos + 1, condition.length()));

		switch (operator) {
		case 0:
			if (left < right) {
				return true;
			}
			return false;

		case 1:
			if (left == right) {
				return true;
			}
			return false;

		case 2:
			if (left > right) {
				return true;
			}
			return false;

		case 3:
			if (left != right) {
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	/**
	 * Moves scriptPos to the label line, so processScript's increment continues after it. A
	 * missing label leaves scriptPos unchanged.
	 */
	public final void jumpToLabel(String label) {
		for (int i = 0; i < scriptLines.size(); i++) {
			String line = ((String) scriptLines.elementAt(i)).toLowerCase();
			label = label.toLowerCase();

			if (line.compareTo(label + ":") == 0) {
				scriptPos = i;
				return;
			}
		}
	}

	/**
	 * Case-insensitive lookup that returns the first match.
	 */
	public final int findVariable(String name) {
		for (int i = 0; i < variables.size(); i++) {
			if (((ScriptVariable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}

		return -1;
	}

	public final int getVariableValue(String name) {
		for (int i = 0; i < variables.size(); i++) {
			ScriptVariable variable = (ScriptVariable) variables.elementAt(i);

			if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return variable.value;
			}
		}

		return 0;
	}

	/**
	 * Returns the given 1-based comma field after the command character. With the line
	 * "1Ann,Hi,0", field 1 is "Ann". One field past the last gives "", further ones give null, and
	 * so does a line with no arguments.
	 */
	public final String getArg(String line, int index) {
		try {
			String args;

			if ((args = new String(line.substring(1, line.length()).trim())).length() <= 0) {
				return null;
			}

			return getField(args + ",", index, ",");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * True only for the text "true" in any case; a missing argument is false.
	 */
	public final boolean getBoolArg(String line, int index) {
		try {
			if (getArg(line, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A missing or non-numeric argument reads as 0.
	 */
	public final int getIntArg(String line, int index) {
		if (getArg(line, index) != null) {
			try {
				return parseIntOrZero(getArg(line, index));
			} catch (Exception ex) {
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Runs one line per call while the script runs. When the queue is done it clears the queue and
	 * goes idle.
	 */
	public final void processScript() {
		if (scriptState == 3) {
			if (scriptPos < scriptLines.size()) {
				executeCommand((String) scriptLines.elementAt(scriptPos));
				scriptPos++;
				return;
			}

			scriptState = 5;
			scriptLines.removeAllElements();
			System.gc();
		}
	}

	public final void setState(int state) {
		scriptState = state;
	}

	/**
	 * Returns the 1-based field between separators, or null when the field does not exist.
	 * getField("a,b,", 2, ",") gives "b".
	 */
	public static final String getField(String text, int index, String separator) {
		int start;

		if ((start = fieldStart(text, index, separator)) == -1) {
			return null;
		}

		int end = fieldEnd(text, index, separator);
		return new String(text.substring(start, end));
	}

	/**
	 * Start of field index. It walks past index - 1 separators; for "a,b," and index 2 that is
	 * position 2. It returns -1 when too few separators exist.
	 */
	public static final int fieldStart(String text, int index, String separator) {
		if (index < 1) {
			return -1;
		}

		if (index == 1) {
			return 0;
		}

		int pos = 0;
		int field = 1;

		do {
			int found = text.indexOf(separator, pos);
			field++;

			if (found == -1) {
				return -1;
			}

			pos = found + separator.length();
		} while (field != index);

		return pos;
	}

	/**
	 * End of field index: the separator that ends it, or the text length for the last field. For
	 * "a,b," and index 2 it is position 3.
	 */
	public static final int fieldEnd(String text, int index, String separator) {
		if (index < 1) {
			return -1;
		}

		int field = 0;
		int pos = 0;

		while (true) {
			int found = text.indexOf(separator, pos);
			field++;

			if (found == -1) {
				return text.length();
			}

			if (field == index) {
				return found;
			}

			pos = found + separator.length();
		}
	}

	/**
	 * Parses a decimal int, giving 0 for text that does not parse or for null.
	 */
	public static final int parseIntOrZero(String text) {
		try {
			return Integer.valueOf(text).intValue();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences from the lead byte's high bits. The
	 * returned string starts at the second decoded character.
	 */
	public static final String decodeUtf8(byte[] bytes, int offset, int length) {
		char[] chars = new char[length * 2];
		int pos = 0;
		int count = 0;

		while (pos < length) {
			try {
				char c;

				if ((bytes[pos + offset] & 0x80) != 0) {
					if ((bytes[pos + offset] & 0x20) != 0) {
						char high = (char) ((bytes[pos + offset] & 0xf) << 12);
						char mid = (char) (high + ((bytes[pos + 1 + offset] & 0x3f) << 6));
						c = (char) (mid + (bytes[pos + 2 + offset] & 0x3f));
						pos += 3;
					} else {
						char high = (char) ((bytes[pos + offset] & 0x1f) << 6);
						c = (char) (high + (bytes[pos + 1 + offset] & 0x3f));
						pos += 2;
					}
				} else {
					c = (char) bytes[pos + offset];
					pos++;
				}

				chars[count++] = c;
			} catch (Exception ex) {
			}
		}

		return new String(chars, 1, count);
	}

	/**
	 * Big-endian four bytes to int: {0,0,1,2} gives 258.
	 */
	public static final int bytesToInt(byte[] bytes) {
		return bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
	}

	// scrolls the cached map image by one tile and draws the newly exposed row or column
	public final void redrawMapBuffer() {
		// A full redraw rebuilds the whole buffer, after a scene load, placePlayer or a restored save.
		if (needsFullRedraw) {
			fillMapBuffer();
			needsFullRedraw = false;
			return;
		}

		int left = getViewStartX();
		int top = getViewStartY();
		int cols = getViewWidthTiles();
		int rows = getViewHeightTiles();

		// Handles a move of one tile per call, and only one axis per call. A change on the other
		// axis stays pending in the cached coordinates and is handled on a later frame.
		if (cachedLeftTile != left || cachedTopTile != top) {
			int bottomRow = top + rows - 1;
			int rightCol = left + cols - 1;
			Graphics graphics = mapBuffer.getGraphics();
			Graphics rowGraphics = rowBuffer.getGraphics();
			int endRow = top + rows;
			int endCol = left + cols;

			// Each tile row is copied into rowBuffer and drawn back one tile to the left, then the
			// newly exposed right column is drawn. The copy goes through rowBuffer rather than
			// drawing mapBuffer onto itself.
			if (cachedLeftTile < left) {
				for (int row = this.viewTilesY; row >= 0; row--) {
					drawImageSafe(rowGraphics, mapBuffer, 0, -row * tileHeight);
					drawImageSafe(graphics, rowBuffer, -tileWidth, row * tileHeight);
				}

				for (int y = top; y < endRow; y++) {
					drawTile(graphics, rightCol, y, left, top);
				}

				cachedLeftTile = left;
				return;
			}

			if (cachedLeftTile > left) {
				for (int row = this.viewTilesY; row >= 0; row--) {
					drawImageSafe(rowGraphics, mapBuffer, 0, -row * tileHeight);
					drawImageSafe(graphics, rowBuffer, tileWidth, row * tileHeight);
				}

				for (int y = top; y < endRow; y++) {
					drawTile(graphics, left, y, left, top);
				}

				cachedLeftTile = left;
				return;
			}

			// Rows move up one tile, starting from the second row, and the new bottom row is
			// drawn.
			if (cachedTopTile < top) {
				for (int row = 1; row <= this.viewTilesY; row++) {
					rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
					drawImageSafe(rowGraphics, mapBuffer, 0, -row * tileHeight);
					drawImageSafe(graphics, rowBuffer, 0, (row - 1) * tileHeight);
				}

				for (int x = left; x < endCol; x++) {
					drawTile(graphics, x, bottomRow, left, top);
				}

				cachedTopTile = top;
				return;
			}

			if (cachedTopTile > top) {
				for (int row = this.viewTilesY; row >= 0; row--) {
					rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
					drawImageSafe(rowGraphics, mapBuffer, 0, -row * tileHeight);
					drawImageSafe(graphics, rowBuffer, 0, (row + 1) * tileHeight);
				}

				for (int x = left; x < endCol; x++) {
					drawTile(graphics, x, top, left, top);
				}

				cachedTopTile = top;
			}
		}
	}

	/**
	 * Draws one ground tile at its place relative to the buffer's top-left tile, after clearing it
	 * to black. Cells outside the map are skipped.
	 */
	public final void drawTile(Graphics g, int x, int y, int left, int top) {
		if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0) {
			g.setColor(0);
			g.fillRect((x - left) * tileWidth, (y - top) * tileHeight, tileWidth, tileHeight);

			if (getTile(x, y, 0) != 0) {
				drawImageSafe(g, tileImages[getTile(x, y, 0) - 1], (x - left) * tileWidth, (y - top) * tileHeight);
			}
		}
	}

	/**
	 * Clears the buffer and draws every visible ground tile, then records the top-left tile for
	 * later shifts.
	 */
	public final void fillMapBuffer() {
		Graphics graphics = mapBuffer.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

		int left = getViewStartX();
		int top = getViewStartY();
		int cols = getViewWidthTiles();
		int rows = getViewHeightTiles();

		for (int y = top; y < top + rows; y++) {
			for (int x = left; x < left + cols; x++) {
				drawTile(graphics, x, y, left, top);
			}
		}

		cachedLeftTile = left;
		cachedTopTile = top;
	}

	public final void drawMapBuffer(Graphics g) {
		// Positions the buffer by the part of the offset left over after whole tiles. An offset of
		// -37 with 16-pixel tiles gives -37 + 32 = -5, so the buffer is drawn 5 pixels left.
		int x = mapOffsetX + Math.abs(mapOffsetX / tileWidth * tileWidth);
		int y = mapOffsetY + Math.abs(mapOffsetY / tileHeight * tileHeight);
		drawImageSafe(g, mapBuffer, x, y);
	}

	public final Sprite findSpriteByName(String name) {
		for (int i = 0; i < sprites.size(); i++) {
			if (name.compareTo(((Sprite) sprites.elementAt(i)).name) == 0) {
				return (Sprite) sprites.elementAt(i);
			}
		}

		return null;
	}

	/**
	 * Draws each character in the large font with a six-copy pale halo under a white copy, 2
	 * pixels apart plus the character width. It leaves the large font set on the graphics.
	 */
	public static final void drawGlowText(Graphics graphics, String text, int x, int y) {
		int cx = x;
		graphics.setFont(largeFont);

		for (int i = 0; i < text.length(); i++) {
			graphics.setColor(16580799);
			int cy = y;
			graphics.drawChar(text.charAt(i), cx - 1, cy - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawChar(text.charAt(i), cx - 1, cy, Graphics.TOP | Graphics.LEFT);
			graphics.drawChar(text.charAt(i), cx + 1, cy, Graphics.TOP | Graphics.LEFT);
			graphics.drawChar(text.charAt(i), cx, cy + 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawChar(text.charAt(i), cx, cy - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawChar(text.charAt(i), cx + 1, cy + 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(whiteColor);
			graphics.drawChar(text.charAt(i), cx, cy, Graphics.TOP | Graphics.LEFT);
			cx += largeFont.charWidth(text.charAt(i)) + 2;
		}
	}

	/**
	 * Mutes and stops the music when the canvas is hidden.
	 */
	public final void hideNotify() {
		if (bgmPlayer != null) {
			bgmPlayer.setVolume(0);
			bgmPlayer.stop();
		}
	}

	/**
	 * Restarts the music on return only if sound is switched on; errors are ignored.
	 */
	public final void showNotify() {
		try {
			if (bgmPlayer != null && soundSwitch == 1) {
				bgmPlayer.setVolume(80);
				bgmPlayer.player.start();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows a form with a send command and an exit command; commandAction handles both.
	 */
	public final void showExitForm() {
		Form form = new Form("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f");
		form.append("\u70b9\u51fb\u6392\u540d\u5219\u53d1\u9001\u77ed\u4fe1\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u6709\u673a\u4f1a\u83b7\u5f97\u795e\u79d8\u793c\u54c1\uff0c\u70b9\u51fb\u53d6\u6d88\u5219\u76f4\u63a5\u9000\u51fa\u6e38\u620f\uff0c\u77ed\u4fe1\u53d1\u9001\u6210\u529f\u6536\u8d391\u5143\u3002");
		rankCommand = new Command("\u6392\u540d", Command.OK, 1);
		cancelCommand = new Command("\u53d6\u6d88", Command.EXIT, 1);
		form.addCommand(rankCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		iApp.display.setCurrent(form);
	}
}
