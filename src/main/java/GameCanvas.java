/*
 * Drives the game's screens on a fixed 240x320 display: splash, title and main menu, the in-game
 * menu, equipment, herb exchange, item list, encyclopedia, help, save slots, victory, ending and
 * the activation and exit screens. setNextScreen only records a screen id. updateScreen later
 * switches to that screen, zeroes the shared counters (frame, animPhase, scrollTicks, selection)
 * and runs the screen's one-time setup. paint then draws the current screen and reads keyCode to
 * handle input, usually by requesting another screen. init must run before loadResources, and both
 * before any game screen, because together they create data, view and the image banks those
 * screens draw from.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas
{
	/**
	 * Screen requested through setNextScreen, or -1 when none is waiting. updateScreen consumes it
	 * and puts it back to -1. A request made during paint therefore takes effect only on the next
	 * updateScreen call, and the rest of the current frame still draws the old screen.
	 */
	private int pendingScreen;
	/**
	 * Screen that was active before the last switch. The back key on the help, encyclopedia,
	 * equipment, item list and save-slot screens returns here, so those screens go back to
	 * whichever screen opened them.
	 */
	private int lastScreen;
	/**
	 * Per-screen frame counter, zeroed on every switch. Screens use it for entry animations, for
	 * input delays and for the two-pixel arrow bob that is on while (frame & 7) < 4.
	 */
	private int frame;
	/**
	 * Screen being drawn. It starts at -1, which matches no case in paint, so nothing is drawn
	 * until the first pending screen is applied.
	 */
	private int screenId;
	/**
	 * Key code for the current frame, written from outside and read by paint and the screen
	 * painters. The digit codes are the MIDP Canvas values (50 for 2, 52 for 4, 53 for 5, 54 for
	 * 6, 56 for 8). Each is handled together with a negative code that does the same thing.
	 */
	public int keyCode;
	private MainCanvas owner;
	/**
	 * Entry count of exchangeList, recomputed as half its length before every cursor move on the
	 * exchange and item-list screens.
	 */
	private int exchangeListSize;
	StringTable stringTable;
	private StringTable castTexts;
	private StringTable introTexts;
	/**
	 * Page shown on the help screen; each page holds 11 lines.
	 */
	private int scrollTop;
	/**
	 * Entry count for the paged lists. It is the number of exchangeList pairs on screens 25 and
	 * 33, or the category size from itemCountFor on screen 5.
	 */
	private int itemCount;
	/**
	 * Page shown on the paged lists, kept in 0 .. pageCount - 1 by the non-wrapping step helpers.
	 */
	private int pageIndex;
	private int pageCount;
	/**
	 * Rebuilt in updateScreen for screens 25 and 33 with two chars per entry: the item index into
	 * data.exchangeItems, then its count at build time. Entry n therefore starts at charAt(n <<
	 * 1).
	 */
	private StringBuffer exchangeList;
	/**
	 * Number of help pages, ceil(itemLimit / 11).
	 */
	private int pageLimit;
	/**
	 * Line count of the help table for the current tab.
	 */
	private int itemLimit;
	/**
	 * Cursor shared by most screens and zeroed on each switch. Its meaning depends on the screen:
	 * menu entry, tab, equipment row, list entry, save slot or yes/no choice.
	 */
	private int selection;
	/**
	 * Small animation counter. It is a 0..3 cycle on the title and main menu, the fade step 0..8
	 * on screens 116 and 117, and 16 once the ending moves on to its closing wipe.
	 */
	private int animPhase;
	/**
	 * Arrow nudge countdown on the main menu. Its parity picks which arrow is pushed outward, and
	 * it drops by 2 each frame until it goes negative.
	 */
	private int scrollTicks;
	public BattleScreen data;
	public MapRenderer view;
	private static Random random;
	private ImageBank loader;
	public ImageBank mapBank;
	public ImageBank backgroundImage;
	public ImageBank iconImage;
	public ImageBank symbolImage;
	/**
	 * Victory screen page: 0 shows the party summary, 1 the item drops.
	 */
	private int subState;
	private int fadeAlpha;
	/**
	 * Party index 0..2 shown on the equipment screen. Stepping only lands on indices whose bit is
	 * set in data.partyMask.
	 */
	private int heroSlot;
	/**
	 * Per-category cursors on the equipment screen (weapon, armor, accessory). They count only
	 * items that match the current hero and are reset whenever the hero changes.
	 */
	private int weaponCursor;
	private int armorCursor;
	private int accessoryCursor;
	/**
	 * Filled from data.readText when the equipment screen opens. attackLabel is shown while the
	 * hero row is selected; defenseLabel is shown for the three item rows.
	 */
	private String attackLabel;
	private String defenseLabel;
	/**
	 * Five two-character stat names. Name i is substring(2i, 2i + 2), matching offsets 2..6 of an
	 * item's itemStats record.
	 */
	private String statNames;
	/**
	 * Three two-character category names used as the encyclopedia tabs.
	 */
	private String equipNames;

	/**
	 * When this is 1, the save-slot screen loads the chosen slot; any other value makes it write
	 * the current game into the slot.
	 */
	public int loadFromSlot;
	/**
	 * Cast entry shown by the ending screen; it also picks the sprite drawn above the text.
	 */
	private int sceneCounter;
	/**
	 * Cast line being revealed. It is null until the ending screen's first draw fetches entry 0.
	 */
	private String dialogText;
	public boolean busy;
	public boolean gameCleared;
	/**
	 * One string table per help tab, filled by init from the loader in tab order.
	 */
	private StringTable[] helpPages;
	/**
	 * Three two-character tab captions for the help screen, read two chars per tab.
	 */
	private String helpTabs; 
	private String introText;
	private Image logoImage;
	/**
	 * Set to 2 when New Game is chosen on the main menu before activation. A later successful
	 * activation on screen 120 then returns to the main menu instead of entering the game screen.
	 */
	private static byte lastButton = -1;
	/**
	 * Line layout from StringTable.wrapText. Element 0 is the line count and the following
	 * elements are line lengths, as drawWrappedText reads them.
	 */
	private byte[] introLines;
	/**
	 * Frame counter for the dots on the activation progress screen, kept in 0..29.
	 */
	private int popupTimer;
	/**
	 * Vertical offset of the activation text when it is too tall to fit. It ranges from 270 -
	 * lineCount * 18 up to 0.
	 */
	private int scrollY;
	private boolean exitRequested;
	private boolean urlDone;
	Effects victorySound;
	Effects defeatSound;
	Effects battleSound;
	Effects clickSound;
	Effects confirmSound;

	/**
	 * Reading MainCanvas.font forces MainCanvas's static initialization to run before this class
	 * is used; the measured width is discarded.
	 */
	static 
	{
		MainCanvas.font.stringWidth("正");
	}

	/**
	 * Stores this instance in current so the static onActivationFinished callback can reach it.
	 * With screenId and pendingScreen both at -1, nothing is shown until setNextScreen is called.
	 * init and loadResources must still run before any screen that uses data, view or the image
	 * banks.
	 */
	public GameCanvas(MainCanvas owner)
	{
		super();
		fadeAlpha = 0;
		heroSlot = 0;
		weaponCursor = 0;
		armorCursor = 0;
		this.accessoryCursor = 0;
		this.statNames = "攻击防御恢复速度连击";
		this.equipNames = "武器铠甲饰品";
		this.loadFromSlot = 0;
		this.exchangeListSize = 0;
		this.sceneCounter = 0;
		this.dialogText = null;
		this.busy = false;
		this.popupTimer = 0;
		this.pendingScreen = -1;
		this.lastScreen = -1;
		this.helpTabs = "简介操作关于";
		this.introText = 
				"哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用12元，"
				+"一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";
		this.scrollY = 0;
		this.subState = 0;
		this.owner = owner;
		current = this;
		this.screenId = -1;
		random = new Random(System.currentTimeMillis());
		random.setSeed(System.currentTimeMillis());
		// The 1x1 image only lets the shared Sprite be constructed; drawPanel replaces its image
		// with the panel corner before every paint.
		Image image = Image.createImage(1, 1);
		sprite = new Sprite(image);
	}

	/**
	 * Returns a value in [min, max] inclusive: the absolute random int modulo the range size,
	 * shifted by min. For example, min 3 and max 5 give a modulus of 3, so a remainder of 0..2
	 * becomes 3..5.
	 */
	public static int randomInRange(int min, int max)
	{
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Builds the renderer and battle screen, then reads every text and data table from the 'r'
	 * bank through one loader. The tile bank is created last. Must be called once before
	 * loadResources.
	 */
	public final void init()
	{
		this.view = new MapRenderer(this);
		MapRenderer.initBuffers(18, 44);
		this.data = new BattleScreen(this);
		this.data.battleData.saveData = new SaveData();
		this.exchangeList = new StringBuffer();
		this.loader = new ImageBank('r', 0, 0);
		// Each reader below takes the loader stream in turn, so the calls must stay in the order
		// of the resource data. The two StringTables that are built without being kept also take
		// their place in that sequence.
		this.data.battleData.readScenes(this.loader.getStream());
		UnitData.loadData(this.loader.getStream());
		this.data.battleData.readEvents(this.loader.getStream());
		this.data.battleData.readScripts(this.loader.getStream());
		this.data.battleData.readActions(this.loader.getStream());
		new StringTable(this.loader.getStream());
		this.castTexts = new StringTable(this.loader.getStream());
		this.helpPages = new StringTable[3];

		for (int i = 0; i < 3; ++i)
		{
			this.helpPages[i] = new StringTable(this.loader.getStream());
		}

		// Help page count is the ceiling of lines / 11. For example, 25 lines give 25 / 11 = 2,
		// plus 1 for the remainder, which is 3 pages. The same rule is repeated in updateScreen
		// and whenever the help tab changes.
		this.itemLimit = this.helpPages[0].count;
		this.pageLimit = this.helpPages[0].count / 11;

		if (this.itemLimit % 11 != 0)
		{
			++this.pageLimit;
		}

		this.stringTable = new StringTable(this.loader.getStream());
		new StringTable(this.loader.getStream());
		this.introTexts = new StringTable(this.loader.getStream());
		this.view.readTypes(this.loader.getStream());
		this.data.battleData.readPlaceNames(this.loader.getStream());
		this.loader.close();
		this.view.tileBank = new ImageBank('c', 80, 32);
		this.view.tileBank.close();
	}

	/**
	 * Uses data.sprites and data.battleData, so it must run after init. It creates the map, unit,
	 * background, icon and symbol banks and the six sound effects, and finishes by initializing
	 * battleData.
	 */
	public final void loadResources()
	{
		this.mapBank = new ImageBank('m', 80, 0);
		// Logs the free heap after the map bank is created.
		System.out.println(new StringBuffer().append("fm").append(Runtime.getRuntime().freeMemory()).toString());
		this.mapBank.close();
		this.splashMusic = new Effects(0);
		this.defeatSound = new Effects(1);
		this.victorySound = new Effects(2);
		this.battleSound = new Effects(3);
		this.clickSound = new Effects(103);
		this.confirmSound = new Effects(104);
		this.data.sprites = new ImageBank('u', 112, 32);
		this.data.sprites.close();
		this.backgroundImage = new ImageBank('b', 8, 1);
		this.backgroundImage.close();
		this.iconImage = new ImageBank('f', 11, 6);
		this.iconImage.close();
		this.symbolImage = new ImageBank('i', 169, 32);
		this.symbolImage.close();
		this.data.battleData.init();
		System.out.println("load end");
	}

	/**
	 * Draws one cell of a sprite sheet: the clip limits drawing to width x height at (x, y), and
	 * the sheet is shifted so that (srcX, srcY) lands on (x, y). For example, label row 3 of a
	 * 15-pixel-row sheet uses srcY = 45.
	 */
	public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		// Resets the clip to the full 240x320 screen, not to whatever clip the caller had set.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Steps up by one; at limit it either wraps to 0 or stays at limit - 1. For example, (6, 7,
	 * true) gives 0 and (6, 7, false) gives 6.
	 */
	public static int wrapIncrement(int value, int limit, boolean wrap)
	{
		if (++value >= limit)
		{
			value = wrap ? 0 : limit - 1;
		}

		return value;
	}

	/**
	 * Steps down by one; below 0 it either wraps to limit - 1 or stays at 0. For example, (0, 7,
	 * true) gives 6 and (0, 3, false) gives 0.
	 */
	public static int wrapDecrement(int value, int limit, boolean wrap)
	{
		if (--value < 0)
		{
			value = wrap ? limit - 1 : 0;
		}

		return value;
	}

	/**
	 * Applies a pending screen change, if there is one. It resets the per-screen counters and runs
	 * the setup each screen needs exactly once on entry, so paint can rely on those values from
	 * the first frame.
	 */
	public final void updateScreen()
	{
		if (this.pendingScreen < 0)
		{
			return;
		}

		// The outgoing screen is remembered so back keys can return to it, even when the same
		// screen is requested again.
		this.lastScreen = this.screenId;
		this.screenId = this.pendingScreen;
		this.pendingScreen = -1;
		this.frame = 0;
		this.animPhase = 0;
		this.scrollTicks = 0;
		this.selection = 0;

		// First switch: one-time setup for the activation and exit screens, 120 to 125.
		switch (this.screenId)
		{
			case 120:
				// The wrapped layout is cached here, so paint can lay out the message every frame
				// without wrapping it again.
				this.introLines = StringTable.wrapText(Activation.getMessage(), 230, 6);
				break;

			case 121:
				// Fills in the request parameters and starts the activation request; popupTimer
				// restarts the progress dots from zero.
				Activation.clearParams();
				Activation.addParam("sender", "202");
				Activation.addParam("cpId", "CP_ID_PLACEHOLDER");
				Activation.addParam("cpServiceId", "SERVICE_ID_PLACEHOLDER");
				Activation.addParam("channelId", "CHANNEL_ID_PLACEHOLDER");
				Activation.start2();
				this.popupTimer = 0;
				break;

			case 122:
				this.introLines = StringTable.wrapText(this.introText, 230, 6);
				break;

			case 123:
				// The logo is loaded only once and kept. A failed load leaves logoImage null, and
				// paint then draws the texts without it.
				if (this.logoImage == null)
				{
					try
					{
						this.logoImage = Image.createImage("/logo/last.png");
					}
					catch (Exception e)
					{
						;
					}
				}
				break;

			// Entering screen 125 leaves the game immediately through openUrlAndExit; paint has no
			// case for this screen.
			case 125:
				this.openUrlAndExit();
				break;
			default:
		}

		// Second switch: entry setup for the game screens.
		switch (this.screenId)
		{
			case 0:
				this.splashMusic.play();
				this.backgroundImage.selectImage(0);
				return;
			case 1:
				Effects.applyVolume();

				// Starts the cursor on entry 1, which loads a game, when this save byte is 1;
				// otherwise it starts on entry 0.
				if (this.data.battleData.saveData.getByte(268632064) == 1)
				{
					this.selection = 1;
				}
				else
				{
					this.selection = 0;
				}

				// The main menu's paint masks animPhase with & 3 every frame, so starting at 21
				// only sets the phase of its 0..3 cycle.
				this.animPhase = 21;
				this.fadeAlpha = 255;
				return;
			case 2:
				return;
			case 4:
				// Help opens on tab 0, page 0, with the page count worked out by the same ceiling
				// rule as in init.
				this.scrollTop = 0;
				this.selection = 0;
				this.itemLimit = this.helpPages[this.selection].count;
				this.pageLimit = this.helpPages[this.selection].count / 11;

				if (this.itemLimit % 11 != 0)
				{
					++this.pageLimit;
					return;
				}

				break;
			case 5:
				// selection was zeroed above and wrapDecrement clamps at 0, so the encyclopedia
				// always opens on category 0: 48 items, 48 / 8 = 6 pages with no remainder.
				this.selection = wrapDecrement(this.selection, 3, false);
				this.itemCount = itemCountFor(this.selection);
				this.pageCount = this.itemCount / 8;

				if (this.itemCount % 8 != 0)
				{
					++this.pageCount;
				}

				this.pageIndex = 0;
				return;
			case 8:
				this.splashMusic.stop();
				return;
			case 16:
				return;
			case 20:
				this.animPhase = 21;
				this.fadeAlpha = 255;
				return;
			case 25:
			case 33:
				// Screens 25 and 33 share this list. Clearing it first stops entries from an
				// earlier visit from piling up.
				if (this.exchangeList.length() != 0)
				{
					this.exchangeList.delete(0, this.exchangeList.length());
				}

				// pairs of (exchange item, count)
				for (int i = 0; i < 16; ++i)
				{
					// Only the first 16 exchangeItems are scanned, and zero counts are skipped.
					// The stored count is a snapshot, so the list pages read the live count from
					// data.exchangeItems instead.
					if (this.data.exchangeItems[i] != 0)
					{
						this.exchangeList.append((char) i);
						this.exchangeList.append((char) this.data.exchangeItems[i]);
					}
				}

				// For example, 10 listed items give itemCount 10 and 10 / 7 = 1, plus 1 for the
				// remainder, which is 2 pages.
				this.itemCount = this.exchangeList.length() >> 1;
				this.pageCount = this.itemCount / 7;

				if (this.itemCount % 7 != 0)
				{
					++this.pageCount;
				}

				this.pageIndex = 0;
				break;
			case 32:
				// The equipment screen always opens on hero slot 0 with all three item cursors at
				// the first item, and both banks' caches are cleared on entry.
				this.heroSlot = 0;
				this.weaponCursor = 0;
				this.armorCursor = 0;
				this.accessoryCursor = 0;
				this.data.sprites.clearCache();
				this.symbolImage.clearCache();
				// Texts 125 and 126 become the description paragraph split into 9-character lines
				// at the bottom of the equipment screen.
				this.attackLabel = this.data.readText(125);
				this.defenseLabel = this.data.readText(126);
				return;
			case 36:
				// The victory screen always opens on the party summary page.
				this.subState = 0;
				return;
			case 117:
				// The ending's cast sequence restarts from entry 0.
				this.sceneCounter = 0;
				return;
			case 118:
				return;
			default:
				break;
		}
	}

	/**
	 * Only records the request; nothing changes until updateScreen runs. A later call made before
	 * then replaces an earlier one.
	 */
	public final void setNextScreen(int screen)
	{
		this.pendingScreen = screen;
	}

	/**
	 * Clears the whole 240x320 screen to one color.
	 */
	final void fillBackground(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws the current screen and handles its input from keyCode. The first switch covers the
	 * activation and exit screens; the second covers the game screens, whose painters are mostly
	 * separate methods.
	 */
	public final void paint(Graphics graphics)
	{
		switch (this.screenId)
		{
			case 120:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				this.drawWrappedText(graphics, Activation.getMessage(), 
						120, 140, 17, 0xffffff, this.introLines);

				// The soft-key labels follow the activation state: a single continue action once
				// activated, back and exit otherwise.
				if (Activation.activated)
				{
					MainCanvas.drawLeftSoftKey(graphics, "继续", 0xffffff);
				}
				else
				{
					MainCanvas.drawLeftSoftKey(graphics, "返回", 0xffffff);
					MainCanvas.drawRightSoftKey(graphics, "退出", 0xffffff);
				}

				// Left soft, fire and 5 all confirm. When activated, this goes to the main menu if
				// activation began from New Game (lastButton 2) and to the game screen 16
				// otherwise; when not activated, it goes back to the offer on screen 122.
				switch (this.keyCode)
				{
					case -6:
					case -5:
					case 53:
					{
						if (Activation.activated)
						{
							if (lastButton == 2)
							{
								this.setNextScreen(1);
							}
							else
							{
								this.setNextScreen(16);
							}
						}
						else
						{
							this.setNextScreen(122);
						}
						break;
					}
					// The right soft key leads to the main menu only while not activated, matching
					// the labels drawn above.
					case -7:
					{
						if (!Activation.activated)
						{
							this.setNextScreen(1);
						}
						break;
					}
					default:
						break;
				}
				
				break;
			}
			case 121:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("激活中", 120, 142, 17);
				// popupTimer cycles 0..29, and popupTimer / 5 dots are drawn 8 pixels apart. For
				// example, 17 gives 3 dots at x 103, 111 and 119.
				this.popupTimer++;
				this.popupTimer %= 30;

				for (int i = 0; i < this.popupTimer / 5; ++i)
				{
					graphics.fillRect(103 + (i << 3), 165, 2, 2);
				}

				break;
			}

			case 122:
			{
				final byte lineCount;
				// Scrolling is needed when the lines plus one spare 18-pixel row exceed 320
				// pixels, which first happens at 17 lines: 18 * 18 = 324.
				final boolean scrolls = ((lineCount = this.introLines[0]) + 1) * 18 > 320;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);

				if (!scrolls)
				{
					// When the text fits, it is centered around y 160 by integer half the line
					// count. For example, 5 lines start at 160 - 2 * 18 = 124.
					this.drawWrappedText(graphics, this.introText, 
							120, 160 - lineCount / 2 * 18, 17, 0xffffff, this.introLines);
				}
				else
				{
					// Scrolled text is clipped to the band from y 18 to 288, whose height of 270
					// gives the scroll bounds used below.
					graphics.setClip(0, 18, 240, 270);
					this.drawWrappedText(graphics, this.introText, 
							120, 18 + this.scrollY, 17, 0xffffff, this.introLines);
					graphics.setClip(0, 0, 240, 320);

					// The up triangle shows while text is hidden above (scrollY < 0); the down
					// triangle shows while the last line is still below the band.
					if (this.scrollY < 0)
					{
						graphics.fillTriangle(120, 2, 114, 6, 126, 6);
					}

					if (this.scrollY > 270 - lineCount * 18)
					{
						graphics.fillTriangle(120, 318, 114, 314, 126, 314);
					}
				}

				MainCanvas.drawLeftSoftKey(graphics, "激活", 0xffffff);
				MainCanvas.drawRightSoftKey(graphics, "退出", 0xffffff);

				switch (this.keyCode)
				{
					case -6:
						this.setNextScreen(121);
						break;

					case -7:
						this.setNextScreen(1);
						break;

					// Each press moves the text one 18-pixel line. It is clamped to 270 -
					// lineCount * 18 going down and to 0 going up, so 20 lines allow scrollY from
					// -90 to 0.
					case -2:
					case 56:
						this.scrollY -= 18;

						if (this.scrollY < 270 - lineCount * 18)
						{
							this.scrollY = 270 - lineCount * 18;
						}

						break;

					case -1:
					case 50:
						this.scrollY += 18;

						if (this.scrollY > 0)
						{
							this.scrollY = 0;
						}

						break;

					default:
						break;
				}

				break;
			}

			// Exit screen showing the logo and promotional lines. The right soft key stops the
			// game through MainCanvas.stop; confirming marks exitRequested and moves to screen
			// 125.
			case 123:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);

				if (this.logoImage != null)
				{
					graphics.drawImage(this.logoImage, 120, 160, Graphics.VCENTER|Graphics.HCENTER);
				}

				graphics.setColor(0xffffff);
				graphics.drawString("wap.portal.example", 120, 169, 17);
				graphics.drawString("尽在游戏频道", 120, 133, 17);
				graphics.drawString("更多精彩游戏", 120, 115, 17);
				MainCanvas.drawLeftSoftKey(graphics, "确认", 0xffffff);
				MainCanvas.drawRightSoftKey(graphics, "退出", 0xffffff);

				switch (this.keyCode)
				{
					default:
						break;

					case -7:
						MainCanvas.stop();
						break;

					case -6:
					case -5:
					case 53:
						this.exitRequested = true;
						this.setNextScreen(125);
						break;
				}

				break;
			}

			// Exit confirmation. Yes goes to screen 123 and no returns to the main menu.
			case 124:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("确认退出？", 120, 151, 17);
				MainCanvas.drawLeftSoftKey(graphics, "是", 0xffffff);
				MainCanvas.drawRightSoftKey(graphics, "否", 0xffffff);

				switch (this.keyCode)
				{
					default:
						break;
					case -7:
						this.setNextScreen(1);
						break;
					case -6:
					case -5:
					case 53:
						this.setNextScreen(123);
						break;
				}
				break;
			}
			default:
				break;
		}

		// The game screens below draw with MainCanvas.font. The activation screens drawn above
		// fall into the default case of the next switch.
		graphics.setFont(MainCanvas.font);

		switch (this.screenId)
		{
			// Splash wipe over the background. Squares on a 16 x 21 grid of 16-pixel tiles, enough
			// to cover 240 x 320, are filled where col + row <= 2 * frame, so a diagonal front
			// grows from the top-left corner. The largest col + row is 35, so the whole grid is
			// covered by frame 18, when the title screen 8 is requested.
			case 0:
			{
				graphics.drawImage(this.backgroundImage.image, 0, 0, 20);

				if (this.frame < 18)
				{
					int inset;

					if (this.frame < 8)
					{
						inset = this.frame;
						// Each square is inset by the frame number, shrinking from 16 to 2 pixels,
						// while its gray lightens. 2236962 is 0x222222, so frame 3 gives 0x666666.
						// From frame 8 on, the squares are 2x2 white dots.
						graphics.setColor(2236962 * this.frame);
					}
					else
					{
						inset = 7;
						graphics.setColor(0xffffff);
					}

					for (int col = 0; col < 16; ++col)
					{
						for (int row = 0; row < 21; ++row)
						{
							if (col + row <= this.frame << 1)
							{
								graphics.fillRect((col << 4) + inset, (row << 4) + inset, 16 - (inset << 1), 16 - (inset << 1));
							}
						}
					}
				}
				else
				{
					this.setNextScreen(8);
				}

				++this.frame;
				return;
			}
			case 1:
			{
				this.backgroundImage.selectImage(0);
				graphics.drawImage(this.backgroundImage.image, 0, 0, 20);
				// Keeps animPhase in its 0..3 cycle, whatever value it entered with.
				this.animPhase &= 3;
				this.animPhase += 1;
				this.animPhase &= 3;

				// Input is ignored for the first nine frames while the menu slides in.
				if (this.frame > 8)
				{
					switch (this.keyCode)
					{
						case -6:
						case -5:
						case 53:

							this.confirmSound.play();

							// Seven entries: start (or the activation offer before activation),
							// load via the save screen, exit through screen 125, sound toggle,
							// encyclopedia, help, and the exit prompt.
							switch (this.selection)
							{
								case 0:
									if (Activation.activated)
									{
										this.setNextScreen(116);
									}
									else
									{
										lastButton = 2;
										this.setNextScreen(122);
									}
									break;

								case 1:
									this.loadFromSlot = 1;
									this.setNextScreen(41);
									break;

								case 2:
									this.setNextScreen(125);
									break;

								case 3:
									// Sound is a plain toggle between volume 0 and 30. The label
									// row drawn below changes with it.
									Effects.volume = Effects.volume != 0 ? 0 : 30;
									break;

								case 4:
									this.setNextScreen(5);
									break;

								case 5:
									this.setNextScreen(4);
									break;

								case 6:
									this.setNextScreen(124);
									break;

								default:
									break;
							}

							break;

						// Down-type keys move forward and set scrollTicks to 3; up-type keys move
						// back and set it to 4. The odd or even start decides which arrow gets
						// nudged below.
						case -4:
						case -2:
						case 54:
						case 56:
							this.scrollTicks = 3;
							this.clickSound.play();
							this.selection = wrapIncrement(this.selection, 7, true);
							break;

						case -3:
						case -1:
						case 50:
						case 52:
							this.scrollTicks = 4;
							this.clickSound.play();
							this.selection = wrapDecrement(this.selection, 7, true);
							break;

						default:
							break;
					}
				}

				int menuX = 120;

				// Slide-in of the menu label over the first eight frames: 24, 48, 96, 120, 132,
				// 144, 132 and 120, overshooting past center before settling. From frame 8 it
				// stays at 120.
				switch (this.frame)
				{
					case 0:
						menuX = 24;
						break;

					case 1:
						menuX = 48;
						break;

					case 2:
						menuX = 96;
						break;

					case 3:
						menuX = 120;
						break;

					case 4:
						menuX = 132;
						break;

					case 5:
						menuX = 144;
						break;

					case 6:
						menuX = 132;
						break;

					case 7:
						menuX = 120;
						break;

					default:
						break;
				}

				this.iconImage.selectImage(2);
				graphics.drawImage(this.iconImage.image, menuX, 266, 17);
				this.iconImage.selectImage(5);
				// The label strip has 15-pixel rows, 58 pixels wide. The sound entry uses row 7
				// instead of row 3 while muted.
				int labelRow = this.selection;

				if (this.selection == 3 && Effects.volume == 0)
				{
					labelRow = 7;
				}

				drawImageClipped(graphics, this.iconImage.image, menuX - (this.iconImage.image.getWidth() >> 1), 280, 0, labelRow * 15, 58, 15);

				// Between frames 9 and 15 the two arrows slide in from the sides, 8 pixels per
				// frame. At frame 9 they are at x 19 and 211; at frame 15 they reach 67 and 163.
				if (this.frame > 8 && this.frame <= 15)
				{
					this.symbolImage.selectImage(117);
					graphics.drawImage(this.symbolImage.image, 67 - 8 * (15 - this.frame), 281, 20);
					this.symbolImage.selectImage(119);
					graphics.drawImage(this.symbolImage.image, 163 + 8 * (15 - this.frame), 281, 20);
				}

				int leftPush = 0;
				int rightPush = 0;

				// After frame 15 the arrows bob 2 pixels for 4 of every 8 frames. While
				// scrollTicks >= 0, an even value pushes the left arrow 8 pixels out and an odd
				// value the right one. Starting at 4 this gives three left pushes (4, 2, 0);
				// starting at 3 it gives two right pushes (3, 1).
				if (this.frame > 15)
				{
					int bounce;

					if ((this.frame & 7) < 4)
					{
						bounce = 2;
					}
					else
					{
						bounce = 0;
					}

					if (this.scrollTicks >= 0)
					{
						if ((this.scrollTicks & 1) == 0)
						{
							leftPush = 8;
						}
						else
						{
							rightPush = 8;
						}

						this.scrollTicks -= 2;
						bounce = 2;
					}

					this.symbolImage.selectImage(117);
					graphics.drawImage(this.symbolImage.image, 67 - bounce - leftPush, 281, 20);
					this.symbolImage.selectImage(119);
					graphics.drawImage(this.symbolImage.image, bounce + 163 + rightPush, 281, 20);
				}

				++this.frame;
				return;
			}
			case 2:
				return;
			// Help screen. Left and right change the tab, up and down change the page, and the
			// back key returns to lastScreen.
			case 4:
			{
				++this.frame;

				switch (this.keyCode)
				{
					case -7:
						this.setNextScreen(this.lastScreen);
						break;

					case -4:
					case 54:
						// Changing the tab recomputes the line and page counts for the new table
						// and goes back to page 0. Tabs clamp at 0 and 2 rather than wrapping.
						this.selection = wrapIncrement(this.selection, 3, false);
						this.itemLimit = this.helpPages[this.selection].count;
						this.pageLimit = this.helpPages[this.selection].count / 11;

						if (this.itemLimit % 11 != 0)
						{
							++this.pageLimit;
						}

						this.scrollTop = 0;
						break;

					case -3:
					case 52:
						this.selection = wrapDecrement(this.selection, 3, false);
						this.itemLimit = this.helpPages[this.selection].count;
						this.pageLimit = this.helpPages[this.selection].count / 11;

						if (this.itemLimit % 11 != 0)
						{
							++this.pageLimit;
						}

						this.scrollTop = 0;
						break;

					// Pages clamp at the first and last page instead of wrapping.
					case -2:
					case 56:
						this.scrollTop = wrapIncrement(this.scrollTop, this.pageLimit, false);
						break;

					case -1:
					case 50:
						this.scrollTop = wrapDecrement(this.scrollTop, this.pageLimit, false);
						break;

					default:
						break;
				}

				this.drawPanel(graphics, 0, 0, 240, 320);
				graphics.setColor(9733470);
				graphics.fillRect(10, 10, 222, 39);

				// Three framed tabs 51 pixels apart. The selected tab gets its own fill and text
				// colors, and its caption is two chars of helpTabs.
				for (int tab = 0; tab < 3; ++tab)
				{
					graphics.setColor(0);
					graphics.fillRect(45 + tab * 51, 14, 48, 30);
					graphics.setColor(14456385);
					graphics.fillRect(46 + tab * 51, 15, 46, 28);
					graphics.setColor(0);
					graphics.fillRect(47 + tab * 51, 16, 44, 26);

					if (tab == this.selection)
					{
						graphics.setColor(16182095);
					}
					else
					{
						graphics.setColor(12950379);
					}

					graphics.fillRect(48 + tab * 51, 17, 42, 24);

					if (tab == this.selection)
					{
						graphics.setColor(12926820);
					}
					else
					{
						graphics.setColor(16775066);
					}

					graphics.drawSubstring(this.helpTabs, tab << 1, 2, 69 + tab * 51, 20, 17);
				}

				graphics.setColor(14456385);
				graphics.drawLine(9, 49, 231, 49);
				graphics.setColor(16775065);
				int bounce;

				if ((this.frame & 7) < 4)
				{
					bounce = 2;
				}
				else
				{
					bounce = 0;
				}

				// The page arrows appear only when a previous or next page exists.
				if (this.scrollTop > 0)
				{
					this.symbolImage.selectImage(121);
					graphics.drawImage(this.symbolImage.image, 20, 300 - bounce, 40);
				}

				if (this.scrollTop < this.pageLimit - 1)
				{
					this.symbolImage.selectImage(116);
					graphics.drawImage(this.symbolImage.image, 19, bounce + 301, 24);
				}

				int lineY = 61;
				int index = this.scrollTop * 11;

				for (int row = 0; row < 11 && index < this.itemLimit; row++, index++)
				{
					graphics.setColor(10910801);
					graphics.drawString(this.helpPages[this.selection].getString(index), 19, lineY, 20);
					graphics.setColor(16775065);
					graphics.drawString(this.helpPages[this.selection].getString(index), 19, lineY - 1, 20);
					lineY += 18;
				}

				// The page counter reads "- n/m -" with n one-based, anchored BOTTOM|HCENTER (33).
				graphics.drawString(new StringBuffer().append("- ").append(this.scrollTop + 1).append("/").append(this.pageLimit).append(" -").toString(), 120, 305, 33);
				this.symbolImage.selectImage(122);
				graphics.drawImage(this.symbolImage.image, 225, 305, 40);
				return;
			}
			case 5:
				this.paintEncyclopedia(graphics);
				++this.frame;
				return;
			// Sound prompt. Confirm goes to the splash; up and down flip between yes and no and
			// set the volume to 30 or 0 at once.
			case 7:
			{
				this.fillBackground(graphics, 0);
				switch (this.keyCode)
				{
					case -6:
					case -5:
					case 53:
						this.setNextScreen(0);
						break;
					case -2:
					case -1:
					case 50:
					case 56:
						this.selection = (this.selection + 1) % 2;
						Effects.volume = this.selection != 0 ? 0 : 30;
						break;
					default:
						break;
				}

				graphics.setColor(939892);
				// The highlight bar is at y 248 + 28 * selection, so it sits behind whichever
				// option is selected.
				int barY = this.selection * 28;
				graphics.fillRect(0, barY + 248, 240, 18);
				graphics.setColor(1029623);
				graphics.drawRect(0, barY + 248, 239, 18);
				graphics.setColor(0xffffff);
				graphics.drawString("要打开音效吗?", 120, 212, 17);

				// The yes text is highlighted only when selected. Otherwise it keeps the white set
				// just before, while the no text sets its color explicitly.
				if (this.selection == 0)
				{
					graphics.setColor(16770159);
				}

				graphics.drawString("是", 120, 248, 17);

				if (this.selection == 1)
				{
					graphics.setColor(16770159);
				}
				else
				{
					graphics.setColor(0xffffff);
				}

				graphics.drawString("否", 120, 276, 17);
				return;
			}
			case 8:
				// Any keyCode other than 268435455 moves on to the main menu.
				if (this.keyCode != 268435455)
				{
					this.setNextScreen(1);
				}

				this.fillBackground(graphics, 0);
				this.backgroundImage.selectImage(0);
				graphics.drawImage(this.backgroundImage.image, 0, 0, 20);

				// The prompt shows in frames 0..3 of each 8-frame cycle, so it blinks. It is drawn
				// in black at four one-pixel offsets first, giving a white text with an outline.
				if (this.frame < 4)
				{
					graphics.setColor(0);
					graphics.drawString("按任意键开始", 119, 266, 17);
					graphics.drawString("按任意键开始", 121, 266, 17);
					graphics.drawString("按任意键开始", 120, 267, 17);
					graphics.drawString("按任意键开始", 120, 265, 17);
					graphics.setColor(0xffffff);
					graphics.drawString("按任意键开始", 120, 266, 17);
				}

				++this.frame;
				++this.animPhase;
				++this.scrollTicks;
				this.animPhase &= 3;
				// frame is masked to 0..7 here, which drives the blink above.
				this.frame &= 7;
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 320);
				return;
			// Game screen; input goes to data first, then data updates and draws.
			case 16:
				// Outside mode 50, keyCode is passed every frame. In mode 50, keyCode is passed
				// only when it is -6, and owner.lastKey is passed when it is not -6. The mode is
				// read again after the first onKey, so a key that changes the mode also changes
				// whether lastKey is forwarded in the same frame.
				if (this.data.mode != 50 || this.keyCode == -6)
				{
					this.data.onKey(this.keyCode);
				}

				if (this.data.mode == 50 && this.owner.lastKey != -6)
				{
					this.data.onKey(this.owner.lastKey);
				}

				if (this.owner.lastKey == 268435455)
				{
					this.data.fighters[0].counter = 1;
				}

				// update runs before paint, so each frame draws the state that follows this
				// frame's input.
				this.data.update();
				this.data.paint(graphics, this.keyCode);
				return;
			// In-game menu drawn on top of the map view.
			case 20:
				this.view.paint(graphics);
				this.paintGameMenu(graphics);
				return;
			case 25:
				this.paintHerbExchange(graphics);
				return;
			case 32:
				this.paintEquipment(graphics);
				return;
			case 33:
				this.paintItemList(graphics);
				return;
			case 36:
				this.paintVictory(graphics);
				return;
			case 41:
				++this.frame;
				this.paintSaveSlots(graphics);
				return;
			// The fade steps the fill color from 2236962 * 8 down to 2236962 * 1 over eight
			// frames, then the opening text scrolls.
			case 116:
				if (this.animPhase < 8)
				{
					this.fillBackground(graphics, 2236962 * (8 - this.animPhase));
					++this.animPhase;
					return;
				}

				this.paintScroll(graphics, this.introTexts);
				return;
			// Ending: the map is drawn first and paintEnding draws over it.
			case 117:
				this.view.paint(graphics);
				this.paintEnding(graphics);
				return;
			// Defeat screen; only the right soft key reacts, returning to the main menu.
			case 118:
				if (this.keyCode == -7)
				{
					this.setNextScreen(1);
				}

				this.drawPanel(graphics, 0, 0, 240, 320);
				graphics.setColor(16775065);
				graphics.drawString("饮恨......", 120, 124, 17);
				MainCanvas.drawRightSoftKey(graphics, "重来", 16775065);
				return;
			default:
				break;
		}
	}

	/**
	 * Two-page victory screen. Page 0 lists each surviving hero with gained HP, equipped items and
	 * a proficiency note; page 1 lists the items dropped by enemies[0]. The first confirm after
	 * frame 5 switches pages. The second returns to the game in mode 50 and resets battleData.
	 */
	private void paintVictory(Graphics graphics)
	{
		++this.frame;

		// Keys are ignored until frame 6, so a key still held from the battle does not skip the
		// page.
		if (this.frame > 5)
		{
			switch (this.keyCode)
			{
				case -7:
				case -6:
				case -5:
				case 53:

					if (this.subState == 0)
					{
						this.subState = 1;
						this.frame = 0;
						break;
					}

					this.setNextScreen(16);
					this.data.setMode(50);
					this.data.battleData.reset();
					return;
				default:
					break;
			}
		}

		this.fillBackground(graphics, 0);

		if (this.subState == 0)
		{
			// The panel grows by 60 pixels per surviving hero and is centered vertically. For
			// example, 3 heroes give height 20 + 180 - 4 = 196 and top (320 - 196) >> 1 = 62.
			int alive = this.data.countAlive();
			int height = 20 + alive * 60 - 4;
			int top = 320 - height >> 1;
			this.drawPanel(graphics, 0, top, 240, height);
			graphics.setColor(12025142);
			graphics.fillRect(10, top + 10, 35, height - 20);
			graphics.setColor(12950379);
			graphics.fillRect(45, top + 10, 185, height - 20);

			// Separator lines go between rows, at top + 60 * i for i from 1 to alive - 1.
			if (alive > 1)
			{
				for (int i = 0; i < alive; ++i)
				{
					if (i != 0)
					{
						BattleScreen.drawDoubleLine(graphics, 10, i * 60 + top, 230, i * 60 + top);
					}
				}
			}

			BattleScreen.drawDoubleLine(graphics, 45, top + 10, 45, height - 10 + top);
			graphics.setColor(16775065);
			int row = 0;

			// A hero is listed only if its partyMask bit is set and its hp is above 0. row counts
			// the listed heroes, so rows have no gaps.
			for (int hero = 0; hero < 3; ++hero)
			{
				if ((this.data.partyMask & 1 << hero) != 0 && this.data.fighters[hero].hp > 0)
				{
					// Hero portraits are 16 sprites apart in the unit bank: 73, 89 and 105.
					this.data.sprites.selectImage(73 + (hero << 4));
					graphics.drawImage(this.data.sprites.image, 27, 37 + row * 60 + top, 3);

					if (this.data.enemies[0].equipped[hero] > 0)
					{
						graphics.drawString(new StringBuffer().append("生命值+").append(this.data.enemies[0].equipped[hero]).toString(), 55, 15 + row * 60 + top, 20);
					}

					// Equipped items draw their symbol at id + 1, 19 pixels apart. Negative ids
					// are skipped.
					for (int slot = 0; slot < 3; ++slot)
					{
						if (this.data.fighters[hero].equipped[slot] >= 0)
						{
							this.symbolImage.selectImage(this.data.fighters[hero].equipped[slot] + 1);
							graphics.drawImage(this.symbolImage.image, 55 + slot * 19, 38 + row * 60 + 9 + top, 6);
						}
					}

					graphics.drawString("熟练+1", 112, top + 38 + row * 60, 20);
					++row;
				}
			}

			return;
		}

		// Drop page. It gets one line per drop, or a single line for the empty message when there
		// are none.
		int lines = 0;

		if (this.data.enemies[0].dropId >= 0)
		{
			++lines;
		}

		if (this.data.enemies[0].speedBase > 0)
		{
			++lines;
		}

		if (lines == 0)
		{
			lines = 1;
		}

		// Height is 18 pixels per line plus three rows for title and margins. Two drops give 90,
		// so top is (320 - 90) >> 1 = 115 before the 15-pixel title offset.
		int height = 18 * (lines + 3);
		int top = 320 - height >> 1;
		this.drawPanel(graphics, 0, top, 240, height);
		graphics.setColor(16775065);
		top += 15;
		graphics.drawString("-= 物品列表 =-", 120, top, 17);
		top += 18;

		if (this.data.enemies[0].dropId >= 0)
		{
			this.symbolImage.selectImage(this.data.enemies[0].dropId + 1);
			graphics.drawImage(this.symbolImage.image, 20, top + 9, 6);
			graphics.drawString(this.stringTable.getString(this.data.enemies[0].dropId), 120, top, 17);
			top += 18;
		}

		if (this.data.enemies[0].speedBase > 0)
		{
			// This drop uses the same +91 icon and +90 name offsets as the exchange list entries.
			this.symbolImage.selectImage(this.data.enemies[0].speedBase + 91);
			graphics.drawImage(this.symbolImage.image, 20, top + 9, 6);
			graphics.drawString(this.stringTable.getString(this.data.enemies[0].speedBase + 90), 120, top, 17);
			top += 18;
		}

		graphics.setColor(16775065);

		if (this.data.enemies[0].dropId < 0 && this.data.enemies[0].speedBase <= 0)
		{
			graphics.drawString("没有获得物品", 120, top, 17);
		}
	}

	/**
	 * Instance wrappers around MainCanvas's static soft-key drawing.
	 */
	public final void drawLeftSoftKey(Graphics graphics, String text, int color)
	{
		MainCanvas.drawLeftSoftKey(graphics, text, color);
	}

	public final void drawRightSoftKey(Graphics graphics, String text, int color)
	{
		MainCanvas.drawRightSoftKey(graphics, text, color);
	}

	/**
	 * In-game menu with seven entries. The right soft key, or entry 0, resumes the game in mode
	 * 50. Entries 1 and 5 enter mode 69 with menuItem 13 or 12. The other entries toggle sound or
	 * open equipment, the item list or help.
	 */
	private void paintGameMenu(Graphics graphics)
	{
		switch (this.keyCode)
		{
			case -7:
				this.setNextScreen(16);
				this.data.setMode(50);
				break;
			case -6:
			case -5:
			case 53:
				this.confirmSound.play();

				switch (this.selection)
				{
					case 0:
						this.setNextScreen(16);
						this.data.setMode(50);
						break;
					case 1:
						this.data.menuItem = 13;
						this.data.setMode(69);
						this.setNextScreen(16);
						break;
					case 2:
						// applyVolume runs once with the old volume, and again after the toggle
						// only when the new volume is 0.
						Effects.applyVolume();

						if ((Effects.volume = Effects.volume != 0 ? 0 : 30) == 0)
						{
							Effects.applyVolume();
						}
						break;
					case 3:
						this.setNextScreen(32);
						break;
					case 4:
						this.setNextScreen(33);
						break;
					case 5:
						this.data.menuItem = 12;
						this.data.setMode(69);
						this.setNextScreen(16);
						break;
					case 6:
						this.setNextScreen(4);
						break;
					default:
						break;
				}
				break;
			case -4:
			case -2:
			case 54:
			case 56:
				this.clickSound.play();
				this.selection = wrapIncrement(this.selection, 7, true);
				break;
			case -3:
			case -1:
			case 50:
			case 52:
				this.clickSound.play();
				this.selection = wrapDecrement(this.selection, 7, true);
				break;
			default:
				break;
		}

		this.iconImage.selectImage(4);
		graphics.drawImage(this.iconImage.image, 120, 60, 17);

		// Labels come from a 13-pixel-row strip. Entry 2 shows row 6 while muted, and entry 6
		// always shows row 7.
		for (int i = 0; i < 7; ++i)
		{
			int labelRow = i;

			if (i == 2 && Effects.volume == 0)
			{
				labelRow = 6;
			}

			if (i == 6)
			{
				labelRow = 7;
			}

			this.iconImage.selectImage(7);
			drawImageClipped(graphics, this.iconImage.image, 95, 71 + i * 21, 0, labelRow * 13, 49, 13);
		}

		// The selected entry is redrawn from a larger 18-pixel-row strip with the same row rules,
		// centered over its 21-pixel slot.
		this.iconImage.selectImage(6);
		graphics.drawImage(this.iconImage.image, 120, 63 + this.selection * 21, 17);
		int labelRow = this.selection;

		if (this.selection == 2 && Effects.volume == 0)
		{
			labelRow = 6;
		}

		if (this.selection == 6)
		{
			labelRow = 7;
		}

		this.iconImage.selectImage(3);
		drawImageClipped(graphics, this.iconImage.image, 86, 69 + this.selection * 21, 0, labelRow * 18, 66, 18);
	}

	/**
	 * Equipment screen with four rows: hero, weapon, armor, accessory. Up and down pick the row.
	 * Left and right change the hero or move the cursor among the hero's matching items. Confirm
	 * equips the item under the cursor. Item lists come from UnitData queries on data.itemCounts
	 * with category 0, 1 or 2 and mask 1 << heroSlot.
	 */
	private void paintEquipment(Graphics graphics)
	{
		switch (this.keyCode)
		{
			case -7:
				this.setNextScreen(this.lastScreen);
				break;
			case -6:
			case -5:
			case 53:
				this.confirmSound.play();

				// Confirm equips only when the hero has at least one matching item in that
				// category; the cursor picks the n-th match through indexOfNth.
				switch (this.selection)
				{
					case 1:
						if (UnitData.countMatches(this.data.itemCounts, 0, 1 << this.heroSlot) != 0)
						{
							this.data.fighters[this.heroSlot].equipped[0] =
									(byte) UnitData.indexOfNth(this.data.itemCounts, 0, 1 << this.heroSlot, this.weaponCursor);
						}
						break;
					case 2:
						if (UnitData.countMatches(this.data.itemCounts, 1, 1 << this.heroSlot) != 0)
						{
							this.data.fighters[this.heroSlot].equipped[1] =
									(byte) UnitData.indexOfNth(this.data.itemCounts, 1, 1 << this.heroSlot, this.armorCursor);
						}
						break;
					case 3:
						if (UnitData.countMatches(this.data.itemCounts, 2, 1 << this.heroSlot) != 0)
						{
							this.data.fighters[this.heroSlot].equipped[2] =
									(byte) UnitData.indexOfNth(this.data.itemCounts, 2, 1 << this.heroSlot, this.accessoryCursor);
						}
						break;
					default:
						break;
				}
				break;
			case -4:
			case 54:
				this.confirmSound.play();

				switch (this.selection)
				{
					// Steps to the next hero whose bit is set in partyMask. For example, mask
					// 0b101 from slot 0 passes slot 1 and stops at 2. The item cursors reset
					// because their counts depend on the hero.
					case 0:
						do
						{
							this.heroSlot = wrapIncrement(this.heroSlot, 3, true);
						}
						while ((this.data.partyMask & 1 << this.heroSlot) == 0);

						this.weaponCursor = 0;
						this.armorCursor = 0;
						this.accessoryCursor = 0;
						break;
					case 1:
						// Item cursors wrap within the hero's match count and are left alone when
						// that count is 0.
						if (UnitData.countMatches(this.data.itemCounts, 0, 1 << this.heroSlot) != 0)
						{
							this.weaponCursor = wrapIncrement(this.weaponCursor, UnitData.countMatches(this.data.itemCounts, 0, 1 << this.heroSlot), true);
						}
						break;
					case 2:
						if (UnitData.countMatches(this.data.itemCounts, 1, 1 << this.heroSlot) != 0)
						{
							this.armorCursor = wrapIncrement(this.armorCursor, UnitData.countMatches(this.data.itemCounts, 1, 1 << this.heroSlot), true);
						}
						break;
					case 3:
						if (UnitData.countMatches(this.data.itemCounts, 2, 1 << this.heroSlot) != 0)
						{
							this.accessoryCursor = wrapIncrement(this.accessoryCursor, UnitData.countMatches(this.data.itemCounts, 2, 1 << this.heroSlot), true);
						}
						break;
					default:
						break;
				}
				break;
			case -3:
			case 52:
				this.confirmSound.play();

				switch (this.selection)
				{
					case 0:
						do
						{
							this.heroSlot = wrapDecrement(this.heroSlot, 3, true);
						}
						while ((this.data.partyMask & 1 << this.heroSlot) == 0);

						this.weaponCursor = 0;
						this.armorCursor = 0;
						this.accessoryCursor = 0;
						break;
					case 1:
						if (UnitData.countMatches(this.data.itemCounts, 0, 1 << this.heroSlot) != 0)
						{
							this.weaponCursor = wrapDecrement(this.weaponCursor, UnitData.countMatches(this.data.itemCounts, 0, 1 << this.heroSlot), true);
						}
						break;
					case 2:
						if (UnitData.countMatches(this.data.itemCounts, 1, 1 << this.heroSlot) != 0)
						{
							this.armorCursor = wrapDecrement(this.armorCursor, UnitData.countMatches(this.data.itemCounts, 1, 1 << this.heroSlot), true);
						}
						break;
					case 3:
						if (UnitData.countMatches(this.data.itemCounts, 2, 1 << this.heroSlot) != 0)
						{
							this.accessoryCursor = wrapDecrement(this.accessoryCursor, UnitData.countMatches(this.data.itemCounts, 2, 1 << this.heroSlot), true);
						}
						break;
					default:
						break;
				}
				break;
			// Rows wrap through all four, 0..3.
			case -2:
			case 56:
				this.clickSound.play();
				this.selection = wrapIncrement(this.selection, 4, true);
				break;
			case -1:
			case 50:
				this.clickSound.play();
				this.selection = wrapDecrement(this.selection, 4, true);
				break;
			default:
				break;
		}

		int selectedItem = 0;
		this.fillBackground(graphics, 8799744);
		this.backgroundImage.selectImage(7);
		graphics.drawImage(this.backgroundImage.image, 120, 0, 17);
		// Hero sprites are 16 apart: 71, 87 and 103.
		this.data.sprites.selectImage(71 + (this.heroSlot << 4));
		graphics.drawImage(this.data.sprites.image, 42, 35, 3);

		// Hero arrows show only on the hero row, and only when another party member exists in that
		// direction. With a single member, both searches return heroSlot itself.
		if (this.selection == 0)
		{
			int previous;

			for (previous = wrapDecrement(this.heroSlot, 3, true); (this.data.partyMask & 1 << previous) == 0;
				 previous = wrapDecrement(previous, 3, true))
			{
				;
			}

			if (this.heroSlot != previous)
			{
				this.symbolImage.selectImage(118);
				graphics.drawImage(this.symbolImage.image, 26, 32, 20);
			}

			int next;

			for (next = wrapIncrement(this.heroSlot, 3, true); (this.data.partyMask & 1 << next) == 0;
				 next = wrapIncrement(next, 3, true))
			{
				;
			}

			if (this.heroSlot != next)
			{
				this.symbolImage.selectImage(120);
				graphics.drawImage(this.symbolImage.image, 53, 32, 20);
			}
		}

		this.data.drawDigits(graphics, new StringBuffer().append(this.data.fighters[this.heroSlot].hp).append(" / ").append(this.data.fighters[this.heroSlot].maxHp).toString(), 44, 54, 1);
		// The HP gauge is 28 pixels wide, starting at x 30. The black line blanks the lost part
		// from barEnd + 30 to 58. For example, 50 of 100 hp gives barEnd 14, so x 44..58 is
		// blanked.
		int barEnd = 28 * this.data.fighters[this.heroSlot].hp / this.data.fighters[this.heroSlot].maxHp;
		graphics.setColor(0);
		graphics.drawLine(barEnd + 30, 63, 58, 63);

		// Three stats at y 19, 41 and 63. Stat 2 is shown with a percent sign.
		for (int i = 0; i < 3; ++i)
		{
			int stat = this.data.fighters[this.heroSlot].getStat(i);
			if (i == 2)
			{
				this.data.drawDigits(graphics, new StringBuffer().append(stat).append("%").toString(), 136, 63, 1);
			}
			else
			{
				this.data.drawDigits(graphics, new StringBuffer().append(stat).append("").toString(), 136, 19 + i * 22, 1);
			}
		}

		// Items show five per row in pages. The first loop skips whole pages of matches, then five
		// are drawn. For example, cursor 7 skips 5 matches, draws matches 5..9 and marks column 2.
		// A negative findNext result ends the row.
		int weapon = -1;
		int weaponColumn = this.weaponCursor % 5;
		int weaponSkip = this.weaponCursor - weaponColumn;

		for (int i = 0; i < weaponSkip && (weapon = UnitData.findNext(weapon, this.data.itemCounts, 0, 1 << this.heroSlot, false)) >= 0; ++i)
		{
		}

		for (int i = 0; i < 5; ++i)
		{
			// selectedItem is taken before the negative check, so a cursor past the last match
			// leaves it at -1 and no item text is drawn.
			weapon = UnitData.findNext(weapon, this.data.itemCounts, 0, 1 << this.heroSlot, false);
			if (this.selection == 1 && this.weaponCursor % 5 == i)
			{
				selectedItem = weapon;
			}

			if (weapon < 0)
			{
				break;
			}

			this.symbolImage.selectImage(weapon + 1);
			graphics.drawImage(this.symbolImage.image, 89 + i * 26, 92, 3);

			// Symbol 143 marks the item the hero has equipped in this slot.
			if (this.data.fighters[this.heroSlot].equipped[0] == weapon)
			{
				this.symbolImage.selectImage(143);
				graphics.drawImage(this.symbolImage.image, 89 + i * 26, 92, 3);
			}
		}

		this.data.drawDigits(graphics, new StringBuffer().append(this.data.herbs).append("").toString(), 194, 49, 1);
		int armor = -1;
		int armorColumn = this.armorCursor % 5;
		int armorSkip = this.armorCursor - armorColumn;

		for (int i = 0; i < armorSkip && (armor = UnitData.findNext(armor, this.data.itemCounts, 1, 1 << this.heroSlot, false)) >= 0; ++i)
		{
		}

		for (int i = 0; i < 5; ++i)
		{
			armor = UnitData.findNext(armor, this.data.itemCounts, 1, 1 << this.heroSlot, false);
			if (this.selection == 2 && this.armorCursor % 5 == i)
			{
				selectedItem = armor;
			}

			if (armor < 0)
			{
				break;
			}

			this.symbolImage.selectImage(armor + 1);
			graphics.drawImage(this.symbolImage.image, 89 + i * 26, 120, 3);

			if (this.data.fighters[this.heroSlot].equipped[1] == armor)
			{
				this.symbolImage.selectImage(143);
				graphics.drawImage(this.symbolImage.image, 89 + i * 26, 120, 3);
			}
		}

		int accessory = -1;
		int accessoryColumn = this.accessoryCursor % 5;
		int accessorySkip = this.accessoryCursor - accessoryColumn;

		for (int i = 0; i < accessorySkip && (accessory = UnitData.findNext(accessory, this.data.itemCounts, 2, 1 << this.heroSlot, false)) >= 0; ++i)
		{
		}

		for (int i = 0; i < 5; ++i)
		{
			accessory = UnitData.findNext(accessory, this.data.itemCounts, 2, 1 << this.heroSlot, false);
			if (this.selection == 3 && this.accessoryCursor % 5 == i)
			{
				selectedItem = accessory;
			}

			if (accessory < 0)
			{
				break;
			}

			this.symbolImage.selectImage(accessory + 1);
			graphics.drawImage(this.symbolImage.image, 89 + i * 26, 148, 3);

			if (this.data.fighters[this.heroSlot].equipped[2] == accessory)
			{
				this.symbolImage.selectImage(143);
				graphics.drawImage(this.symbolImage.image, 89 + i * 26, 148, 3);
			}
		}

		// The highlight sits on column cursor % 5 of the selected row, at y 92, 120 or 148.
		if (this.selection != 0)
		{
			int level = 0;
			this.symbolImage.selectImage(165);

			switch (this.selection)
			{
				case 1:
					level = this.weaponCursor;
					break;
				case 2:
					level = this.armorCursor;
					break;
				case 3:
					level = this.accessoryCursor;
					break;
				default:
					break;
			}

			int column = level % 5;
			graphics.drawImage(this.symbolImage.image, 89 + column * 26, 92 + (this.selection - 1) * 28, 3);
		}

		graphics.setColor(16775065);
		if (this.selection != 0 && selectedItem >= 0)
		{
			int proficiency = UnitData.getKills(selectedItem, this.heroSlot);
			graphics.drawString(new StringBuffer().append(this.stringTable.getString(selectedItem)).append("(熟练度 ").append(proficiency).append(") ").toString(), 24, 175, 20);
			int statX = 0;

			for (int i = 0; i < 5; ++i)
			{
				byte stat;
				// Item records in itemStats are 10 bytes. Bytes 2..6 are the five stat bonuses,
				// and only non-zero bonuses are listed, 120 pixels apart.
				if ((stat = UnitData.itemStats[selectedItem * 10 + 2 + i]) != 0)
				{
					graphics.drawString(new StringBuffer().append(this.statNames.substring(i << 1, (i << 1) + 2)).append("+ ").append(UnitData.itemStats[selectedItem * 10 + 2 + i]).toString(), statX + 24, 197, 20);
					statX += 120;
				}
			}
		}

		String description;

		if (this.selection == 0)
		{
			description = this.attackLabel;
		}
		else
		{
			description = this.defenseLabel;
		}

		int length;
		int rest = (length = description.length()) % 9;
		int fullLines = (length - rest) / 9;
		graphics.setColor(16775065);

		for (int i = 0; i < fullLines; ++i)
		{
			graphics.drawSubstring(description, i * 9, 9, 120, 258 + i * 18, 17);
		}

		if (rest != 0)
		{
			graphics.drawSubstring(description, fullLines * 9, rest, 120, 258 + fullLines * 18, 17);
		}

		this.symbolImage.selectImage(122);
		graphics.drawImage(this.symbolImage.image, 220, 300, 40);
	}

	/**
	 * Herb exchange. Confirm trades one unit of the selected item for herbs; up and down move
	 * through the list in pages of seven.
	 */
	private void paintHerbExchange(Graphics graphics)
	{
		switch (this.keyCode)
		{
			case -7:
				this.setNextScreen(16);
				break;
			case -6:
			case -5:
			case 53:
			{
				this.confirmSound.play();
				// Herbs gained come from byte 8 of the item's record. The entry stays listed, even
				// at count 0, until the list is rebuilt on entering the screen again.
				int current = this.selection;

				if (this.exchangeList.length() != 0)
				{
					char item = this.exchangeList.charAt(current << 1);

					if (this.data.exchangeItems[item] > 0)
					{
						this.data.exchangeItems[item]--;
						this.data.herbs += UnitData.itemStats[item * 10 + 8];
					}
				}
				break;
			}
			case -2:
			case 56:
				this.confirmSound.play();
				this.exchangeListSize = this.exchangeList.length() / 2;

				if (this.exchangeListSize == 0)
				{
					return;
				}

				this.selection = wrapIncrement(this.selection, this.exchangeListSize, false);

				// Moving past the last row of a page turns the page. For example, selection 6 to 7
				// on page 0 meets 7 >= 7 and moves to page 1; stepping back from 7 to 6 is below 1
				// * 7 and returns to page 0.
				if (this.selection >= (this.pageIndex + 1) * 7)
				{
					this.pageIndex = wrapIncrement(this.pageIndex, this.pageCount, false);
				}
				break;
			case -1:
			case 50:
				this.clickSound.play();
				this.exchangeListSize = this.exchangeList.length() / 2;

				if (this.exchangeListSize == 0)
				{
					return;
				}

				this.selection = wrapDecrement(this.selection, this.exchangeListSize, false);

				if (this.selection < this.pageIndex * 7)
				{
					this.pageIndex = wrapDecrement(this.pageIndex, this.pageCount, false);
				}
				break;
			default:
				break;
		}

		this.drawPanel(graphics, 0, 0, 240, 320);
		graphics.setColor(16775065);
		graphics.drawString(new StringBuffer().append("草药数量: ").append(this.data.herbs).toString(), 120, 16, 17);
		BattleScreen.drawDoubleLine(graphics, 10, 40, 230, 40);
		BattleScreen.drawDoubleLine(graphics, 10, 258, 230, 258);
		BattleScreen.drawDoubleLine(graphics, 10, 288, 230, 288);
		int bounce;

		if ((this.frame & 7) < 4)
		{
			bounce = 2;
		}
		else
		{
			bounce = 0;
		}

		// Page arrows show only when a further page exists in that direction.
		if (this.pageIndex < this.pageCount - 1)
		{
			this.symbolImage.selectImage(116);
			graphics.drawImage(this.symbolImage.image, 19, bounce + 301, 24);
		}

		if (this.pageIndex > 0)
		{
			this.symbolImage.selectImage(121);
			graphics.drawImage(this.symbolImage.image, 20, 300 - bounce, 40);
		}

		this.symbolImage.selectImage(122);
		graphics.drawImage(this.symbolImage.image, 225, 305, 40);

		if (this.exchangeList.length() == 0)
		{
			graphics.setColor(16775065);
			graphics.drawString("无道具", 120, 266, 17);
		}
		else
		{
			graphics.setColor(16775065);
			graphics.drawString("按5兑换", 120, 311, 33);
			int rowY = 42;
			int index = this.pageIndex * 7;

			// Up to seven 26-pixel rows from y 42. row counts the drawn rows and index the list
			// entry.
			for (int row = 0; row < 7 && index < this.itemCount; ++index)
			{
				graphics.setColor(14531481);
				graphics.fillRect(11, rowY + 1, 26, 26);
				graphics.setColor(14456385);
				graphics.drawRect(11, rowY + 1, 26, 26);
				graphics.drawLine(10, rowY + 26, 230, rowY + 26);
				graphics.setColor(3550757);
				graphics.drawRect(12, rowY + 2, 24, 24);
				// Item icons sit at symbol id + 91 and names at string id + 90. The count is read
				// live from data.exchangeItems.
				char item = this.exchangeList.charAt(index << 1);
				this.symbolImage.selectImage(item + 91);
				graphics.drawImage(this.symbolImage.image, 23, rowY + 13, 3);
				graphics.setColor(16775065);
				graphics.drawString(this.stringTable.getString(this.exchangeList.charAt(index << 1) + 90), 46, rowY + 5, 20);
				graphics.drawString(new StringBuffer().append(this.data.exchangeItems[item]).append("").toString(), 170, rowY + 5, 17);

				if (index == this.selection)
				{
					this.symbolImage.selectImage(165);
					graphics.drawImage(this.symbolImage.image, 23, rowY + 13, 3);
				}

				rowY += 26;
				++row;
			}

			// The selected item's herb value is drawn twice, one pixel apart, as a shadow.
			graphics.setColor(10910801);
			graphics.drawString(new StringBuffer().append(this.stringTable.getString(this.exchangeList.charAt(this.selection << 1) + 90)).append("价值: ").append(UnitData.itemStats[this.exchangeList.charAt(this.selection << 1) * 10 + 8]).append("个草药").toString(), 120, 267, 17);
			graphics.setColor(16775065);
			graphics.drawString(new StringBuffer().append(this.stringTable.getString(this.exchangeList.charAt(this.selection << 1) + 90)).append("价值: ").append(UnitData.itemStats[this.exchangeList.charAt(this.selection << 1) * 10 + 8]).append("个草药").toString(), 120, 266, 17);
		}
	}

	/**
	 * Encyclopedia. Three category tabs with 8 items per page; items not yet flagged show as
	 * unknown.
	 */
	private void paintEncyclopedia(Graphics graphics)
	{
		this.fillBackground(graphics, 0);
		this.drawPanel(graphics, 0, 0, 240, 320);

		switch (this.keyCode)
		{
			case -7:
				this.setNextScreen(this.lastScreen);
				break;
			// Changing the category recomputes the count and page total and goes back to page 0;
			// categories clamp at 0 and 2.
			case -4:
			case 54:
				this.selection = wrapIncrement(this.selection, 3, false);
				this.itemCount = itemCountFor(this.selection);
				this.pageCount = this.itemCount / 8;

				if (this.itemCount % 8 != 0)
				{
					++this.pageCount;
				}

				this.pageIndex = 0;
				break;
			case -3:
			case 52:
				this.selection = wrapDecrement(this.selection, 3, false);
				this.itemCount = itemCountFor(this.selection);
				this.pageCount = this.itemCount / 8;

				if (this.itemCount % 8 != 0)
				{
					++this.pageCount;
				}

				this.pageIndex = 0;
				break;
			case -2:
			case 56:
				this.pageIndex = wrapIncrement(this.pageIndex, this.pageCount, false);
				break;
			case -1:
			case 50:
				this.pageIndex = wrapDecrement(this.pageIndex, this.pageCount, false);
				break;
			default:
				break;
		}

		this.drawPanel(graphics, 0, 0, 240, 320);
		graphics.setColor(9733470);
		graphics.fillRect(10, 10, 222, 39);

		for (int tab = 0; tab < 3; ++tab)
		{
			graphics.setColor(0);
			graphics.fillRect(45 + tab * 51, 14, 48, 30);
			graphics.setColor(14456385);
			graphics.fillRect(46 + tab * 51, 15, 46, 28);
			graphics.setColor(0);
			graphics.fillRect(47 + tab * 51, 16, 44, 26);

			if (tab == this.selection)
			{
				graphics.setColor(16182095);
			}
			else
			{
				graphics.setColor(12950379);
			}

			graphics.fillRect(48 + tab * 51, 17, 42, 24);

			if (tab == this.selection)
			{
				graphics.setColor(12926820);
			}
			else
			{
				graphics.setColor(16775066);
			}

			graphics.drawSubstring(this.equipNames, tab << 1, 2, 69 + tab * 51, 20, 17);
		}

		graphics.setColor(14456385);
		graphics.drawLine(9, 49, 231, 49);
		int rowY = 53;
		int index = this.pageIndex << 3;

		for (int row = 0; row < 8 && index < this.itemCount; ++index)
		{
			graphics.setColor(14531481);
			graphics.fillRect(11, rowY + 1, 26, 26);
			graphics.setColor(14456385);
			graphics.drawRect(11, rowY + 1, 26, 26);
			graphics.drawLine(10, rowY + 26, 230, rowY + 26);
			graphics.setColor(3550757);
			graphics.drawRect(12, rowY + 2, 24, 24);
			// itemIndexFor maps the position in the category to a global item index. A zero
			// itemFlags entry shows the unknown icon 167 and question marks instead of the real
			// icon and name.
			int item = itemIndexFor(this.selection, index);
			if (this.data.itemFlags[item] == 0)
			{
				this.symbolImage.selectImage(167);
				graphics.drawImage(this.symbolImage.image, 23, rowY + 13, 3);
				graphics.setColor(16775065);
				graphics.drawString("？？？", 46, rowY + 5, 20);
			}
			else
			{
				this.symbolImage.selectImage(item + 1);
				graphics.drawImage(this.symbolImage.image, 23, rowY + 13, 3);
				graphics.setColor(10910801);
				graphics.drawString(this.stringTable.getString(itemIndexFor(this.selection, index)), 46, rowY + 5, 20);
				graphics.setColor(16775065);
				graphics.drawString(this.stringTable.getString(itemIndexFor(this.selection, index)), 46, rowY + 4, 20);
			}

			rowY += 26;
			++row;
		}

		int bounce;

		if ((this.frame & 7) < 4)
		{
			bounce = 2;
		}
		else
		{
			bounce = 0;
		}

		if (this.pageIndex < this.pageCount - 1)
		{
			this.symbolImage.selectImage(116);
			graphics.drawImage(this.symbolImage.image, 19, bounce + 301, 24);
		}

		if (this.pageIndex > 0)
		{
			this.symbolImage.selectImage(121);
			graphics.drawImage(this.symbolImage.image, 20, 300 - bounce, 40);
		}

		graphics.drawString(new StringBuffer().append("- ").append(this.pageIndex + 1).append("/").append(this.pageCount).append(" -").toString(), 120, 305, 33);
		this.symbolImage.selectImage(122);
		graphics.drawImage(this.symbolImage.image, 225, 305, 40);
	}

	/**
	 * Item counts per encyclopedia category; any other value gives an empty list.
	 */
	private static int itemCountFor(int category)
	{
		switch (category)
		{
			case 0:
				return 48;
			case 1:
				return 24;
			case 2:
				return 18;
			default:
				return 0;
		}
	}

	/**
	 * Converts a position within a category to a global item index. The categories cover 0..47,
	 * 48..71 and 72..89, so category 1 position 0 gives 48 and category 2 position 17 gives 89.
	 */
	private static int itemIndexFor(int category, int index)
	{
		switch (category)
		{
			case 0:
				return index;
			case 1:
				return index + 49 - 1;
			case 2:
				return index + 73 - 1;
			default:
				return 0;
		}
	}

	/**
	 * Save-slot screen for three slots. Confirm loads or saves the selected slot depending on
	 * loadFromSlot, up and down pick the slot, and the back key returns to lastScreen. Each
	 * per-slot field reads or writes SaveData under its own key.
	 */
	private void paintSaveSlots(Graphics graphics)
	{
		switch (this.keyCode)
		{
			case -7:
				this.setNextScreen(this.lastScreen);
				break;
			case -6:
			case -5:
			case 53:
			{
				// Load mode acts only when the slot's flag reads 1, so an empty slot ignores the
				// confirm.
				if (this.loadFromSlot == 1)
				{
					if (this.data.battleData.saveData.readPacked(268632064, this.selection) == 1)
					{
						BattleData battle = this.data.battleData;
						int slot = this.selection;

						// Every fighter is reset through setup first, so any field the slot does
						// not hold starts from the setup values.
						for (int k = 0; k < 3; ++k)
						{
							battle.canvas.data.fighters[k].setup(k, 1, true);
						}

						battle.canvas.data.partyMask = (byte) battle.saveData.readPacked(268632067, slot);
						battle.canvas.data.maxEnergy = battle.saveData.readPacked(537067526, slot);
						battle.canvas.data.herbs = battle.saveData.readPacked(537067532, slot);
						// For each array, the value from SaveData.unpackBits for the key is split
						// three ways, one share per slot. Element k of slot s sits at k + s *
						// count; with a value of 9, slot 2 element 1 is index 7. Loading must read
						// each key with the same indexing the save branch writes.
						int count = SaveData.unpackBits(286130194) / 3;

						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.itemCounts[k] = (byte) battle.saveData.readPacked(286130194, k + slot * count);
						}

						count = SaveData.unpackBits(271581472) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.exchangeItems[k] = (short) battle.saveData.readPacked(271581472, k + count * slot);
						}

						count = SaveData.unpackBits(540213584) / 3;
						for (int k = 0; k < count; ++k)
						{
							UnitData.defeatCounts[k] = battle.saveData.readPacked(540213584, k + slot * count);
						}

						count = SaveData.unpackBits(269025718) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].slot = battle.saveData.readPacked(269025718, k + slot * count);
						}

						count = SaveData.unpackBits(269025727) / 3;
						for (int k = 0; k < count; ++k)
						{
							if (battle.saveData.readPacked(269025727, k + slot * count) == 1)
							{
								battle.canvas.data.fighters[k].visible = true;
							}
							else
							{
								battle.canvas.data.fighters[k].visible = false;
							}
						}

						count = SaveData.unpackBits(537461192) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].equipped[0] = (short) battle.saveData.readPacked(537461192, k + slot * count);
						}

						count = SaveData.unpackBits(537461210) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].equipped[1] = (short) battle.saveData.readPacked(537461210, k + slot * count);
						}

						count = SaveData.unpackBits(537461228) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].equipped[2] = (short) battle.saveData.readPacked(537461228, k + slot * count);
						}

						count = SaveData.unpackBits(537461246) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].level = battle.saveData.readPacked(537461246, k + slot * count);
						}

						count = SaveData.unpackBits(537461264) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].exp = battle.saveData.readPacked(537461264, k + slot * count);
						}

						count = SaveData.unpackBits(537461282) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].hp = battle.saveData.readPacked(537461282, k + slot * count);
						}

						count = SaveData.unpackBits(537461300) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].atkBase = battle.saveData.readPacked(537461300, k + slot * count);
						}

						count = SaveData.unpackBits(537461318) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].defBase = battle.saveData.readPacked(537461318, k + slot * count);
						}

						count = SaveData.unpackBits(537461336) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].recoveryBase = battle.saveData.readPacked(537461336, k + slot * count);
						}

						count = SaveData.unpackBits(537461354) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].speedBase = battle.saveData.readPacked(537461354, k + slot * count);
						}

						count = SaveData.unpackBits(269025916) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].index = battle.saveData.readPacked(269025916, k + slot * count);
						}

						count = SaveData.unpackBits(269025925) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].count = battle.saveData.readPacked(269025925, k + slot * count);
						}

						count = SaveData.unpackBits(537461390) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].maxHp = battle.saveData.readPacked(537461390, k + slot * count);
						}

						count = SaveData.unpackBits(269025952) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].kind = battle.saveData.readPacked(269025952, k + slot * count);
						}

						count = SaveData.unpackBits(269025961) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.canvas.data.fighters[k].total = battle.saveData.readPacked(269025961, k + slot * count);
						}

						count = SaveData.unpackBits(321520306) / 3;
						for (int k = 0; k < count; ++k)
						{
							UnitData.kills[k] = (byte) battle.saveData.readPacked(321520306, k + slot * count);
						}

						// Single values such as position and tile coordinates are stored once per
						// slot, indexed by the slot alone.
						battle.canvas.data.fighters[0].posX = (byte) battle.saveData.readPacked(268633564, slot);
						battle.canvas.data.fighters[0].posY = (byte) battle.saveData.readPacked(268633567, slot);
						count = SaveData.unpackBits(269223394) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.heroIds[k] = (byte) battle.saveData.readPacked(269223394, k + slot * count);
						}

						count = SaveData.unpackBits(270009838) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.openPlaces[k] = (byte) battle.saveData.readPacked(270009838, k + slot * count);
						}

						count = SaveData.unpackBits(315033094) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.used[k] = (byte) battle.saveData.readPacked(315033094, k + slot * count);
						}

						MapRenderer.currentLevel = (byte) battle.saveData.readPacked(268634317, slot);
						count = SaveData.unpackBits(540805328) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.vars[k] = (byte) battle.saveData.readPacked(540805328, k + slot * count);
						}

						battle.canvas.view.tileX = (byte) battle.saveData.readPacked(268634440, slot);
						battle.canvas.view.tileY = (byte) battle.saveData.readPacked(268634443, slot);
						count = SaveData.unpackBits(269814094) / 3;
						for (int k = 0; k < count; ++k)
						{
							battle.heroFlags[k] = (byte) battle.saveData.readPacked(269814094, k + slot * count);
						}

						// The load restores global state too: UnitData.defeatCounts and kills, and
						// MapRenderer.currentLevel. The game then resumes in mode 72, the mode a
						// new game also starts in.
						battle.canvas.view.loadIndex = 0;
						battle.canvas.data.inScript = false;
						battle.canvas.data.fightEnded = false;
						battle.canvas.data.setMode(72);
						this.setNextScreen(16);
					}
					break;
				}

				// Save mode: the slot flag is written first, then every field under the same keys
				// and indexing the load branch reads.
				BattleData battle = this.data.battleData;
				int slot = this.selection;
				battle.saveData.writePacked(1, 268632064, slot);
				System.out.println("1");
				battle.saveData.writePacked(battle.canvas.data.partyMask, 268632067, slot);
				battle.saveData.writePacked(battle.canvas.data.maxEnergy, 537067526, slot);
				battle.saveData.writePacked(battle.canvas.data.herbs, 537067532, slot);
				int count = SaveData.unpackBits(286130194) / 3;

				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.itemCounts[k], 286130194, k + slot * count);
				}

				System.out.println("2");
				count = SaveData.unpackBits(271581472) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.exchangeItems[k], 271581472, k + slot * count);
				}

				count = SaveData.unpackBits(540213584) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(UnitData.defeatCounts[k], 540213584, k + slot * count);
				}

				count = SaveData.unpackBits(269025718) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].slot, 269025718, k + slot * count);
				}

				System.out.println("3");
				count = SaveData.unpackBits(269025727) / 3;
				for (int k = 0; k < count; ++k)
				{
					if (battle.canvas.data.fighters[k].visible)
					{
						battle.saveData.writePacked(1, 269025727, k + slot * count);
					}
					else
					{
						battle.saveData.writePacked(0, 269025727, k + slot * count);
					}
				}

				count = SaveData.unpackBits(537461192) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].equipped[0], 537461192, k + slot * count);
				}

				count = SaveData.unpackBits(537461210) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].equipped[1], 537461210, k + slot * count);
				}

				System.out.println("4");
				count = SaveData.unpackBits(537461228) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].equipped[2], 537461228, k + slot * count);
				}

				count = SaveData.unpackBits(537461246) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].level, 537461246, k + slot * count);
				}

				System.out.println("5");
				count = SaveData.unpackBits(537461264) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].exp, 537461264, k + slot * count);
				}

				count = SaveData.unpackBits(537461282) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].hp, 537461282, k + slot * count);
				}

				count = SaveData.unpackBits(537461300) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].atkBase, 537461300, k + slot * count);
				}

				System.out.println("6");
				count = SaveData.unpackBits(537461318) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].defBase, 537461318, k + slot * count);
				}

				count = SaveData.unpackBits(537461336) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].recoveryBase, 537461336, k + slot * count);
				}

				System.out.println("7");
				count = SaveData.unpackBits(537461354) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].speedBase, 537461354, k + slot * count);
				}

				count = SaveData.unpackBits(269025916) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].index, 269025916, k + slot * count);
				}

				count = SaveData.unpackBits(269025925) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].count, 269025925, k + slot * count);
				}

				count = SaveData.unpackBits(537461390) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].maxHp, 537461390, k + slot * count);
				}

				count = SaveData.unpackBits(269025952) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].kind, 269025952, k + slot * count);
				}

				count = SaveData.unpackBits(269025961) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.canvas.data.fighters[k].total, 269025961, k + slot * count);
				}

				count = SaveData.unpackBits(321520306) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(UnitData.kills[k], 321520306, k + slot * count);
				}

				battle.saveData.writePacked((byte) battle.canvas.data.fighters[0].posX, 268633564, slot);
				battle.saveData.writePacked((byte) battle.canvas.data.fighters[0].posY, 268633567, slot);
				count = SaveData.unpackBits(269223394) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.heroIds[k], 269223394, k + slot * count);
				}

				count = SaveData.unpackBits(270009838) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.openPlaces[k], 270009838, k + slot * count);
				}

				count = SaveData.unpackBits(315033094) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.used[k], 315033094, k + slot * count);
				}

				battle.saveData.writePacked((byte) MapRenderer.currentLevel, 268634317, slot);
				count = SaveData.unpackBits(540805328) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.vars[k], 540805328, k + slot * count);
				}

				battle.saveData.writePacked((byte) battle.canvas.view.tileX, 268634440, slot);
				battle.saveData.writePacked((byte) battle.canvas.view.tileY, 268634443, slot);
				count = SaveData.unpackBits(269814094) / 3;
				for (int k = 0; k < count; ++k)
				{
					battle.saveData.writePacked(battle.heroFlags[k], 269814094, k + slot * count);
				}

				// battleData is flushed before saveData.save, then the game resumes in mode 50
				// with a confirmation message.
				battle.canvas.data.battleData.flush();
				battle.saveData.save();
				this.setNextScreen(16);
				this.data.setMode(50);
				this.data.showMessage("记录完毕");
				break;
			}
			// Slot selection clamps at slots 0 and 2.
			case -2:
			case 56:
				this.clickSound.play();
				this.selection = wrapIncrement(this.selection, 3, false);
				break;
			case -1:
			case 50:
				this.clickSound.play();
				this.selection = wrapDecrement(this.selection, 3, false);
				break;
			default:
				break;
		}

		this.fillBackground(graphics, 0);

		// Slots with flag 1 are drawn bright and empty slots dim, so the player can see which
		// slots hold a save.
		for (int i = 0; i < 3; ++i)
		{
			this.drawPanel(graphics, 66, 114 + i * 41, 108, 36);

			if (this.data.battleData.saveData.readPacked(268632064, i) == 1)
			{
				graphics.setColor(16775065);
			}
			else
			{
				graphics.setColor(10910801);
			}

			graphics.drawString(new StringBuffer().append("存档 ").append(i).toString(), 120, 114 + i * 41 + 9, 17);
		}

		int bounce;

		if ((this.frame & 7) < 4)
		{
			bounce = 2;
		}
		else
		{
			bounce = 0;
		}

		// Arrows on both sides of the selected slot, bobbing 2 pixels.
		this.symbolImage.selectImage(117);
		graphics.drawImage(this.symbolImage.image, 56 - bounce, 114 + 41 * this.selection + 18, 6);
		this.symbolImage.selectImage(119);
		graphics.drawImage(this.symbolImage.image, bounce + 174, 132 + 41 * this.selection, 6);
		MainCanvas.drawLeftSoftKey(graphics, "确定", 16775065);
		MainCanvas.drawRightSoftKey(graphics, "返回", 16775065);
	}

	/**
	 * Read-only item list sharing exchangeList with the exchange screen. It has no confirm action,
	 * only paging and the back key.
	 */
	private void paintItemList(Graphics graphics)
	{
		switch (this.keyCode)
		{
			case -7:
				this.setNextScreen(this.lastScreen);
				break;
			default:
				break;
			case -2:
			case 56:
				this.clickSound.play();
				this.exchangeListSize = this.exchangeList.length() / 2;

				if (this.exchangeListSize == 0)
				{
					return;
				}

				this.selection = wrapIncrement(this.selection, this.exchangeListSize, false);

				if (this.selection >= (this.pageIndex + 1) * 7)
				{
					this.pageIndex = wrapIncrement(this.pageIndex, this.pageCount, false);
				}
				break;
			case -1:
			case 50:
				this.clickSound.play();
				this.exchangeListSize = this.exchangeList.length() / 2;

				if (this.exchangeListSize == 0)
				{
					return;
				}

				this.selection = wrapDecrement(this.selection, this.exchangeListSize, false);

				if (this.selection < this.pageIndex * 7)
				{
					this.pageIndex = wrapDecrement(this.pageIndex, this.pageCount, false);
				}
				break;
		}

		this.drawPanel(graphics, 0, 0, 240, 320);
		graphics.setColor(16775065);
		graphics.drawString(new StringBuffer().append("草药数量: ").append(this.data.herbs).toString(), 120, 16, 17);
		BattleScreen.drawDoubleLine(graphics, 10, 40, 230, 40);
		BattleScreen.drawDoubleLine(graphics, 10, 258, 230, 258);
		BattleScreen.drawDoubleLine(graphics, 10, 288, 230, 288);
		int bounce;

		if ((this.frame & 7) < 4)
		{
			bounce = 2;
		}
		else
		{
			bounce = 0;
		}

		if (this.pageIndex < this.pageCount - 1)
		{
			this.symbolImage.selectImage(116);
			graphics.drawImage(this.symbolImage.image, 19, bounce + 301, 24);
		}

		if (this.pageIndex > 0)
		{
			this.symbolImage.selectImage(121);
			graphics.drawImage(this.symbolImage.image, 20, 300 - bounce, 40);
		}

		graphics.setColor(16775065);

		// An empty list gets pageCount 0 from updateScreen, so it is raised to 1 to show "- 1/1
		// -".
		if (this.exchangeList.length() == 0)
		{
			this.pageCount = 1;
		}

		graphics.drawString(new StringBuffer().append("- ").append(this.pageIndex + 1).append("/").append(this.pageCount).append(" -").toString(), 120, 308, 33);
		this.symbolImage.selectImage(122);
		graphics.drawImage(this.symbolImage.image, 225, 305, 40);

		if (this.exchangeList.length() == 0)
		{
			graphics.setColor(16775065);
			graphics.drawString("无道具", 120, 266, 17);
		}
		else
		{
			int rowY = 42;
			int index = this.pageIndex * 7;

			for (int row = 0; row < 7 && index < this.itemCount; ++index)
			{
				graphics.setColor(14531481);
				graphics.fillRect(11, rowY + 1, 26, 26);
				graphics.setColor(14456385);
				graphics.drawRect(11, rowY + 1, 26, 26);
				graphics.drawLine(10, rowY + 26, 230, rowY + 26);
				graphics.setColor(3550757);
				graphics.drawRect(12, rowY + 2, 24, 24);
				char item = this.exchangeList.charAt(index << 1);
				this.symbolImage.selectImage(item + 91);
				graphics.drawImage(this.symbolImage.image, 23, rowY + 13, 3);
				graphics.setColor(16775065);
				graphics.drawString(this.stringTable.getString(this.exchangeList.charAt(index << 1) + 90), 46, rowY + 5, 20);
				graphics.drawString(new StringBuffer().append(this.data.exchangeItems[item]).append("").toString(), 190, rowY + 5, 20);

				if (index == this.selection)
				{
					this.symbolImage.selectImage(165);
					graphics.drawImage(this.symbolImage.image, 23, rowY + 13, 3);
				}

				rowY += 26;
				++row;
			}

			graphics.setColor(10910801);
			graphics.drawString(new StringBuffer().append(this.stringTable.getString(this.exchangeList.charAt(this.selection << 1) + 90)).append("价值: ").append(UnitData.itemStats[this.exchangeList.charAt(this.selection << 1) * 10 + 8]).append("个草药").toString(), 120, 267, 17);
			graphics.setColor(16775065);
			graphics.drawString(new StringBuffer().append(this.stringTable.getString(this.exchangeList.charAt(this.selection << 1) + 90)).append("价值: ").append(UnitData.itemStats[this.exchangeList.charAt(this.selection << 1) * 10 + 8]).append("个草药").toString(), 120, 266, 17);
		}
	}

	/**
	 * Draws a framed panel. There are two filled layers, the corner image at each corner (mirrored
	 * through the shared sprite), and five lines along each edge between the corners.
	 */
	public final void drawPanel(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setColor(14456385);
		graphics.fillRect(x + 4, y + 5, width - 7, height - 9);
		graphics.setColor(4531968);
		graphics.fillRect(x + 9, y + 9, width - 17, height - 17);
		this.symbolImage.selectImage(123);
		int cornerWidth = this.symbolImage.image.getWidth();
		int cornerHeight = this.symbolImage.image.getHeight();
		graphics.drawImage(this.symbolImage.image, x, y, 20);
		// the remaining three corners are the same image, mirrored
		sprite.setImage(this.symbolImage.image, cornerWidth, cornerHeight);
		// With the reference pixel at the frame's top-left, Sprite keeps that pixel fixed while
		// transforming. After TRANS_ROT180 it is the image's bottom-right, so placing it at (x +
		// width, y + height) fills the panel's bottom-right corner. TRANS_MIRROR and
		// TRANS_MIRROR_ROT180 do the same for the top-right and bottom-left.
		sprite.defineReferencePixel(0, 0);
		sprite.setTransform(Sprite.TRANS_ROT180);
		sprite.setRefPixelPosition(x + width, y + height);
		sprite.paint(graphics);
		sprite.setImage(this.symbolImage.image, cornerWidth, cornerHeight);
		sprite.defineReferencePixel(0, 0);
		sprite.setTransform(Sprite.TRANS_MIRROR);
		sprite.setRefPixelPosition(x + width, y);
		sprite.paint(graphics);
		sprite.setImage(this.symbolImage.image, cornerWidth, cornerHeight);
		sprite.defineReferencePixel(0, 0);
		sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
		sprite.setRefPixelPosition(x, y + height);
		sprite.paint(graphics);
		// Border lines at insets 2, 3, 7, 8 and 9 from each edge, each in its own color, spanning
		// only between the corner images.
		graphics.setColor(2164224);
		graphics.drawLine(x + cornerWidth, y + 3, x + width - cornerWidth, y + 3);
		graphics.drawLine(x + cornerWidth, y + height - 3, x + width - cornerWidth, y + height - 3);
		graphics.drawLine(x + 2, y + cornerHeight, x + 2, y + height - cornerHeight);
		graphics.drawLine(x + width - 2, y + cornerHeight, x + width - 2, y + height - cornerHeight);
		graphics.setColor(8799744);
		graphics.drawLine(x + cornerWidth, y + 4, x + width - cornerWidth, y + 4);
		graphics.drawLine(x + cornerWidth, y + height - 4, x + width - cornerWidth, y + height - 4);
		graphics.drawLine(x + 3, y + cornerHeight, x + 3, y + height - cornerHeight);
		graphics.drawLine(x + width - 3, y + cornerHeight, x + width - 3, y + height - cornerHeight);
		graphics.setColor(16767126);
		graphics.drawLine(x + cornerWidth, y + 7, x + width - cornerWidth, y + 7);
		graphics.drawLine(x + cornerWidth, y + height - 7, x + width - cornerWidth, y + height - 7);
		graphics.drawLine(x + 7, y + cornerHeight, x + 7, y + height - cornerHeight);
		graphics.drawLine(x + width - 7, y + cornerHeight, x + width - 7, y + height - cornerHeight);
		graphics.setColor(16565601);
		graphics.drawLine(x + cornerWidth, y + 8, x + width - cornerWidth, y + 8);
		graphics.drawLine(x + cornerWidth, y + height - 8, x + width - cornerWidth, y + height - 8);
		graphics.drawLine(x + 8, y + cornerHeight, x + 8, y + height - cornerHeight);
		graphics.drawLine(x + width - 8, y + cornerHeight, x + width - 8, y + height - cornerHeight);
		graphics.setColor(4531968);
		graphics.drawLine(x + cornerWidth, y + 9, x + width - cornerWidth, y + 9);
		graphics.drawLine(x + cornerWidth, y + height - 9, x + width - cornerWidth, y + height - 9);
		graphics.drawLine(x + 9, y + cornerHeight, x + 9, y + height - cornerHeight);
		graphics.drawLine(x + width - 9, y + cornerHeight, x + width - 9, y + height - cornerHeight);
	}

	/**
	 * Four nested rounded outlines at insets 0 to 3 over a filled interior, starting at column 0.
	 */
	public static void drawRoundBox(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setColor(4531968);
		graphics.fillRect(2, y + 2, width - 4, height - 4);
		graphics.setColor(0);
		graphics.drawRoundRect(0, y, width, height, 2, 2);
		graphics.setColor(16766976);
		graphics.drawRoundRect(1, y + 1, width - 2, height - 2, 2, 2);
		graphics.setColor(14449729);
		graphics.drawRoundRect(2, y + 2, width - 4, height - 4, 2, 2);
		graphics.setColor(0);
		graphics.drawRoundRect(3, y + 3, width - 6, height - 6, 2, 2);
	}

	/**
	 * Ending sequence. An eight-frame fade is followed by one cast line per scene, revealed with a
	 * typewriter effect over a sprite. After the last line, animPhase jumps to 16, a closing wipe
	 * runs, and the main menu follows.
	 */
	private void paintEnding(Graphics graphics)
	{
		if (this.animPhase < 8)
		{
			this.fillBackground(graphics, 2236962 * (8 - this.animPhase));
			++this.animPhase;
			return;
		}

		// The closing wipe is the splash wipe reversed. Squares with col + row >= 2 * frame are
		// drawn, so the covered area retreats toward the bottom-right. It is empty by frame 18,
		// when the main menu is requested.
		if (this.animPhase > 15)
		{
			if (this.frame < 18)
			{
				int inset;

				if (this.frame < 8)
				{
					inset = this.frame;
					graphics.setColor(2236962 * this.frame);
				}
				else
				{
					inset = 7;
					graphics.setColor(0xffffff);
				}

				for (int col = 0; col < 16; ++col)
				{
					for (int row = 0; row < 21; ++row)
					{
						if (col + row >= this.frame << 1)
						{
							graphics.fillRect((col << 4) + inset, (row << 4) + inset, 16 - (inset << 1), 16 - (inset << 1));
						}
					}
				}
			}
			else
			{
				this.setNextScreen(1);
			}

			++this.frame;
			return;
		}

		// The first three scenes use hero sprites 74, 90 and 106. Later scenes use odd sprites
		// from 1: scene 5 gives ((5 - 3) << 1) + 1 = 5.
		if (this.sceneCounter < 3)
		{
			this.data.sprites.selectImage((this.sceneCounter << 4) + 74);
		}
		else
		{
			this.data.sprites.selectImage((this.sceneCounter - 3 << 1) + 1);
		}

		graphics.drawImage(this.data.sprites.image, 120, 80, 17);
		// Entry 0 is fetched on the first draw; later entries are fetched when each scene ends.
		if (this.dialogText == null)
		{
			this.dialogText = this.castTexts.getString(0);
		}

		// reveal one character every two frames, at most six per line
		if (this.frame < (this.dialogText.length() << 1) + 6)
		{
			int shown = this.frame >> 1;
			int length = this.dialogText.length();

			if (shown >= this.dialogText.length())
			{
				shown = this.dialogText.length();
			}

			int start = 0;

			// Text longer than six characters is shown as two lines, one after the other. For
			// example, with 10 characters, frames 0 to 12 reveal the first six, and frames 13 to
			// 25 reveal characters 6..9, min(4, frame / 2 - 6) of them, so frame 16 shows 2.
			if (this.dialogText.length() > 6)
			{
				if (this.frame <= 12)
				{
					length = 6;
					start = 0;
					shown = 6;
					if (6 > this.frame >> 1)
					{
						shown = this.frame >> 1;
					}
				}
				else
				{
					start = 6;
					length = shown = this.dialogText.length() - 6;
					if (shown > (this.frame >> 1) - 6)
					{
						shown = (this.frame >> 1) - 6;
					}
				}
			}

			graphics.setColor(0);
			// The x position is centered on the width of the whole segment, not the revealed part,
			// so characters appear in place without the line shifting. The two black copies offset
			// by one pixel form a shadow.
			graphics.drawSubstring(this.dialogText, start, shown, (240 - MainCanvas.font.substringWidth(this.dialogText, start, length) >> 1) - 1, 129, 20);
			graphics.drawSubstring(this.dialogText, start, shown, (240 - MainCanvas.font.substringWidth(this.dialogText, start, length) >> 1) + 1, 131, 20);
			graphics.setColor(16775065);
			graphics.drawSubstring(this.dialogText, start, shown, 240 - MainCanvas.font.substringWidth(this.dialogText, start, length) >> 1, 130, 20);
			++this.frame;
			return;
		}

		// Advances to the next scene with a fresh frame count. Once sceneCounter reaches the table
		// size, the closing wipe starts.
		this.frame = 0;
		++this.sceneCounter;
		this.dialogText = this.castTexts.getString(this.sceneCounter);
		if (this.sceneCounter >= this.castTexts.count)
		{
			this.frame = 0;
			this.animPhase = 16;
		}
	}

	/**
	 * Scrolls a text table upward one pixel per frame over background image 6. On screen 116 the
	 * left soft key, or the last line passing y 160, starts a new game; on screen 117 the left
	 * soft key returns to the main menu.
	 */
	private void paintScroll(Graphics graphics, StringTable text)
	{
		if (this.screenId == 116)
		{
			if (this.keyCode == -6)
			{
				this.data.battleData.newGame();
				this.setNextScreen(16);
				this.data.reset();
				this.data.setMode(72);
			}
		}
		else if (this.screenId == 117 && this.keyCode == -6)
		{
			this.setNextScreen(1);
		}

		++this.frame;
		this.fillBackground(graphics, 0);
		this.backgroundImage.selectImage(6);
		graphics.drawImage(this.backgroundImage.image, 120, 0, 17);
		int lineY = 320 - this.frame;
		int line = 0;

		while (line < text.count)
		{
			// Lines are drawn only while lineY is between 82 and 318, which puts them on screen
			// between y 28 and 264. Lines below that stop the loop.
			if (lineY >= 82)
			{
				// On screen 116, the last line reaching lineY 160 starts the new game with the
				// same calls as the skip key.
				if (line == text.count - 1 && lineY < 160 && this.screenId == 116)
				{
					this.data.battleData.newGame();
					this.setNextScreen(16);
					this.data.reset();
					this.data.setMode(72);
				}

				if (lineY > 318)
				{
					break;
				}

				graphics.setColor(0);
				graphics.drawString(text.getString(line), 122, lineY + 1 - 54, 17);
				graphics.setColor(16775065);
				graphics.drawString(text.getString(line), 120, lineY - 54, 17);
			}

			line++;
			lineY += 20;
		}

		// Symbol 155 at the bottom-left shifts 2 pixels for half of each 8-frame cycle.
		this.symbolImage.selectImage(155);
		int offsetX;

		if ((this.frame & 7) < 4)
		{
			offsetX = 0;
		}
		else
		{
			offsetX = 2;
		}

		graphics.drawImage(this.symbolImage.image, offsetX, 320 - this.symbolImage.image.getHeight(), 20);
	}

	/**
	 * Draws text split by a layout from StringTable.wrapText, one line per 18 pixels from y,
	 * centered on column 120 with anchor TOP|HCENTER.
	 */
	private void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color, byte[] lines)
	{
		graphics.setFont(MainCanvas.font);
		graphics.setColor(color);
		int start = 0;

		// lines[0] is the line count, lines[i] the length of line i - 1
		for (int i = 0; i < lines[0]; ++i)
		{
			if (i == 0)
			{
				start = 0;
			}
			else
			{
				start += lines[i];
			}

			int end;
			if (i + 1 >= lines[0])
			{
				end = text.length();
			}
			else
			{
				end = start + lines[i + 1];
			}

			// The end is clamped so a layout longer than the text cannot index past it, and empty
			// ranges are skipped.
			if (end >= text.length())
			{
				end = text.length();
			}

			if (start < end)
			{
				graphics.drawString(text.substring(start, end), 120, y + 18 * i, 17);
			}
		}

	}

	/**
	 * Requests the activation result screen 120.
	 */
	public final void showActivation()
	{
		this.setNextScreen(120);
	}

	/**
	 * Asks the platform to open a link, then ends the application. Any exception from the request
	 * is swallowed, so the exit happens either way.
	 */
	private void openUrlAndExit()  //打开手机浏览器
	{
		this.urlDone = false;
		try{
			Gamelet.instance.platformRequest("http://games.portal.example/gamecms/go/jpgd");
		} catch(Exception e){}
		this.urlDone = true;
		Gamelet.instance.notifyDestroyed();     //打开浏览器后退出游戏
	}
	/**
	 * Title music, started on the splash and stopped when the title screen begins.
	 */
	private Effects splashMusic;
	/**
	 * Shared sprite used only by drawPanel to draw the mirrored corners; it is created in the
	 * constructor.
	 */
	private static Sprite sprite;
	/**
	 * Activation client shared by all activation screens; updateScreen sets its parameters and
	 * starts it.
	 */
	static ActivationClient Activation = new ActivationClient();
	/**
	 * Most recently constructed instance, set in the constructor.
	 */
	private static GameCanvas current;

	/**
	 * Static entry point that routes to the activation result screen on the instance stored in
	 * current; it needs a GameCanvas to have been constructed first.
	 */
	public static void onActivationFinished()
	{
		current.showActivation();
	}


}
