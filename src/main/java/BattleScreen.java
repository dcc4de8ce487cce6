/*
 * Runs the battle system, the field-map dialogue and menus, and the event-script interpreter, all
 * driven by one integer mode that setMode switches and partly resets. Each frame the host calls
 * update to move timers, gauges and the camera, paint to draw the current mode, and onKey for
 * presses; modes 77 and 81 also read input inside paint. startBattle fills the enemy bitmask and
 * starts a wipe, after which mode 20 fills speed gauges and hands turns to the strike, combo and
 * damage modes until one side is empty. Script ops that open a mode wait for that mode to call
 * advanceScript.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 战斗系统：回合制战斗/剧情脚本/菜单交互
public final class BattleScreen {
    /**
     * Current state number. Battle states are below 50, which is the range where update checks for
     * victory; field, dialogue and menu states are 50 and above. Change it through setMode so that
     * the per-state counters are cleared.
     */
    public int mode;
    /**
     * Host canvas; it supplies the images, sounds, the map view and the screen switching used
     * throughout.
     */
    private GameCanvas game;
    public BattleData battleData;
    public boolean inScript = false;
    /**
     * While set, each entry into mode 20 calls advanceScript, so a scripted fight can run script
     * ops between turns.
     */
    public boolean fightEnded = false;
    /**
     * Set by script op 47 so that the next setMode(20) skips the fightEnded script step once; that
     * setMode call then clears it.
     */
    private boolean exitPending = false;

    /**
     * Frames since the last setMode. The text modes type out one character per two frames from it,
     * and modes 8, 73 and 78 add an extra step per tick.
     */
    public int frame;
    /**
     * General per-mode counter, cleared by setMode: the wipe angle, the input debounce in mode 2,
     * the heal animation step and the bead gather step.
     */
    private int counter;
    /**
     * Sub-step within a mode: closing versus opening for the wipe, and the bead spread step in
     * mode 11.
     */
    private int phase;
    /**
     * Tile that the camera pan of mode 80 moves toward; set from script op 8.
     */
    private int targetX;
    private int targetY;
    /**
     * Camera tile origin at the start of a mode 80 tick; the pan ends when a tick leaves the
     * origin unchanged.
     */
    private int lastCamX;
    private int lastCamY;
    /**
     * Menu or place cursor. setMode zeroes it, so op 40 sets it only after switching mode.
     */
    private int cursor;
    /**
     * Chooses which prompt mode 69 draws and handles; 12 and 13 are the two values acted on.
     */
    public int menuItem = 0;

    /**
     * Line number within the current text entry, from 0 to textLen - 1.
     */
    private int textIndex;
    /**
     * Character offset into the text that the next page or line starts from.
     */
    private int textPos;
    /**
     * Characters drawn on the last dialogue paint; onKey advances textPos and textShown by this
     * much.
     */
    private int charAdvance;
    /**
     * Characters of the current line already paged past; when it reaches the line width the next
     * line begins.
     */
    private int textShown;
    /**
     * Number of lines in the text entry last read by readText.
     */
    private int textLen;
    /**
     * Two bytes per line, filled by readText: [2*i] is the character count of line i and [2*i+1]
     * is the speaker slot used to cut the name string in mode 54.
     */
    private byte[] textWidths;
    private String currentText = "";
    /**
     * Characters that may hang at the end of the second dialogue line instead of starting the next
     * page.
     */
    private static String punctuation = ",.?!，。？！）)、";
    private int iconX;
    private int iconY;

    /**
     * Marker position for each place on the travel map, indexed by cursor together with iconYs.
     * Both hold eight entries, matching the eight places that mode 75 cycles through.
     */
    private int[] iconXs = {132, 181, 128, 98, 52, 30, 116, 170};
    private int[] iconYs = {25, 56, 82, 132, 80, 182, 183, 139};
    /**
     * Script range [scriptStart, scriptEnd) in battleData.ops records, and the current record
     * index.
     */
    private int scriptStart;
    private int scriptEnd;
    private int scriptPos;
    /**
     * Result of the last op 13 test; op 14 reads it to skip its branch.
     */
    private boolean conditionMet = false;
    /**
     * Frame limit for the wait modes 73 and 78.
     */
    private int waitFrames = 0;

    /**
     * Scripted walk: direction code, remaining ticks and unit index, set by op 0 and used by mode
     * 71.
     */
    private int moveDirection;
    private int moveTimer;
    private int moveUnit;

    /**
     * Tutorial flags set by op 45: hints draws the key prompts over the target marker, and assist
     * holds the combo bead inside the hit window until the first successful combo press.
     */
    private boolean tutorialHints = false;
    private boolean tutorialAssist = false;
    private String pendingText;
    private String selectedText;
    private String titleText;

    /**
     * Symbol offset and tile of the icon that mode 78 draws above a map position.
     */
    private int npcId;
    private int npcX;
    private int npcY;


    /**
     * Bits 0 to 2 mark which of the three fighters are in the party. The drop rolls treat 3 as the
     * first two members and 7 as all three.
     */
    public byte partyMask;
    /**
     * Owned count for each item id from 0 to 89. The roll helpers place weapons from 0, armor from
     * 48 and accessories from 72, in per-member blocks.
     */
    public byte[] itemCounts;
    public byte[] itemFlags;
    /**
     * Counters per exchange item, capped at 99 by the victory code; the index is enemy type minus
     * 3.
     */
    public short[] exchangeItems;

    /**
     * The three party members. Enemy slot 0 also serves as the record of battle results: total and
     * shared experience, dropId, per-member experience results and the exchange index.
     */
    UnitData[] fighters;
    UnitData[] enemies;
    public ImageBank sprites;
    /**
     * Bit i is set while enemy i is alive. Zero during a battle mode means victory.
     */
    private int activeSlots;
    /**
     * Index of the unit taking the turn: a fighter index during player turns and an enemy index
     * during enemy turns.
     */
    private int currentSlot;
    /**
     * Target index: an enemy slot in player turns, a fighter slot in enemy turns.
     */
    private int selectedSlot;
    /**
     * Fighter being healed in mode 22.
     */
    private int targetSlot;
    private int stateTimer;
    /**
     * Screen-shake countdown; odd values leave the background blank for that frame.
     */
    private int shakeTimer;


    public int maxEnergy;
    /**
     * Healing herbs, spent one per heal in battle and as a revive cost in mode 77.
     */
    public int herbs;
    /**
     * Health actually restored by the last heal, after capping at maxHp, shown by the heal
     * animation.
     */
    private int lastHeal = 0;

    /**
     * Frames since the last hit landed; drawAttackEffect uses it to move the hit counter.
     */
    private int attackTimer = 0;

    /**
     * Plain attacks counted 0 to 2. When a plain attack resolves at 2, mode 8 opens the timed
     * combo. The same value picks the combo gauge image.
     */
    private int comboCount = 0;

    /**
     * Position of the combo bead. It is set to 12 and counted down by update in mode 8; a press
     * with the bead inside the window continues the combo.
     */
    private int hitPos = 0;
    /**
     * Combo strikes this turn. setMode(11) raises it before the strike, so (actionCount - 1) % 4
     * picks the action entry.
     */
    private int actionCount = 0;
    /**
     * Combo hits landed this turn, drawn as a digit of the hit counter and capped at 8 when drawn.
     */
    private int hitCount = 0;
    /**
     * Animation frame within the current combo action, derived from stateTimer in mode 11.
     */
    private int actionIndex = 0;

    /**
     * Four menu entries, each padded to five characters with full-width spaces so mode 81 can cut
     * entry i at i*5.
     */
    private String trainingMenu = "开始练习　关于连击　关于熟练度关于恢复率";

    /**
     * Allocates the fixed pools that the rest of the class indexes directly: three fighters, six
     * enemies matching the six activeSlots bits, 90 item counters and 16 exchange counters.
     */
    public BattleScreen(GameCanvas game) {
        this.game = game;
        battleData = new BattleData(this.game);
        fighters = new UnitData[3];
        for (int idx = 0; idx < 3; idx++) fighters[idx] = new UnitData(this);
        enemies = new UnitData[6];
        for (int idx = 0; idx < 6; idx++) enemies[idx] = new UnitData(this);
        itemCounts = new byte[90];
        itemFlags = new byte[90];
        exchangeItems = new short[16];
    }

    /**
     * 设置战斗状态
     */
    public final void setMode(int newMode) {
        // Each change clears frame, stateTimer, cursor, counter and phase before the per-mode
        // entry work. Any caller that needs one of these values must set it after this call.
        this.mode = newMode;
        frame = 0;
        stateTimer = 0;
        cursor = 0;
        counter = 0;
        phase = 0;
        switch(this.mode) {
            // For activeSlots 0b101100 the first set bit is bit 2, so slot 2 becomes the target.
            // With no bits set, selectedSlot keeps its previous value.
            case 2: {
                // 选中第一个存活的敌人
                int slots = activeSlots;
                int idx = 0;
                for(; slots > 0; slots = slots >> 1) {
                    if ((slots & 1) == 1) {
                        selectedSlot = idx;
                        return;
                    }
                    idx++;
                }
                return;
            }
            // These modes need only the counter reset above.
            case 7:
            case 10:
            case 17:
            case 21:
            case 62:
                return;
            case 61:
                Effects.reset();
                break;
            case 9:
                // Entering 9 resolves a plain attack at once: the selected enemy takes the acting
                // fighter's stat 0. Update then waits six ticks while paint shows the number.
                game.clickSound.play();
                enemies[selectedSlot].updateState(fighters[currentSlot].getStat(0), 0, -1);
                return;
            case 19:
                game.clickSound.play();
                // Enemy attack landing on the fighter chosen in mode 10, using the acting enemy's
                // atkBase.
                fighters[selectedSlot].updateState(enemies[currentSlot].atkBase, 0, selectedSlot);
                return;
            case 11:
                // Counts the combo strike before mode 11 looks up its action with actionCount - 1.
                actionCount++;
                return;
            case 54:
            case 76:
            case 79:
                // Text modes start at the first line and the first character of the entry.
                textIndex = 0;
                textPos = 0;
                charAdvance = 0;
                textShown = 0;
                return;
            case 20:
                // Returning to the gauge mode ends the current action: the hit timer, the acting
                // fighter's pose (if alive) and the combo counters are reset.
                attackTimer = 0;
                if (currentSlot < 3 && fighters[currentSlot].hp > 0) {
                    fighters[currentSlot].setState((byte)2);
                }
                actionCount = 0;
                hitCount = 0;
                // An exitPending set by op 47 swallows this one script step, so the op that
                // requested mode 20 does not immediately run the next op.
                if (exitPending) {
                    exitPending = false;
                    return;
                }
                if (fightEnded) {
                    System.out.println("fight end script");
                    advanceScript();
                    return;
                }
                break;
            case 81:
                // On the first entry into the training menu, script variable 0 goes from 0 to 1;
                // later entries leave it unchanged.
                if (battleData.vars[0] == 0) {
                    battleData.vars[0]++;
                    return;
                }
                break;
        }
    }

    /**
     * Draws the current mode. The key argument is read only by mode 77, and mode 81 reads
     * game.keyCode itself, so these modes act on input while painting; several modes also finish
     * themselves here.
     */
    public final void paint(Graphics graphics, int key) {
        switch(mode) {
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            // All battle states share one renderer; the mode decides the overlays it adds.
            paintBattle(graphics);
            break;
            case 23:
            // Mode 23 is the battle wipe. Two black wedges, starting at 45 and 225 degrees, grow
            // by 20 degrees per frame. At counter 9 each spans 180 degrees, covering the screen;
            // phase 1 then draws the battle under them and shrinks them back.
            graphics.setColor(0);
            if (phase == 0) {
                graphics.fillArc(-60, -80, 360, 480, 45, counter * 20);
                graphics.fillArc(-60, -80, 360, 480, 225, counter * 20);
            }
            else {
                paintBattle(graphics);
                graphics.fillArc(-60, -80, 360, 480, 45, counter * 20);
                graphics.fillArc(-60, -80, 360, 480, 225, counter * 20);
            }
            if (phase == 0) {
                counter++;
                if (counter >= 9) phase = 1;
                break;
            }
            // When the opening reaches 0, gauges start; setMode(20) also clears counter and phase
            // for the next wipe.
            counter--;
            if (counter == 0) setMode(20);
            break;
            case 50:
            case 71:
            case 73:
            case 78:
            case 80:
            // Field-map modes draw the map with a menu button in the bottom-left corner.
            game.view.paint(graphics);
            GameCanvas.drawRoundBox(graphics, 0, 294, 52, 26);
            graphics.setColor(16775065);
            graphics.drawString("菜单", 26, 316, 33);
            if (mode == 78) {
                // Mode 78 draws a symbol chosen by npcId, bottom-left anchored, above the map tile
                // npcX,npcY.
                game.symbolImage.selectImage(144 + npcId);
                int screenX = game.view.screenX(game.view.isoX(npcX, npcY) + 16 + 5);
                int screenY = game.view.screenY(MapRenderer.isoY(npcX, npcY) - 15);
                graphics.drawImage(game.symbolImage.image, screenX, screenY, 36);
            }
            break;
            case 54: {
            if (fightEnded) {
                // Existing comment applies; otherwise the field map is the background behind the
                // dialogue panel.
                paintBattle(graphics); // 战斗结束时渲染为背景
            } else {
                game.view.paint(graphics);
            }
            game.iconImage.selectImage(10);
            graphics.drawImage(game.iconImage.image, 5, 224, 20);
            game.drawPanel(graphics, 0, 244, 240, 76);
            graphics.setColor(0);
            // Speaker names are stored in fixed four-character slots, so the slot byte of the
            // current line times 4 is the start index.
            graphics.drawSubstring("阿星  刘备  曹操  关羽  张飞  书生  山贼  大汉  小兵  女孩  女子  老人  老农  药郎  路人甲 路人乙 貂禅  道士  公孙瓒 高手  老板  观众  公告  黄巾贼首黄巾贼 董卓  孙坚  袁绍  提示  主持人 华雄  吕布  卫兵  书童  商人  粉丝  路牌  道长  道童  ？？？ ", textWidths[(textIndex << 1) + 1] << 2, 4, 20, 230, 20);
            // Total characters in the current line; a page shows up to 8 characters on each of two
            // rows.
            byte width = textWidths[textIndex << 1];
            // charAdvance is rebuilt on every paint, so a key press always advances by what the
            // last frame showed.
            charAdvance = 0;
            System.out.println(new StringBuffer().append("curTPassed ").append(textPos).toString());
            int step = 8;
            if (width - textShown < 8) step = width - textShown;
            charAdvance += step;
            // Each row is drawn twice, first one pixel lower in the shadow colour and then in the
            // text colour.
            graphics.setColor(10910801);
            graphics.drawSubstring(currentText, textPos, step, 16, 264, 20);
            graphics.setColor(16775065);
            graphics.drawSubstring(currentText, textPos, step, 16, 263, 20);
            // Example: a 20-character line with nothing shown draws characters 0 to 7, then
            // nextPos and shown both become 8.
            int nextPos = textPos + step;
            int shown = textShown + step;
            // A second row is drawn only if the line still has characters after the first row; the
            // page arrow appears only with it.
            if (width != shown) {
                step = 8;
                if (width - shown < 8) step = width - shown;

                // 第二行末尾的标点并入本行
                if (shown + step < width) {
                    String nextChar = currentText.substring(nextPos + step, nextPos + step + 1);
                    if (punctuation.indexOf(nextChar) != -1) step++;
                }
                charAdvance += step;
                graphics.setColor(10910801);
                graphics.drawSubstring(currentText, nextPos, step, 16, 282, 20);
                graphics.setColor(16775065);
                graphics.drawSubstring(currentText, nextPos, step, 16, 281, 20);
                // Bobbing page arrow: it is raised 2 pixels for three of every eight frames.
                game.symbolImage.selectImage(116);
                int bob = 0;
                if ((game.data.frame & 7) < 3) bob = 2;
                graphics.drawImage(game.symbolImage.image, 226, 306 - bob, 40);
            }

            break;
            }
            case 59:
            // Defeat screen; onKey mode 59 leaves it on the right soft key.
            game.drawPanel(graphics, 0, 0, 240, 320);
            graphics.setColor(16775065);
            graphics.drawString("完了完了...", 120, 124, 17);
            graphics.drawString("死翘翘了~！", 120, 160, 17);
            game.drawRightSoftKey(graphics, "返回菜单", 16775065);
            break;
            case 69:
            game.view.paint(graphics);
            game.drawPanel(graphics, 0, 220, 240, 100);
            graphics.setColor(16775065);
            // Menu item 12 returns straight after its prompt; 13 breaks out. Both finish painting
            // here.
            switch(menuItem) {
                case 12:
                graphics.drawString("想休息一下么？", 120, 234, 17);
                game.drawLeftSoftKey(graphics, "休息", 16775065);
                game.drawRightSoftKey(graphics, "返回", 16775065);
                return;
                case 13:
                graphics.drawString("要记录游戏么？", 120, 234, 17);
                game.drawLeftSoftKey(graphics, "确定", 16775065);
                game.drawRightSoftKey(graphics, "取消", 16775065);
                break;
            }
            break;
            case 72:
            // Mode 72 loads one map piece per paint through loadStep until loadIndex reaches
            // typeCount.
            if (game.view.loadIndex < game.view.typeCount) {
                game.fillBackground(graphics, 0);
                game.backgroundImage.selectImage(6);
                graphics.drawImage(game.backgroundImage.image, 120, 0, 17);
                game.view.loadStep();
                game.iconImage.selectImage(1);
                graphics.drawImage(game.iconImage.image, 120, 80, 17);
                game.iconImage.selectImage(0);
                graphics.drawImage(game.iconImage.image, 120, 60, 17);
                graphics.setColor(0);
                // The progress bar is 90 pixels wide. For typeCount 30 and loadIndex 15, loadW is
                // 45, so black covers the right 45 pixels starting at x 120.
                int loadW = 90 * game.view.loadIndex / game.view.typeCount;
                graphics.fillRect(loadW + 75, 90, 90 - loadW, 7);
                game.symbolImage.selectImage(154);
                // The marker icon stops 10 pixels before x 151, so it stays inside the bar near
                // the end.
                if (loadW >= 76) loadW = 76;
                graphics.drawImage(game.symbolImage.image, loadW + 75 - 10, 90, 20);
                graphics.setColor(16775065);
                graphics.drawString("场景读取中", 120, 140, 17);
            }
            // Once all pieces are loaded, the leader is placed unless a script will position units
            // itself. The caches are then dropped and the script continues; outside a script,
            // advanceScript just returns to mode 50.
            if (game.view.loadIndex == game.view.typeCount) {
                if (!inScript) {
                    battleData.placeUnit(fighters[0].posX, fighters[0].posY, 0);
                }
                sprites.clearCache();
                game.symbolImage.clearCache();
                battleData.select(-1);
                advanceScript();
            }
            break;
            case 74:
            // A message stays for twice its length plus 6 frames; a 5-character text lasts 16
            // frames before the script continues or the map returns.
            if (frame < (pendingText.length() << 1) + 6) {
                game.view.paint(graphics);
                paintText(graphics);
            }
            else {
                if (inScript) {
                    advanceScript();
                    break;
                }
                setMode(50);
                pendingText = null;
            }
            break;
            case 75:
            // Travel map: the cursor picks the marker position and the four-character place name
            // from battleData.placeNames.
            iconX = iconXs[cursor];
            iconY = iconYs[cursor];
            game.fillBackground(graphics, 0);
            game.backgroundImage.selectImage(5);
            game.drawPanel(graphics, 0, game.backgroundImage.image.getHeight(), 240, 320 - game.backgroundImage.image.getHeight());
            graphics.drawImage(game.backgroundImage.image, 120, 0, 17);
            game.symbolImage.selectImage(164);
            // frame & 4 lifts the marker by 4 pixels for four frames out of every eight.
            graphics.drawImage(game.symbolImage.image, iconX, iconY - (frame & 4), 20);
            graphics.setColor(16775065);
            graphics.drawSubstring(battleData.placeNames, cursor << 2, 4, 120, 283, 17);
            game.symbolImage.selectImage(117);
            graphics.drawImage(game.symbolImage.image, 84, 288, 24);
            game.symbolImage.selectImage(119);
            graphics.drawImage(game.symbolImage.image, 156, 288, 20);
            break;
            case 76:
            // Title card over background 6: typed out one character per two frames and centred on
            // the width of the full text, so the visible text does not shift while it grows.
            if (frame < (pendingText.length() << 1) + 6) {
                int len = frame >> 1;
                if (len >= pendingText.length()) len = pendingText.length();
                game.fillBackground(graphics, 0);
                game.backgroundImage.selectImage(6);
                graphics.drawImage(game.backgroundImage.image, 120, 0, 17);
                graphics.setColor(16775065);
                graphics.drawSubstring(pendingText, 0, len, 240 - MainCanvas.font.stringWidth(pendingText) >> 1, 60, 20);
            }
            else {
                frame = 0;
                if (inScript) {
                    advanceScript();
                    break;
                }
                setMode(50);
                pendingText = null;
            }
            break;
            case 77:
            game.view.paint(graphics);
            // Revive price is the sum of the levels of dead party members; for dead members at
            // levels 5 and 7 it costs 12 herbs.
            int deadLevels = 0;
            for (int idx = 0; idx < 3; idx++) {
                if ((partyMask & 1 << idx) != 0 && fighters[idx].hp <= 0) deadLevels += fighters[idx].level;
            }
            game.drawPanel(graphics, 0, 220, 240, 100);
            graphics.setColor(16775065);
            if (deadLevels > 0) {
                graphics.drawString(new StringBuffer().append("只要贡献").append(deadLevels).append("个药草").toString(), 120, 234, 17);
                graphics.drawString("阎王爷就会开恩", 120, 252, 17);
                game.drawLeftSoftKey(graphics, "从了", 16775065);
                game.drawRightSoftKey(graphics, "闪了", 16775065);
                // The left soft key revives only if enough herbs remain; each dead member returns
                // with full health.
                if (key == -6 && herbs >= deadLevels) {
                    herbs -= deadLevels;
                    for (int idx = 0; idx < 3; idx++) {
                        if ((partyMask & 1 << idx) != 0 && fighters[idx].hp <= 0) fighters[idx].hp = fighters[idx].maxHp;
                    }
                    advanceScript();
                    game.setNextScreen(16);
                }
            }
            else {
                graphics.drawString("如果有人死了，", 120, 234, 17);
                graphics.drawString("可以在这里复活。", 120, 252, 17);
                // With nobody dead only the leave option is offered, although the key -6 branch
                // above is skipped because deadLevels is 0.
                game.drawLeftSoftKey(graphics, "", 16775065);
                game.drawRightSoftKey(graphics, "离开", 16775065);
            }
            // The leave key works in both branches: the script step finishes and screen 16 is
            // requested.
            if (key == -7) {
                advanceScript();
                game.setNextScreen(16);
            }
            break;
            case 79:
            game.view.paint(graphics);
            // Caption mode shows one line of pendingText at a time: line textIndex, starting at
            // textPos, with its width from textWidths.
            selectedText = pendingText.substring(textPos, textPos + textWidths[textIndex << 1]);
            if (frame < (selectedText.length() << 1) + 6) {
                int len = frame >> 1;
                if (len >= textWidths[textIndex << 1]) len = textWidths[textIndex << 1];
                graphics.setColor(0);
                // Shadow copies are drawn one pixel right-down and one pixel left-up before the
                // main text, giving an outline.
                graphics.drawSubstring(selectedText, 0, len, (240 - MainCanvas.font.stringWidth(selectedText) >> 1) + 1, 293, 20);
                graphics.drawSubstring(selectedText, 0, len, (240 - MainCanvas.font.stringWidth(selectedText) >> 1) - 1, 291, 20);
                graphics.setColor(16775065);
                graphics.drawSubstring(selectedText, 0, len, 240 - MainCanvas.font.stringWidth(selectedText) >> 1, 292, 20);
            }
            else {
                frame = 0;
                textPos += textWidths[textIndex << 1];
                textShown += textWidths[textIndex << 1];
                // textShown grows by the whole line width at once, so this test passes after every
                // line and each line is shown once before the next begins.
                if (textShown >= textWidths[textIndex << 1]) {
                    textShown = 0;
                    textIndex++;
                    // After the last line the script continues, or, outside a script, mode 50
                    // resumes and the text is dropped.
                    if (textIndex >= textLen) {
                        if (inScript) {
                            advanceScript();
                            break;
                        }
                        setMode(50);
                        pendingText = null;
                    }
                }
            }
            break;
            case 81:
            game.view.paint(graphics);
            game.drawPanel(graphics, 0, 105, 240, 110);
            // Each of the four entries is drawn with a shadow one pixel lower, spaced 18 pixels
            // apart; the arrow follows the cursor.
            for (int idx = 0; idx < 4; idx++) {
                System.out.println(new StringBuffer().append("i").append(idx).toString());
                graphics.setColor(10910801);
                graphics.drawSubstring(trainingMenu, idx * 5, 5, 120, 120 + idx * 18 + 4, 17);
                graphics.setColor(16775065);
                graphics.drawSubstring(trainingMenu, idx * 5, 5, 120, 119 + idx * 18 + 3, 17);
            }
            game.symbolImage.selectImage(154);
            graphics.drawImage(game.symbolImage.image, 10, 120 + cursor * 18 + 4 + 9, 6);
            // The right soft key leaves and finishes the script step. Confirming entry 0 starts a
            // practice battle with scale 0, which lowers the enemies' attack and defence by 1 and
            // their health by 5; entries 1 to 3 open texts 133 to 135.
            switch(game.keyCode) {
                case -7:
                setMode(50);
                advanceScript();
                break;
                case -6:
                case -5:
                case 53:
                if (cursor == 0) {
                    startBattle(1, 0, 1);
                }
                else {
                    startText(133 + cursor - 1);
                }
                break;
                case -1:
                case 50:
                cursor = GameCanvas.wrapDecrement(cursor, 4, false);
                break;
                case -2:
                case 56:
                cursor = GameCanvas.wrapIncrement(cursor, 4, false);
                break;
            }
            break;
        }
    }

    /**
     * Handles a key press according to the mode; modes not listed ignore keys. The keys 49 to 57
     * are the digit keys 1 to 9.
     */
    public final void onKey(int key) {
        int keepSlot;
        switch(mode) {
            case 2:
            // The first three calls after entering mode 2 are ignored (counter restarts at 0 in
            // setMode), so a held key from the previous action does not move or confirm the target
            // at once.
            counter++;
            if (counter < 4) break;
            switch(key) {
                default:
                keepSlot = selectedSlot;
                switch(key) {
                    // Enemies sit in pairs by slot >> 1. Up moves two slots back; if that slot is
                    // empty, it scans down from the previous slot for any live one, restoring the
                    // old target if none is found.
                    case 50:
                    case 54:
                    case -4:
                    case -1:
                    game.clickSound.play();
                    // Example: slots 1 and 4 alive and target 4. Slot 2 is empty, so the scan
                    // tries 3, then 2, then 1 and stops at 1.
                    if (selectedSlot > 1) {
                        selectedSlot -= 2;
                        if ((activeSlots & 1 << selectedSlot) == 0) {
                            selectedSlot = keepSlot - 1;
                            while ((activeSlots & 1 << selectedSlot) == 0) {
                                if (selectedSlot <= 0) {
                                    selectedSlot = keepSlot;
                                    return;
                                }
                                selectedSlot--;
                            }
                        }
                    }
                    break;
                    case 52:
                    case 56:
                    case -2:
                    case -3:
                    game.clickSound.play();
                    // Down mirrors Up: two slots forward, otherwise a scan up to slot 5, falling
                    // back to the old target.
                    if (selectedSlot < 4) {
                        selectedSlot += 2;
                        if ((activeSlots & 1 << selectedSlot) == 0) {
                            selectedSlot = keepSlot + 1;
                            while ((activeSlots & 1 << selectedSlot) == 0) {
                                if (selectedSlot >= 5) {
                                    selectedSlot = keepSlot;
                                    break;
                                }
                                selectedSlot++;
                            }
                        }
                    }
                    break;
                }
                break;
                case -6:
                case 53:
                // Confirming only works on a live target. The acting fighter's gauge empties and
                // the wind-up mode 7 begins.
                if ((activeSlots & 1 << selectedSlot) != 0) {
                    fighters[currentSlot].speed = 0;
                    setMode(7);
                }
            }
            break;
            case 8:
            if (key == 53) {
                int bonus = fighters[currentSlot].getEquipBonus();
                // The window widens with the equipment bonus. With bonus 0, hitPos 4 to 8
                // succeeds; with bonus 1, hitPos 3 to 9 succeeds.
                if (hitPos < bonus + 9 && hitPos > 3 - bonus) {
                    if (tutorialAssist) tutorialAssist = false;
                    // On a hit the bead restarts at 12 and comboCount cycles 0, 1, 2, 0. Mode 11
                    // then plays the next strike.
                    hitPos = 12;
                    if (comboCount < 2) comboCount++;
                    else comboCount = 0;
                    setMode(11);
                    fighters[currentSlot].setState((byte)4);
                }
                else {
                    // A miss shows pose 50 and re-enters mode 8. This restarts the mode timers but
                    // not hitPos, so the bead keeps counting down toward the end of the turn.
                    fighters[currentSlot].setState((byte)50);
                    setMode(8);
                }
            }
            attackTimer++;

            // In tutorial assist, each call while the bead is inside the window adds one back to
            // hitPos and attackTimer, cancelling a step of update's countdown so the bead waits in
            // the window.
            if (tutorialAssist) {
                int bonus = fighters[currentSlot].getEquipBonus();
                if (hitPos < bonus + 9 && hitPos > 3 - bonus) {
                    hitPos++;
                    attackTimer--;
                }
            }
            break;
            case 20:
            // Digit keys 1 to 3 heal party member 0 to 2 during the gauge phase, if that member is
            // in the party, alive and a herb remains.
            if (key < 49 || key > 51) break;
            keepSlot = key - 49;
            if ((partyMask & 1 << keepSlot) == 0 || fighters[keepSlot].hp <= 0) break;
            if (herbs > 0) {
                targetSlot = keepSlot;
                herbs--;
                fighters[keepSlot].speed = 0;
                setMode(22);
                game.confirmSound.play();
                fighters[keepSlot].setState((byte)3);
                // Example: maxHp 120 and a stat 2 rate of 25 restore 30. From hp 100 this is
                // capped at 120, so lastHeal is 20.
                int rate = fighters[keepSlot].getStat(2);
                int hp = fighters[keepSlot].hp;
                int newHp = hp + fighters[keepSlot].maxHp * rate / 100;
                if (newHp > fighters[keepSlot].maxHp) newHp = fighters[keepSlot].maxHp;
                lastHeal = newHp - fighters[keepSlot].hp;
                fighters[keepSlot].hp = newHp;
            }
            break;
            case 50:
            // On the field map, keys 7, 9, 1 and 3 step the leader in the four diagonal directions
            // through battleData, and the left soft key opens screen 20.
            if (key == -6) game.setNextScreen(20);
            if (key == 55) battleData.selectKey7(0);
            if (key == 57) battleData.selectKey9(0);
            if (key == 49) battleData.selectKey1(0);
            if (key == 51) battleData.selectKey3(0);
            break;
            case 53:
            if (key == -7) game.setNextScreen(20);
            break;
            case 54:
                switch(key) {
                    case 53:
                    case -5:
                        game.clickSound.play();
                        // Pages forward by what the last paint drew. When the line is used up the
                        // next line starts, and after the last line control returns to
                        // battleData.advance.
                        textPos += charAdvance;
                        textShown += charAdvance;
                        if (textShown >= textWidths[textIndex << 1]) {
                            textShown = 0;
                            textIndex++;
                            if (textIndex >= textLen) battleData.advance();
                        }
                        break;
                    case -7:
                        // The right soft key skips the rest of the dialogue.
                        battleData.advance();
                        break;
                }
            break;
            case 59:
            if (key == -7) game.setNextScreen(1);
            break;
            case 69:
                switch(menuItem) {
                    case 12:
                        // For prompt 12, keys -6, 53 and -5 save and go to screen 1; -7 goes to
                        // screen 20; other keys do nothing.
                        if (key != -6 && key != 53) {
                            if (key != -5) {
                                if (key == -7) game.setNextScreen(20);
                                break;
                            }
                        }
                        battleData.save();
                        game.setNextScreen(1);
                        break;
                    case 13:
                        // For prompt 13, the confirm keys request screen 41 with loadFromSlot set
                        // to 0, and -7 returns to the map.
                        if (key == -6 || key == 53 || key == -5) {
                            game.loadFromSlot = 0;
                            game.setNextScreen(41);
                        }
                        if (key == -7) {
                            game.setNextScreen(20);
                            setMode(50);
                        }
                        break;
                }
            break;
            case 75:
                switch(key) {
                    case 50:
                    case 52:
                    case -3:
                    case -1:
                        // The cursor wraps over the eight places and skips closed ones; at least
                        // one place must be open or this loop does not end.
                        do {
                            cursor = GameCanvas.wrapDecrement(cursor, 8, true);
                        } while (battleData.openPlaces[cursor] == 0);
                        break;
                    case 54:
                    case 56:
                    case -4:
                    case -2:
                        do {
                            cursor = GameCanvas.wrapIncrement(cursor, 8, true);
                        } while (battleData.openPlaces[cursor] == 0);
                        break;
                    case -6:
                    case 53:
                    case -5:
                        // Each place runs its own script; this table and iconXs/iconYs share the
                        // same eight-entry order.
                        switch(cursor) {
                            case 0:
                                startScript(64);
                                break;
                            case 1:
                                startScript(57);
                                break;
                            case 2:
                                startScript(22);
                                break;
                            case 3:
                                startScript(71);
                                break;
                            case 4:
                                startScript(110);
                                break;
                            case 5:
                                startScript(99);
                                break;
                            case 6:
                                startScript(100);
                                break;
                            case 7:
                                startScript(111);
                        }
                }
        }
    }

    /**
     * Advances one tick. It first checks for a won battle; otherwise it raises frame and
     * stateTimer and steps the current mode's logic.
     */
    public final void update() {
        // No enemies left while in a battle mode means victory: rewards are worked out, the map
        // view is restored and screen 36 is requested.
        if (activeSlots == 0 && mode < 50) {
            game.victorySound.play();

            // Logic for EXP distribution
            int aliveCount = 0;
            // Only members who are both in the party and alive share experience.
            for (int idx = 0; idx < 3; idx++) {
                if (fighters[idx].hp > 0 && (partyMask & 1 << idx) != 0) aliveCount++;
            }
            enemies[0].dropId = -1;
            if (aliveCount > 0) {
                // Integer division: a total of 91 shared by 2 gives each 45, and the remainder is
                // lost. The share replaces the total in enemies[0].exp.
                int share = enemies[0].exp / aliveCount;
                enemies[0].exp = share;
                for (int idx = 0; idx < 3; idx++) {
                    // enemies[0].equipped[i] is reused to hold addExperience's result for member
                    // i; members who get no share hold 0.
                    enemies[0].equipped[idx] = 0;
                    if (fighters[idx].hp > 0 && (partyMask & 1 << idx) != 0) {
                        enemies[0].equipped[idx] = (short)fighters[idx].addExperience(share);
                        fighters[idx].countKill();
                    }
                }

                // Random Drop Logic
                int id = -1;
                // Defeat counts are kept per enemy type and drive the late drops for types 3 and
                // 4.
                UnitData.defeatCounts[enemies[0].type]++;
                byte type = enemies[0].type;

                // The drop table is keyed by type minus 3. Many entries roll one of weapon, armor
                // or accessory, each within a range for that enemy. Example: type 5, partyMask 3,
                // and weapon chosen gives 3 or 4, plus 0 or 16.
                switch(type - 3) {
                    case 0:
                        if(UnitData.defeatCounts[type] >= 99) id = 15;
                        break;
                    case 1:
                        // After 50 defeats, type 4 drops its high weapon, which rolls to 15, 31 or
                        // 47; 15 is remapped to item 0.
                        if(UnitData.defeatCounts[type] >= 50) {
                            id = rollWeapon(15, 15);
                            if(id == 15) id = 0;
                        } else {
                            switch(GameCanvas.randomInRange(0, 2)) {
                                case 0: id = rollWeapon(1,2); break;
                                case 1: id = rollArmor(1,1); break;
                                default: id = rollAccessory(1,1); break;
                            }
                        } break;
                    case 2:
                        switch(GameCanvas.randomInRange(0, 2)) {
                            case 0: id = rollWeapon(3,4); break;
                            case 1: id = rollArmor(2,2); break;
                            default: id = rollAccessory(2,2); break;
                        } break;
                    case 3: id = rollWeapon(7, 7); break;
                    case 4:
                        switch(GameCanvas.randomInRange(0, 2)) {
                            case 0: id = rollWeapon(5,6); break;
                            case 1: id = rollArmor(3,3); break;
                            default: id = rollAccessory(3,3); break;
                        } break;
                    case 5: id = rollWeapon(8, 8); break;
                    case 6: id = rollWeapon(8, 8); break;
                    case 7: id = rollWeapon(11, 11); break;
                    case 8:
                        switch(GameCanvas.randomInRange(0, 2)) {
                            case 0: id = rollWeapon(9,10); break;
                            case 1: id = rollArmor(4,4); break;
                            default: id = rollAccessory(4,4); break;
                        } break;
                    case 9:
                        switch(GameCanvas.randomInRange(0, 2)) {
                            case 0: id = rollWeapon(12,12); break;
                            case 1: id = rollArmor(5,5); break;
                            default: id = rollAccessory(5,5); break;
                        } break;
                    case 10: id = rollWeapon(13, 13); break;
                    case 11: id = rollWeapon(14, 14); break;
                    case 12: id = rollArmor(6,6); break;
                    case 13: id = rollArmor(7,7); break;
                }

                // Check if item already owned
                boolean owned = false;
                // A drop is only granted if the item is not already owned; ids outside 0 to 89,
                // including -1 for no roll, never drop.
                if (id >= 0 && id < 90) {
                    System.out.println(new StringBuffer().append("gd_Equipnum[id]").append(itemCounts[id]).toString());
                    owned = itemCounts[id] != 0;
                }

                if (!owned && id >= 0 && id < 90) {
                    enemies[0].dropId = id;
                    System.out.println(new StringBuffer().append("di").append(id).toString());
                } else {
                    enemies[0].dropId = -1; // No drop
                    id = -1;
                }

                if (id >= 0) {
                    System.out.println("add item");
                    addItem(enemies[0].dropId);
                    System.out.println("add item over");
                }

                // Exchange item gained
                enemies[0].speedBase = ((type = enemies[0].type) == 3)? 0 : type - 3;
                if (exchangeItems[enemies[0].speedBase] < 99 && enemies[0].speedBase != 0) {
                    exchangeItems[enemies[0].speedBase]++;
                } else {
                    enemies[0].speedBase = 0;
                }
            }
            // The view is reset to its own tile origin before leaving the battle, and the sprite
            // caches are released.
            game.view.setViewOrigin(game.view.tileX, game.view.tileY);
            game.setNextScreen(36);
            sprites.clearCache();
            game.symbolImage.clearCache();
            return;
        }
        frame++;
        stateTimer++;
        switch(mode) {
            case 2:
            break;
            case 7:
            // Wind-up: after 4 ticks the fighter takes attack pose 1 and the plain attack resolves
            // in mode 9.
            if (stateTimer > 3) {
                fighters[currentSlot].setState((byte)1);
                setMode(9);
            }
            break;
            case 8:
            // Mode 8 adds an extra frame step, and the bead moves one step per tick. When hitPos
            // reaches 0, the combo chance ends and the gauges resume.
            frame++;
            hitPos--;
            if (hitPos == 0) {
                setMode(20);
                attackTimer = 0;
            }
            break;
            case 9:
            if (stateTimer >= 6) {
                if (enemies[selectedSlot].hp <= 0) {
                    // Setting the bit and then subtracting it clears it whatever its previous
                    // state, so a dead enemy leaves activeSlots.
                    activeSlots |= 1 << selectedSlot;
                    activeSlots -= 1 << selectedSlot;
                    setMode(20);
                    break;
                }
                enemies[selectedSlot].setState((byte)1);
                // The third plain attack (comboCount 2) opens a timed combo with the bead at 12;
                // otherwise the count goes up and the turn ends.
                if (comboCount == 2) {
                    fighters[currentSlot].setState((byte)50);
                    setMode(8);
                    comboCount = 0;
                    hitPos = 12;
                }
                else {
                    setMode(20);
                    comboCount++;
                }
            }
            break;
            case 10:
            // 敌人随机选择一个存活的我方目标
            selectedSlot = GameCanvas.randomInRange(0, 2);
            do {
                selectedSlot++;
                selectedSlot %= 3;
            } while (fighters[selectedSlot].hp <= 0 || (partyMask & 1 << selectedSlot) == 0);
            enemies[currentSlot].speed = 0;
            setMode(17);
            break;
            case 11: {
            // Number of animation frames in the current combo action.
            byte hits = battleData.actions[battleData.actionBase[currentSlot] + (actionCount - 1) % 4];

            if (stateTimer < 2) actionIndex = 0;
            // Each action frame lasts two ticks. Example with hits 3: stateTimer 2 to 7 gives
            // frames 1, 1, 2, 2, 2, 2 after clamping, damage lands once at stateTimer 4, and the
            // strike resolves at stateTimer 9.
            if (stateTimer >= 2 && stateTimer < 2 + (hits << 1)) {
                actionIndex = stateTimer / 2;
                if (stateTimer == hits - 1 << 1) {
                    hitCount++;
                    enemies[selectedSlot].updateState(fighters[currentSlot].getStat(0), actionCount, -1);
                    game.confirmSound.play();
                    attackTimer = 0;
                }
                if (actionIndex >= hits) actionIndex = hits - 1;
            }
            if (stateTimer > 2 + (hits << 1)) {
                if (enemies[selectedSlot].hp <= 0) {
                    activeSlots |= 1 << selectedSlot;
                    activeSlots -= 1 << selectedSlot;
                    setMode(20);
                    break;
                }
                enemies[selectedSlot].setState((byte)1);
                // When the strike count reaches the fighter's combo length the turn ends;
                // otherwise the bead returns for the next timed press.
                if (actionCount == fighters[currentSlot].getComboHits()) setMode(20);
                else {
                    fighters[currentSlot].setState((byte)50);
                    setMode(8);
                }
            }
            attackTimer++;
            break;
            }
            case 12:
            // Mode 12 shows the beads gathering for four ticks, then starts a strike.
            if (counter > 3) {
                setMode(11);
                fighters[currentSlot].setState((byte)4);
            }
            counter++;
            break;
            case 17:
            // Enemy wind-up, then the attack lands on entering mode 19, and six ticks later the
            // fighter's pose is restored.
            if (stateTimer > 3) {
                enemies[currentSlot].setState((byte)0);
                setMode(19);
            }
            break;
            case 19:
            if (stateTimer >= 6) {
                if (fighters[selectedSlot].hp > 0) fighters[selectedSlot].setState((byte)2);
                enemies[currentSlot].setState((byte)1);
                setMode(20);
            }
            break;
            case 20: {
            // 行动条推进，满者获得行动权
            int alive = 0;
            for (int idx = 0; idx < 3; idx++) {
                if (fighters[idx].hp > 0 && (partyMask & 1 << idx) != 0) {
                    alive++;
                    fighters[idx].speed++;
                    if (fighters[idx].speed >= 100 - fighters[idx].getSpeedTotal()) {
                        currentSlot = idx;
                        fighters[idx].speed = 100 - fighters[idx].getSpeedTotal();
                        setMode(2);
                        return;
                    }
                }
            }
            // With no living members, defeat is reported; the enemy loop below still runs this
            // tick.
            if (alive == 0) {
                game.defeatSound.play();
                game.setNextScreen(118);
            }
            // Enemies use speedBase in the same way and hand off to mode 10 to pick a target.
            for (int idx = 0; idx < 6; idx++) {
                if ((activeSlots & 1 << idx) != 0) {
                    enemies[idx].speed++;
                    if (enemies[idx].speed >= 100 - enemies[idx].speedBase) {
                        currentSlot = idx;
                        enemies[idx].speed = 100 - enemies[idx].speedBase;
                        setMode(10);
                        return;
                    }
                }
            }
            break;
            }
            case 21:
            break;
            case 22:
            // Heal animation: the healed fighter returns to its idle pose after 8 ticks, and the
            // gauges resume after 16.
            counter++;
            if (counter > 8) fighters[targetSlot].setState((byte)2);
            if (counter > 16) setMode(20);
            break;
            case 50:
            centerCameraOnLeader();
            break;
            case 71:
            // The script advances once the timer runs out. A step in moveDirection is still issued
            // on every tick, including the tick that advances.
            if (moveTimer > 0) {
                moveTimer--;
            }
            else advanceScript();
            switch(moveDirection) {
                case 0:
                battleData.selectKey1(moveUnit);
                break;
                case 1:
                battleData.selectKey3(moveUnit);
                break;
                case 2:
                battleData.selectKey7(moveUnit);
                break;
                case 3:
                battleData.selectKey9(moveUnit);
                break;
            }
            centerCameraOnLeader();
            break;
            case 78:
            case 73:
            // Wait modes step frame twice per tick, so waitFrames 20 lasts about 10 ticks. On
            // finishing, the leader faces direction 1.
            frame++;
            if (frame > waitFrames) {
                waitFrames = 0;
                fighters[0].facing = 1;
                advanceScript();
            }
            break;
            case 80: {
            // Camera pan toward targetX,targetY: the view scrolls only when the target lies
            // outside the band x 88 to 151, y 128 to 191. It finishes on the first tick in which
            // the tile origin does not change.
            lastCamX = game.view.tileX;
            lastCamY = game.view.tileY;
            int mapX = game.view.isoX(targetX, targetY);
            int mapY = MapRenderer.isoY(targetX, targetY);
            int tx = game.view.screenX(mapX);
            int ty = game.view.screenY(mapY);
            if (tx < 88) {
                game.view.scrollHorizontal(tx - 88);
            }
            else if (tx >= 152) {
                game.view.scrollHorizontal(tx - 152);
            }
            if (ty < 128) {
                game.view.scrollVertical(ty - 128);
            }
            else if (ty >= 192) {
                game.view.scrollVertical(ty - 192);
            }
            // If the target is off screen, the view jumps to centre it, clamped to the map. Width
            // is in 32-pixel columns, so a 15-column map allows offsetX 0 to 240.
            if (!game.view.onScreenX) {
                game.view.offsetX = mapX - 120;
                if (game.view.offsetX < 0) game.view.offsetX = 0;

                if (game.view.offsetX > (game.view.width << 5) - 240) {
                    game.view.offsetX = (game.view.width << 5) - 240;
                }
            }
            if (!game.view.onScreenY) {
                game.view.offsetY = mapY - 160;
                if (game.view.offsetY < 0) game.view.offsetY = 0;

                if (game.view.offsetY > (game.view.height << 4) - 320) {
                    game.view.offsetY = (game.view.height << 4) - 320;
                }
            }
            if (lastCamX == game.view.tileX && lastCamY == game.view.tileY) advanceScript();
            break;
            }
        }

    }



    /**
     * Draws a map unit with a top-left anchor at its projected tile. Only the leader is drawn when
     * on a different map level.
     */
    public final void paintFighter(Graphics graphics, int idx) {
        if (fighters[idx].slot != MapRenderer.currentLevel && idx != 0) return;
        if (!fighters[idx].visible) return;
        int mapX = battleData.mapX(fighters[idx].posX, fighters[idx].posY);
        int mapY = BattleData.mapY(fighters[idx].posX, fighters[idx].posY);
        int screenX = game.view.screenX(mapX);
        int screenY = game.view.screenY(mapY);
        int facing = fighters[idx].facing;
        int frameIdx = fighters[idx].pose;
        // Facings 0 and 2 share one frame column and 3 uses column 2, so each pose needs three
        // images. Example: unit 1, pose 2, facing 3 selects 64 + 6 + 2 + 16 = 88.
        switch(facing) {
            case 0:
            case 2:
            facing = 0;
            break;
            case 3:
            facing = 2;
            break;
        }
        sprites.selectImage(64 + frameIdx * 3 + facing + (idx << 4));
        graphics.drawImage(sprites.image, screenX, screenY, 20);
    }

    /**
     * Keeps the leader within the band x 64 to 175, y 64 to 255 by scrolling, and recentres with
     * clamping if the leader is off screen; same rules as the mode 80 pan.
     */
    public final void centerCameraOnLeader() {
        int mapX = battleData.mapX(fighters[0].posX, fighters[0].posY);
        int mapY = BattleData.mapY(fighters[0].posX, fighters[0].posY);
        int screenX = game.view.screenX(mapX);
        int screenY = game.view.screenY(mapY);
        if (screenX < 64) {
            game.view.scrollHorizontal(screenX - 64);
        }
        else if (screenX >= 176) {
            game.view.scrollHorizontal(screenX - 176);
        }
        if (screenY < 64) {
            game.view.scrollVertical(screenY - 64);
        }
        else if (screenY >= 256) {
            game.view.scrollVertical(screenY - 256);
        }
        if (!game.view.onScreenX) {
            game.view.offsetX = mapX - 120;
            if (game.view.offsetX < 0) game.view.offsetX = 0;

            if (game.view.offsetX > (game.view.width << 5) - 240) {
                game.view.offsetX = (game.view.width << 5) - 240;
            }
        }
        if (!game.view.onScreenY) {
            game.view.offsetY = mapY - 160;
            if (game.view.offsetY < 0) game.view.offsetY = 0;

            if (game.view.offsetY > (game.view.height << 4) - 320) {
                game.view.offsetY = (game.view.height << 4) - 320;
            }
        }
    }

    /**
     * Opens dialogue for text id. setMode(54) runs first so its text counters reset; readText then
     * also sets textLen and textWidths.
     */
    public final void startText(int id) {
        battleData.textId = id;
        setMode(54);
        currentText = readText(id);
    }

    /**
     * Reads entry id from the resource /t. Layout: a byte count of entries, a short count of
     * lines, seven bytes per entry, two bytes per line, then the UTF-8 text. Also sets textLen and
     * textWidths; any failure leaves the result null.
     */
    public final String readText(int id) {
        String s = null;
        try {
            DataInputStream stream;
            int textCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/t"))).readUnsignedByte();
            int lineTotal = stream.readUnsignedShort();
            // Each entry record is a short first-line index, a byte line count, an unsigned short
            // text offset and an unsigned short byte length. For id 2 of 10 entries, it skips 14
            // bytes, reads 7 and skips 49.
            stream.skipBytes(id * 7);
            short firstLine = stream.readShort();
            textLen = stream.readByte();
            int textOffset = stream.readUnsignedShort();
            int byteLength = stream.readUnsignedShort();
            stream.skipBytes((textCount - id - 1) * 7);
            textWidths = new byte[textLen << 1];
            stream.skipBytes(firstLine << 1);
            stream.readFully(textWidths);
            // The shift binds after the subtraction, so this skips two bytes for each line after
            // this entry's lines.
            stream.skipBytes(lineTotal - firstLine - textLen << 1);
            currentText = "";
            // The offset is measured from the start of the text area, which follows the last line
            // record.
            stream.skipBytes(textOffset);
            byte[] bs = new byte[byteLength];
            stream.readFully(bs);
            s = new String(bs, 0, byteLength, "UTF-8");
            stream.close();
        }
        catch (Exception e1) {}

        return s;
    }

    /**
     * Starts script id at its first op; the range ends at the next script's start, or at
     * scriptTotal for the last script. Calling this from op 12 replaces the running range; the
     * caller does not resume.
     */
    public final void startScript(int id) {
        inScript = true;
        conditionMet = false;
        scriptStart = battleData.scriptStarts[id];
        scriptPos = scriptStart;
        if (id == battleData.scriptCount - 1) scriptEnd = battleData.scriptTotal;
        else scriptEnd = battleData.scriptStarts[id + 1];
        runScriptOp(scriptPos);
    }

    /**
     * Called by ops that finish at once and by modes that end. Outside a script it just returns to
     * mode 50, so modes can call it unconditionally. Stepping past the range ends the script.
     */
    public final void advanceScript() {
        if (!inScript) {
            setMode(50);
            return;
        }
        scriptPos++;
        if (scriptPos >= scriptEnd) {
            scriptEnd = 0;
            scriptStart = 0;
            scriptPos = 0;
            setMode(50);
            inScript = false;
            return;
        }
        runScriptOp(scriptPos);
    }

    /**
     * Runs one 4-byte op: code, arg1 read as unsigned 0 to 255, and signed arg2 and arg3. Ops that
     * call advanceScript chain at once; ops that only set a mode wait for that mode to finish.
     */
    private void runScriptOp(int index) {
        int arg1;
        byte op = battleData.ops[index << 2];
        if ((arg1 = battleData.ops[(index << 2) + 1]) < 0) arg1 += 256;

        byte arg2 = battleData.ops[(index << 2) + 2];
        byte arg3 = battleData.ops[(index << 2) + 3];
        switch(op) {
            case 0:
            moveUnit = arg1;
            moveDirection = arg2;
            // The walk lasts arg3*2 ticks of mode 71.
            moveTimer = arg3 << 1;
            setMode(71);
            break;
            case 1:
            startText(arg1);
            break;
            case 2:
            // Script fights pass arg1 + 1, which startBattle turns into enemy kind arg1 + 3.
            startBattle(arg1 + 1, 1, 1);
            break;
            case 3:
            // Map change: mode 72 then loads level arg1 piece by piece.
            game.view.loadIndex = 0;
            setMode(72);
            MapRenderer.currentLevel = arg1;
            break;
            case 4:
            break;
            case 5:
            advanceScript();
            break;
            case 6:
            // Positions are stored at twice the script's coordinates.
            battleData.placeUnit(arg2 << 1, arg3 << 1, arg1);
            advanceScript();
            break;
            case 7:
            centerCameraOnLeader();
            advanceScript();
            break;
            case 8:
            targetX = arg1;
            targetY = arg2;
            setMode(80);
            break;
            case 9:
            waitFrames = arg1;
            setMode(73);
            break;
            case 10:
            fighters[arg2].pose = arg1;
            fighters[arg2].animFrame = 0;
            advanceScript();
            break;
            case 11:
            waitFrames = 10;
            setMode(73);
            break;
            case 12:
            startScript(arg1);
            break;
            case 13:
            // Conditional: compares variable arg1 with arg3 using arg2 (0 greater, 1 equal, 2
            // less, anything else true). On false the next op is skipped. With op 14 this forms
            // if/else: for cond, A, else, B, true runs A and skips B, and false skips A and runs
            // B.
            short value = battleData.vars[arg1];
            byte cmpVal = arg3;
            byte cmpOp = arg2;
            int pass;
            switch(cmpOp) {
                case 0:
                pass = (value > cmpVal)? 1 : 0;
                break;
                case 1:
                pass = (value == cmpVal)? 1 : 0;
                break;
                case 2:
                pass = (value < cmpVal)? 1 : 0;
                break;
                default:
                pass = 1;
                break;
            }
            if (pass != 0) conditionMet = true;
            else {
                scriptPos++;
            }
            advanceScript();
            break;
            case 14:
            // Else marker: it skips its branch only after a true test, clearing the flag so later
            // elses run normally.
            if (conditionMet) {
                conditionMet = false;
                scriptPos++;
            }
            advanceScript();
            break;
            case 15:
            battleData.setPosition(arg1, arg2, arg3);
            advanceScript();
            break;
            case 16:
            // Boss-style fight: scale 4 raises each enemy's attack and defence by 3 and health by
            // 15; arg3 picks the slot group.
            startBattle(arg1 + 1, 4, arg3);
            break;
            case 17:
            fighters[arg1].visible = true;
            fighters[arg1].posX = arg2 << 1;
            fighters[arg1].posY = arg3 << 1;
            fighters[arg1].slot = MapRenderer.currentLevel;
            advanceScript();
            break;
            case 18:
            fighters[arg1].visible = false;
            advanceScript();
            break;
            case 19:
            showMessage(readText(arg1));
            break;
            case 20:
            battleData.setTile(arg1, arg2, arg3);
            advanceScript();
            break;
            case 21:
            break;
            case 22:
            advanceScript();
            battleData.save();
            game.gameCleared = true;
            game.setNextScreen(117);
            break;
            case 23:
            break;
            case 24:
            // Variables are shorts, changed by the signed arg2, so the same op code can add a
            // negative amount.
            battleData.vars[arg1] += arg2;
            advanceScript();
            break;
            case 25:
            battleData.vars[arg1] -= arg2;
            advanceScript();
            break;
            case 27:
            // Sets the count directly rather than adding, then shows the item name; the message
            // mode continues the script.
            itemCounts[arg1] = (byte)arg2;
            showMessage(new StringBuffer().append("获得物品: ").append(game.stringTable.getString(arg1)).toString());
            break;
            case 28:
            // Replaces the party and restores every member in it to full health and idle pose.
            partyMask = (byte)arg1;
            for (int idx = 0; idx < 3; idx++) {
                if ((partyMask & 1 << idx) != 0) {
                    fighters[idx].hp = fighters[idx].maxHp;
                    fighters[idx].setState((byte)2);
                }
            }
            advanceScript();
            break;
            case 29:
            showMessage(readText(arg1));
            break;
            case 30:
            battleData.heroFlags[arg1] = 2;
            advanceScript();
            break;
            case 32:
            game.setNextScreen(25);
            advanceScript();
            break;
            case 33:
            battleData.spawnX = arg1;
            battleData.spawnY = arg2;
            break;
            case 35:
            battleData.heroFlags[arg1] = 1;
            advanceScript();
            break;
            case 36:
            battleData.used[arg1] = 1;
            battleData.refresh(arg1);
            advanceScript();
            break;
            case 37:
            game.view.tiles[arg1] = (byte)arg2;
            advanceScript();
            break;
            case 39:
            // Stores the leader's tile as a position for the current level, halving the doubled
            // map coordinates.
            int cx = fighters[0].posX >> 1;
            int cy = fighters[0].posY >> 1;
            battleData.setPosition(MapRenderer.currentLevel, cx, cy);
            advanceScript();
            break;
            case 40:
            setMode(75);
            // The cursor must be set after setMode, which zeroes it.
            cursor = 3;
            break;
            case 41:
            battleData.openPlaces[arg1] = 1;
            advanceScript();
            break;
            case 42:
            battleData.openPlaces[arg1] = 0;
            advanceScript();
            break;
            case 43:
            // pendingText is set after setMode so the text mode starts at frame 0 with the new
            // text.
            pendingText = null;
            setMode(76);
            pendingText = readText(arg1);
            waitFrames = arg2;
            break;
            case 44:
            setMode(77);
            break;
            case 45:
            startBattle(arg1 + 1, 1, arg2);
            // Tutorial fight: it sets hint and combo-assist flags and marks game.data.fightEnded.
            game.data.fightEnded = true;
            tutorialHints = true;
            tutorialAssist = true;
            break;
            case 46:
            game.data.fightEnded = false;
            setMode(20);
            break;
            case 47:
            partyMask |= 1 << arg1;
            if (arg1 < 3) fighters[arg1].setState((byte)2);
            // Adds a member mid-fight and resumes gauges; exitPending keeps this setMode(20) from
            // advancing the script.
            exitPending = true;
            setMode(20);
            break;
            case 48:
            npcId = arg1;
            npcX = arg2;
            npcY = arg3;
            // waitFrames 20 shows the icon for about 10 ticks before the script continues.
            waitFrames = 20;
            setMode(78);
            break;
            case 49:
            pendingText = null;
            setMode(79);
            pendingText = readText(arg1);
            break;
            case 50:
            setMode(81);
            break;
        }
    }

    /**
     * Shows s in the mode 74 box; the script continues when its display time ends.
     */
    public final void showMessage(String s) {
        pendingText = null;
        pendingText = s;
        setMode(74);
    }

    /**
     * Banner at the top, 26 pixels per line. Two lines split the text in half; the combo hint of
     * 16 characters becomes two rows of 8.
     */
    private void paintTitle(Graphics graphics, int lines) {
        GameCanvas.drawRoundBox(graphics, 0, 0, 240, lines * 26);
        graphics.setColor(16775065);
        if (lines == 1) {
            graphics.drawString(titleText, 120, 5, 17);
        }
        else {
            int half = titleText.length() >> 1;
            // 绘制战斗标题文本（2行）
            graphics.drawSubstring(titleText, 0, half, 120, 5, 17);
            graphics.drawSubstring(titleText, half, half, 120, 27, 17);
        }
    }

    /**
     * Small plus sign with arms 3 pixels long, drawn one pixel right-down in shadow colour and
     * then in the main colour.
     */
    private static void drawCross(int x, int y, Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(x - 3 + 1, y + 1, x + 1 + 3, y + 1);
        graphics.drawLine(x + 1, y - 3 + 1, x + 1, y + 3 + 1);
        graphics.setColor(16711680);
        graphics.drawLine(x - 3, y, x + 3, y);
        graphics.drawLine(x, y - 3, x, y + 3);
    }

    /**
     * Message box laid out in rows of 9 characters. fullRows holds the leftover characters after
     * whole rows, and a text of exactly 9 is treated as a single row. Example: 20 characters give
     * 2 rows plus 2 leftover in a 162 by 90 box; 5 characters give a 260 by 54 box.
     */
    private void paintText(Graphics graphics) {
        int length = pendingText.length();
        int fullRows = length % 9;
        int rowCount = (length - fullRows) / 9;
        int boxW;
        int boxH;
        if (length == 9) {
            fullRows = length;
            rowCount = 0;
        }
        if (rowCount == 0) {
            boxW = 260;
            boxH = 54;
        }
        else {
            boxW = 162;
            boxH = (rowCount + 3) * 18;
        }
        game.drawPanel(graphics, 240 - boxW >> 1, 320 - boxH >> 1, boxW, boxH);
        graphics.setColor(16775065);
        // 每行9个字符
        for (int row = 0;row < rowCount;row++) {
            graphics.drawSubstring(pendingText, row * 9, 9, 120, (320 - boxH >> 1) + (row + 1) * 18, 20);
        }
        if (fullRows != 0) {
            int lastLen = fullRows;
            // Only a single-row message is typed out, one character per two frames; longer
            // messages show their last row at once.
            if (rowCount == 0 && (lastLen = frame >> 1) >= fullRows) lastLen = fullRows;
            graphics.drawSubstring(pendingText, rowCount * 9, lastLen, 240 - MainCanvas.font.stringWidth(pendingText) >> 1, (320 - boxH >> 1) + (rowCount + 1) * 18, 20);
        }
    }

    /**
     * Adds one of item id; callers check that id is within 0 to 89.
     */
    public final void addItem(int id) {
        itemCounts[id]++;
    }

    /**
     * Living party members, the same test that victory and defeat use.
     */
    public final int countAlive() {
        int count = 0;
        for (int idx = 0; idx < 3; idx++) {
            if ((partyMask & 1 << idx) != 0 && fighters[idx].hp > 0) count++;
        }
        return count;
    }

    // 绘制四色描边线
    public static void drawDoubleLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        // Draws a four-pixel beveled line from the lightest to the darkest colour, stepping down
        // for horizontal lines and right for any other line.
        if (y1 == y2) {

            graphics.setColor(16767126);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(14456385);
            graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
            graphics.setColor(8799744);
            graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
            graphics.setColor(3550757);
            graphics.drawLine(x1, y1 + 3, x2, y2 + 3);
        }
        else {
            graphics.setColor(16767126);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(14456385);
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
            graphics.setColor(8799744);
            graphics.drawLine(x1 + 2, y1, x2 + 2, y2);
            graphics.setColor(3550757);
            graphics.drawLine(x1 + 3, y1, x2 + 3, y2);
        }
    }

    /**
     * Weapon ids come in blocks of 16 per member. With all three members the roll may land in
     * block 0, 1 or 2; with the first two, block 0 or 1; otherwise block 0. Example:
     * rollWeapon(3,4) with partyMask 3 may give 19.
     */
    private int rollWeapon(int lo, int hi) {
        int bonus;
        if (partyMask == 7) bonus = GameCanvas.randomInRange(0, 2);
        else if (partyMask == 3) bonus = GameCanvas.randomInRange(0, 1);
        else bonus = 0;

        return GameCanvas.randomInRange(lo, hi) + (bonus << 4);
    }

    /**
     * Armor ids start at 48 in blocks of 8 per member, matching the starting armor 48, 56 and 64
     * that reset equips.
     */
    private int rollArmor(int lo, int hi) {
        int bonus;
        if (partyMask == 7) bonus = GameCanvas.randomInRange(0, 2);
        else if (partyMask == 3) bonus = GameCanvas.randomInRange(0, 1);
        else bonus = 0;

        return GameCanvas.randomInRange(lo, hi) + (bonus << 3) + 48;
    }

    /**
     * Accessory ids start at 72 in blocks of 6 per member, matching 72, 78 and 84 from reset.
     */
    private int rollAccessory(int lo, int hi) {
        int bonus;
        if (partyMask == 7) bonus = GameCanvas.randomInRange(0, 2);
        else if (partyMask == 3) bonus = GameCanvas.randomInRange(0, 1);
        else bonus = 0;

        return GameCanvas.randomInRange(lo, hi) + bonus * 6 + 72;
    }

    /**
     * Hit counter beside the target. It slides out with offset 2*t*(t+1) for t = attackTimer: 0,
     * 4, 12, then 24 from t = 3. It flashes a spark only at t = 2, and shows hitCount capped at 8
     * as an 11-pixel cell.
     */
    private void drawAttackEffect(Graphics graphics) {
        int baseX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (currentSlot << 3) & 0xff) + 15;
        int baseY = (selectedSlot >> 1) * 20 + 130 - 10;
        int offset;
        if (attackTimer >= 3) offset = 24;
        else {
            if (attackTimer > 1) {
                game.symbolImage.selectImage(152 + (attackTimer & 1));
                graphics.drawImage(game.symbolImage.image, baseX + 37, baseY - 23, 3);
            }

            offset = attackTimer * (attackTimer + 1) << 1;
        }
        if (hitCount >= 8) hitCount = 8;
        game.symbolImage.selectImage(151);
        GameCanvas.drawImageClipped(graphics, game.symbolImage.image, baseX + 14 - 24 + offset, baseY - 25 - (offset / 3), hitCount * 11, 0, 11, 15);
        game.symbolImage.selectImage(150);
        graphics.drawImage(game.symbolImage.image, baseX + 27, baseY - 33, 20);
    }

    /**
     * Sets up a fight against |enemy| + 2 kind foes. scale 1 leaves stats unchanged, higher values
     * add scale - 1 to attack and defence and 5 times that to health, and 0 lowers them. group
     * picks a slot layout.
     */
    public final void startBattle(int enemy, int scale, int group) {
        Effects.reset();
        sprites.clearCache();
        game.symbolImage.clearCache();

        comboCount = 0;
        for (int idx = 0; idx < 3; idx++) {
            if ((partyMask & 1 << idx) != 0) {
                // Party members enter in pose 2 if alive and pose 0 if not, with empty gauges.
                fighters[idx].setState(fighters[idx].hp > 0 ? (byte)2 : (byte)0);
                fighters[idx].speed = 0;
            }
        }
        int total = 0;
        // 每组占6位，表示出场的敌人位置
        activeSlots = (int)(68643297416L >> 6 * (group - 1) & 63L);
        enemies[0].dropId = -1;
        for (int idx = 0; idx < 6; idx++) {
            if ((activeSlots & 1 << idx) != 0) {
                int level = fighters[0].level;
                int kind = Math.abs(enemy) + 2;
                // All slots share one kind, and enemies[0].type records it for the background,
                // drops and exchange.
                enemies[0].type = (byte)kind;
                enemies[idx].setup(kind, level, false);
                enemies[idx].atkBase += (scale - 1);
                enemies[idx].defBase += (scale - 1);
                enemies[idx].hp += (scale - 1) * 5;
                enemies[idx].setState((byte)1);
                enemies[idx].speed = 0;
                total += enemies[idx].exp;
            }
        }
        // With no enemy experience the fight does not start and the mode is left unchanged.
        if (total == 0) return;
        enemies[0].exp = total;
        frame = 0;
        game.battleSound.play();
        setMode(23);
    }

    /**
     * Draws the battle scene: a background picked by enemy type, the combo gauge, party health
     * bars, speed-gauge icons, enemies and fighters by pose, then overlays for the current mode.
     */
    private void paintBattle(Graphics graphics) {
        // === 背景绘制 ===
        game.fillBackground(graphics, 0);
        if ((shakeTimer & 1) == 1) {
            game.fillBackground(graphics, 0);
        } else {
            if (enemies[0].type == 3 || enemies[0].type == 6) {
                game.backgroundImage.selectImage(2);
            } else if (enemies[0].type == 9 || enemies[0].type == 10 || enemies[0].type == 15 || enemies[0].type == 16) {
                game.backgroundImage.selectImage(3);
            } else if (enemies[0].type == 11 || enemies[0].type == 12 || enemies[0].type == 13 || enemies[0].type == 14) {
                game.backgroundImage.selectImage(4);
            } else {
                game.backgroundImage.selectImage(1);
            }
            graphics.drawImage(game.backgroundImage.image, 120, 0, 17);
        }
        if (shakeTimer > 0) shakeTimer--;
        game.symbolImage.selectImage(107 + comboCount * 3 + frame % 3);
        graphics.drawImage(game.symbolImage.image, 225, 261, 40);
        if (comboCount == 2) {
            game.symbolImage.selectImage(161 + frame % 2);
            graphics.drawImage(game.symbolImage.image, 218, 258 + frame % 2, 40);
        }
        game.iconImage.selectImage(9);
        graphics.drawImage(game.iconImage.image, 7, 259, 20);
        game.symbolImage.selectImage(166);
        graphics.drawImage(game.symbolImage.image, 16, 255, 20);
        for (int idx = 0; idx < 3; idx++) {
            if ((partyMask & 1 << idx) == 0) {
                game.symbolImage.selectImage(167);
                graphics.drawImage(game.symbolImage.image, 21 + idx * 70 + 8, 278, 3);
                graphics.setColor(0);
                graphics.fillRect(7 + idx * 70 + 45, 278, 22, 3);
            }
            else {
                graphics.setClip(21 + idx * 70, 270, 17, 17);
                sprites.selectImage((idx << 4) + 71);
                graphics.drawImage(sprites.image, 29 + idx * 70, 270, 17);
                graphics.setClip(0, 0, 240, 320);
                // Health bar 22 pixels wide, with black covering the lost part: hp 30 of 120 keeps
                // 5 pixels and blacks out 17.
                int hpW = 22 * fighters[idx].hp / fighters[idx].maxHp;
                graphics.setColor(0);
                graphics.fillRect(7 + idx * 70 + 45 + hpW, 278, 22 - hpW, 3);
            }
        }

        graphics.setClip(0, 0, 240, 320);

        // === 敌方单位 ===
        int slotBits = activeSlots;
        int pos = 0;

        // Walks activeSlots bit by bit; pos tracks the slot index, and the loop stops after the
        // highest live slot.
        for (; slotBits > 0; slotBits = slotBits >> 1) {
            if ((slotBits & 1) == 1) {
                int idx = pos;
                // Gauge icon position: 0 to 112 pixels as the enemy's speed approaches 100 minus
                // speedBase.
                int barW = 112 * enemies[idx].speed / (100 - enemies[idx].speedBase);
                game.symbolImage.selectImage(124 + enemies[idx].type);
                graphics.drawImage(game.symbolImage.image, barW + 16 - 8, 236, 20);
                // Low four bits of state pick the image, so states 1, 17, 33 and 49 share frame 1
                // and differ only in movement.
                sprites.selectImage((enemies[idx].type - 3 << 1) + (enemies[idx].state & 15));
                int drawX = 0;
                int drawY = (idx >> 1) * 20 + 130;
                switch (enemies[idx].state) {
                    case 0:
                        // Pose 0 draws the enemy beside the targeted fighter while it attacks.
                        drawX = selectedSlot * -34 + 189 - 35;
                        drawY = selectedSlot * 20 + 172;
                        graphics.drawImage(sprites.image, drawX, drawY, 36);
                        break;
                    case 1:
                        drawX = (idx >> 1) * -38 + 122;
                        graphics.drawImage(sprites.image, drawX, drawY, 36);
                        break;
                    case 17: {
                        // 上下两半错开绘制
                        int width = sprites.image.getWidth();
                        int height = sprites.image.getHeight();
                        int top = drawY - height;
                        int baseX = (idx >> 1) * -38 + 122;
                        GameCanvas.drawImageClipped(graphics, sprites.image, baseX - (stateTimer << 2), top, 0, 0, width, height >> 1);
                        GameCanvas.drawImageClipped(graphics, sprites.image, baseX + (stateTimer << 2), top + (height >> 1), 0, height >> 1, width, height >> 1);
                        break;
                    }
                    case 33:
                        drawX = (idx >> 1) * -38 + 122 - (stateTimer & 1) * 3;
                        graphics.drawImage(sprites.image, drawX, drawY, 36);
                        break;
                    case 49:
                        drawX = (idx >> 1) * -38 + 122;
                        drawY += ((stateTimer & 1) << 1) - 1;
                        graphics.drawImage(sprites.image, drawX, drawY, 36);
                        break;
                    default:
                        graphics.drawImage(sprites.image, drawX, drawY, 36);
                        break;
                }
            }
            pos++;
        }

        // === 我方单位 ===
        for (int slot = 0; slot < 3; slot++) {
            if ((partyMask & 1 << slot) == 0) continue;
            // Combo pose 4 takes its image and offset from the current action frame tables; other
            // poses use a 16-image block per fighter type.
            if ((fighters[slot].state & 15) == 4) {
                byte b1 = battleData.spriteIdx[battleData.actionFrames[battleData.actionBase[currentSlot] + (actionCount - 1) % 4] + actionIndex];
                sprites.selectImage(b1 + 46);
            }
            else {
                sprites.selectImage((fighters[slot].type << 4) + (fighters[slot].state & 15) + 76);
            }
            int drawX = 0;
            int drawY = slot * 20 + 172;
            if (slot == 1) drawY -= 5;
            switch (fighters[slot].state) {
                case 0:
                    drawX = slot * -34 + 189 + 5;
                    break;
                case 1:
                    // Pose 1 places the fighter at the targeted enemy pair, with a per-slot offset
                    // taken from a packed byte constant.
                    drawX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (slot << 3) & 0xff) + 36;
                    drawY = (selectedSlot >> 1) * 20 + 130;
                    break;
                case 2:
                    drawX = slot * -34 + 189 + (328458 >> (slot << 3) & 0xff);
                    game.symbolImage.selectImage(slot + 156);
                    graphics.drawImage(game.symbolImage.image, drawX, drawY - (1974045 >> (slot << 3) & 0xff), 20);
                    break;
                case 3:
                    drawX = slot * -34 + 189 + (328458 >> (slot << 3) & 0xff);
                    break;
                case 4: {
                    int baseX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (slot << 3) & 0xff) + 36 + 10;
                    int baseY = (selectedSlot >> 1) * 20 + 130 + 10;
                    int frameSlot = battleData.actionFrames[battleData.actionBase[currentSlot] + (actionCount - 1) % 4] + actionIndex;
                    drawX = baseX + battleData.spriteDx[frameSlot];
                    drawY = baseY + battleData.spriteDy[frameSlot];
                    break;
                }
                case 17:
                    drawX = slot * -34 + 189 + (458757 >> (slot << 3) & 0xff);
                    break;
                case 18:
                    drawX = slot * -34 + 189 + (328458 >> (slot << 3) & 0xff) - (stateTimer & 1) * 3;
                    break;
                case 34:
                    drawX = slot * -34 + 189 + (328458 >> (slot << 3) & 0xff);
                    break;
                case 50:
                    drawX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (slot << 3) & 0xff) + 36 + 10;
                    drawY = (selectedSlot >> 1) * 20 + 130 + 10;
                    break;
            }
            graphics.drawImage(sprites.image, drawX, drawY, 40);
            // Same gauge scale as the enemies, using the fighter's speed total.
            int barW = 112 * fighters[slot].speed / (100 - fighters[slot].getSpeedTotal());
            game.symbolImage.selectImage(124 + fighters[slot].type);
            graphics.drawImage(game.symbolImage.image, barW + 16 - 8, 236, 20);
        }

        // === 按状态绘制的提示 ===
        switch(mode) {
            case 2: {
            int baseX = (selectedSlot >> 1) * -38 + 122 + 10;
            int baseY = (selectedSlot >> 1) * 20 + 130 - 25;
            // Tutorial hint: a two-frame image cut from one strip, switched by stateTimer, plus
            // the attack prompt banner.
            if (tutorialHints) {
                int flick = 0;
                if ((stateTimer & 7) > 4) flick = 1;
                game.symbolImage.selectImage(149);
                GameCanvas.drawImageClipped(graphics, game.symbolImage.image,
                        baseX + 10, baseY - 10 + (flick << 1), (game.symbolImage.image.getWidth() * flick) >> 1, 0, game.symbolImage.image.getWidth()>>1, game.symbolImage.image.getHeight()
                );
                titleText = "按5键攻击";
                paintTitle(graphics, 1);
            }
            int bobY = baseY + (stateTimer & 3);
            game.symbolImage.selectImage(164);
            graphics.drawImage(game.symbolImage.image, baseX, bobY, 33);
            break;
            }
            case 8: {
            // counter advances once per paint and makes the gauge outline blink.
            counter++;
            int baseX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (currentSlot << 3) & 0xff) + 36 + 5 + 10;
            int baseY = (selectedSlot >> 1) * 20 + 130 + 10;
            // 连击槽与连击珠
            game.symbolImage.selectImage(142);
            graphics.drawImage(game.symbolImage.image, baseX, baseY, 36);
            game.symbolImage.selectImage(141);
            graphics.drawImage(game.symbolImage.image, baseX, baseY + 5 + hitPos - 29, 20);
            drawAttackEffect(graphics);
            int flick = 0;
            if ((stateTimer & 7) > 4) flick = 1;
            game.symbolImage.selectImage(149);
            GameCanvas.drawImageClipped(graphics, game.symbolImage.image,
                    baseX + 10, baseY - 30 + (flick << 1), (game.symbolImage.image.getWidth() * flick) >> 1, 0, game.symbolImage.image.getWidth()>>1, game.symbolImage.image.getHeight()
            );
            titleText = "连击珠走到连击槽中间时按5键连击";
            paintTitle(graphics, 2);
            if ((counter & 3) == 1) {
                graphics.setColor(342448);
                graphics.drawRect(16, 255, 111, 4);
            }
            if ((counter & 3) > 1) {
                graphics.setColor(16777215);
                graphics.drawRect(16, 255, 110, 4);
            }
            break;
            }
            case 9: {
            // 伤害数值（0=闪避，>0=治愈，<0=伤害）
            int baseX = (selectedSlot >> 1) * -38 + 122 + 12;
            int baseY = (selectedSlot >> 1) * 20 + 130 - 20 - stateTimer;
            // A delta of 0 is shown as a dodge; otherwise the absolute value is shown, with a
            // colour chosen by its sign.
            if (enemies[selectedSlot].delta == 0) {
                drawMiss(graphics, baseX, baseY);
                break;
            }
            drawNumber(graphics, Math.abs(enemies[selectedSlot].delta),
                    baseX,
                    baseY,
                    (enemies[selectedSlot].delta > 0)? 65280 : 16711680);
            break;
            }
            case 10:
            break;
            case 11: {
            int frameSlot = battleData.actionFrames[battleData.actionBase[currentSlot] + (actionCount - 1) % 4] + actionIndex;
            byte b1;
            // A negative hit index means this action frame has no hit spark.
            if ((b1 = battleData.hitIdx[frameSlot]) >= 0) {
                int baseX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (currentSlot << 3) & 0xff) + 36 + 10;
                int baseY = (selectedSlot >> 1) * 20 + 130 + 10;
                int hitX = baseX + battleData.hitDx[frameSlot];
                int hitY = baseY + battleData.hitDy[frameSlot];
                sprites.selectImage(b1 + 28);
                graphics.drawImage(sprites.image, hitX, hitY, 20);
            }
            int baseX = (selectedSlot >> 1) * -38 + 122 + 12;
            int baseY = (selectedSlot >> 1) * 20 + 130 - 20 - stateTimer;
            if (enemies[selectedSlot].delta == 0) {
                drawMiss(graphics, baseX, baseY);
            }
            else {
                drawNumber(graphics, Math.abs(enemies[selectedSlot].delta),
                        baseX,
                        baseY,
                        (enemies[selectedSlot].delta > 0)? 65280 : 16711680);
            }
            drawAttackEffect(graphics);
            // Bead burst for the first three paints of a strike: spread 48, 40 and 24 from 48 -
            // 4*phase*(phase+1).
            if (phase < 3) {
                // 连击珠向四角散开
                baseX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (currentSlot << 3) & 0xff) + 36 + 5 + 10;
                baseY = (selectedSlot >> 1) * 20 + 130 + 10;
                game.symbolImage.selectImage(142);
                graphics.drawImage(game.symbolImage.image, baseX, baseY, 36);
                game.symbolImage.selectImage(141);
                graphics.drawImage(game.symbolImage.image, baseX, baseY + 5 + hitPos - 29, 20);
                for (int n = 0; n < 4; n = n + 1) {
                    int spread = 48 - ((phase * (phase + 1)) << 2);
                    graphics.drawImage(game.symbolImage.image, baseX - spread, baseY + 5 + hitPos - 29 - spread, 20);
                    graphics.drawImage(game.symbolImage.image, baseX - spread, baseY + 5 + hitPos - 29 + spread, 20);
                    graphics.drawImage(game.symbolImage.image, baseX + spread, baseY + 5 + hitPos - 29 - spread, 20);
                    graphics.drawImage(game.symbolImage.image, baseX + spread, baseY + 5 + hitPos - 29 + spread, 20);
                }
            }
            phase++;
            break;
            }
            case 12: {
            int baseX = (selectedSlot >> 1) * -38 + 122 + (458757 >> (currentSlot << 3) & 0xff) + 36 + 5 + 10;
            int baseY = (selectedSlot >> 1) * 20 + 130 + 10;
            game.symbolImage.selectImage(142);
            graphics.drawImage(game.symbolImage.image, baseX, baseY, 36);
            game.symbolImage.selectImage(141);
            graphics.drawImage(game.symbolImage.image, baseX, baseY + 5 + hitPos - 29, 20);
            // 连击珠从四角聚拢
            for (int n = 0; n < 4; n = n + 1) {
                // Beads gather with spread 24, 20, 12 and 0 as counter goes 0 to 3 before the
                // strike starts.
                int spread = 24 - ((counter * (counter + 1)) << 1);
                graphics.drawImage(game.symbolImage.image, baseX - spread, baseY + 5 + hitPos - 29 - spread, 20);
                graphics.drawImage(game.symbolImage.image, baseX - spread, baseY + 5 + hitPos - 29 + spread, 20);
                graphics.drawImage(game.symbolImage.image, baseX + spread, baseY + 5 + hitPos - 29 - spread, 20);
                graphics.drawImage(game.symbolImage.image, baseX + spread, baseY + 5 + hitPos - 29 + spread, 20);
            }
            drawAttackEffect(graphics);
            if ((counter & 3) == 1) {
                graphics.setColor(342448);
                graphics.drawRect(16, 255, 111, 4);
            }
            if ((counter & 3) > 1) {
                graphics.setColor(16777215);
                graphics.drawRect(16, 255, 110, 4);
            }
            break;
            }
            case 17:
            break;
            case 19: {
            // 伤害数值（0=闪避，>0=治愈，<0=伤害）
            int baseX = selectedSlot * -34 + 189 - 12;
            int baseY = selectedSlot * 20 + 172 - 20 - stateTimer;
            if (fighters[selectedSlot].delta == 0) {
                drawMiss(graphics, baseX, baseY);
                break;
            }
            drawNumber(graphics, Math.abs(fighters[selectedSlot].delta),
                    baseX,
                    baseY,
                    (fighters[selectedSlot].delta > 0)? 65280 : 16711680);
            break;
            }
            case 20:
            titleText = "按人物编号键加血";
            // The healing prompt appears only when someone in the party is hurt, and after the
            // first two ticks of the gauge phase.
            for (int idx = 0; idx < 3; idx++) {
                if ((partyMask & 1 << idx) == 0 || fighters[idx].hp >= fighters[idx].maxHp) continue;
                if (stateTimer > 2) {
                    paintTitle(graphics, 1);
                }
                break;
            }
            break;
            case 21:
            break;
            case 22: {
            titleText = new StringBuffer().append("草药数量 ").append(herbs).toString();
            paintTitle(graphics, 1);
            int baseX = targetSlot * -34 + 189 - 8;
            int baseY = targetSlot * 20 + 172 - 10;
            // The ring grows 4 pixels per tick and turns dotted past 40. The cross rises for 8
            // ticks, then the healed amount rises in its place.
            int radius = counter << 2;
            if (radius > 40) graphics.setStrokeStyle(Graphics.DOTTED);
            else graphics.setStrokeStyle(Graphics.SOLID);
            graphics.setColor(65280);
            graphics.drawArc(baseX + 8 - (radius >> 1), baseY - (radius >> 1), radius, radius, 0, 360);
            if (counter < 8) {
                int crossY = baseY - (counter << 2);
                drawCross(baseX, crossY, graphics);
                drawCross(baseX + GameCanvas.randomInRange(0, 3), crossY + GameCanvas.randomInRange(0, 3), graphics);
            }
            else {
                int textY = baseY - ((counter - 8) << 2);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("").append(lastHeal).toString(), baseX + 1, textY + 1, 20);
                graphics.setColor(65280);
                graphics.drawString(new StringBuffer().append("").append(lastHeal).toString(), baseX, textY, 20);
            }
            break;
            }
            default:
         }
    }

    /**
     * Dodge marker centred 8 pixels left of x.
     */
    private static void drawMiss(Graphics graphics, int x, int y) {
        graphics.setColor(16711680);
        graphics.drawString("闪", x - 8, y, 17);
    }

    /**
     * Draws digits from the glyph strip 4 pixels apart over a 6-pixel block of the given colour,
     * centred on x. For 125 the block is 13 pixels wide, starting at x - 6.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, int color) {
        String s;
        int length;
        int w = ((length = (s = new StringBuffer().append(value).append("").toString()).length()) << 2) + 1;
        int left = x - (w >> 1);
        graphics.setColor(color);
        graphics.fillRect(left, y, w, 6);
        for (int idx = 0; idx < length; idx++) {
            game.symbolImage.selectImage(159);
            GameCanvas.drawImageClipped(graphics, game.symbolImage.image, left, y, (s.charAt(idx) - 48) << 2, 0, 5, 6);
            left += 4;
        }
    }

    /**
     * Centres on x using 4 pixels per character, then draws glyphs from icon 8: digits 3 pixels
     * wide stepping 4, '%' and '>' 5 wide, '/' 3 wide.
     */
    public final void drawDigits(Graphics graphics, String s, int x, int y, int align) {
        int length;
        int left = x - (((length = s.length()) << 2) + 1 >> 1);
        game.iconImage.selectImage(8);
        for (int idx = 0; idx < length; idx++) {
            char charAt;
            switch(charAt = s.charAt(idx)) {
                case '%':
                GameCanvas.drawImageClipped(graphics, game.iconImage.image, left, y, 38, 6, 5, 6);
                left += 5;
                break;
                case '/':
                GameCanvas.drawImageClipped(graphics, game.iconImage.image, left, y, 30, 6, 3, 6);
                left += 3;
                break;
                case '>':
                GameCanvas.drawImageClipped(graphics, game.iconImage.image, left, y, 33, 6, 5, 6);
                left += 5;
                break;
                default:
                GameCanvas.drawImageClipped(graphics, game.iconImage.image, left, y, (charAt - 48) * 3, 6, 3, 6);
                left += 4;
                break;
            }
        }
    }

    /**
     * New-game state: only member 0 in the party, 3 herbs, full energy, each member at level 1
     * with rank 4, and nine starting items owned at exactly the ids that the members equip.
     */
    final void reset() {
        partyMask = 1;
        maxEnergy = 100;
        herbs = 3;
        for (int idx = 0; idx < 90; idx++) itemCounts[idx] = 0;
        itemCounts[0] = 1;
        itemCounts[48] = 1;
        itemCounts[16] = 1;
        itemCounts[32] = 1;
        itemCounts[64] = 1;
        itemCounts[56] = 1;
        itemCounts[72] = 1;
        itemCounts[78] = 1;
        itemCounts[84] = 1;
        for (int idx = 0; idx < 16; idx++) exchangeItems[idx] = 0;
        // Exchange item 0 starts at 3; the victory code never adds to index 0.
        exchangeItems[0] = 3;
        for (int idx = 0; idx < 3; idx++) {
            fighters[idx].setup(idx, 1, true);
            fighters[idx].rank = 4;
        }
        fighters[0].visible = true;
        fighters[0].equipped[0] = 0;
        fighters[0].equipped[1] = 48;
        fighters[0].equipped[2] = 72;
        fighters[1].equipped[0] = 16;
        fighters[1].equipped[1] = 56;
        fighters[1].equipped[2] = 78;
        fighters[2].equipped[0] = 32;
        fighters[2].equipped[1] = 64;
        fighters[2].equipped[2] = 84;
    }
}
