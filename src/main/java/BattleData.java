/*
 * Loads the world tables from data streams and runs map walking on top of them. The tables cover
 * each scene's encounter range, a table of map events, script opcodes, battle animation frames and
 * the place-name string. The read methods fill parallel arrays in stream order. init must run
 * after saveData is assigned and canvas.data exists, because it binds screen and copies 90 item
 * flags out of the record. select copies each event's used flag into removed when a scene is
 * entered. step then uses those flags to start an event's script, or it counts the steps taken
 * toward an encounter. flush and save write the seen-item flags back into saveData.
 */
import java.io.DataInputStream;

// 世界数据：场景遭遇、事件、剧本与战斗动画表，行走，以及存档记录
public final class BattleData {
    GameCanvas canvas;
    BattleScreen screen;
    SaveData saveData;

    // 各场景随机遇敌的敌人种类范围 encounterMin..encounterMax（encounterMax 为 0 表示不遇敌）
    private byte[] encounterLo;
    /**
     * These are indexed by scene number in select, with one low and one high signed byte read per
     * scene.
     */
    private byte[] encounterHi;
    public int encounterMin;
    public int encounterMax;
    public int stepCount; // 步数，低 4 位为 7 时遇敌
    /**
     * This holds the frame of the last accepted player step. Its start value of -3 makes the
     * held-key window [-3, 0), which leaves frame 0 free, so the first step is never held back.
     */
    private int stepFrame = -3;

    // 事件表：按场景、再按 y、x 排序
    public int count;
    /**
     * These are parallel arrays, one entry per event, each of length count. An event fires when
     * the player walks onto its level and tile while its removed entry is 0.
     */
    public byte[] levels;
    public byte[] tileXs;
    public byte[] tileYs;
    public byte[] kinds;
    public byte[] indexes;
    private byte[] scripts;
    /**
     * refresh rebuilds removed from used, so used is what carries an event's state from one visit
     * of a scene to the next.
     */
    public byte[] removed;
    public byte[] used = new byte[237];

    // 剧本：每条指令 4 字节
    public int scriptCount;
    public int scriptTotal;
    public short[] scriptStarts;
    /**
     * Script opcodes take four bytes per instruction, because readScripts sizes this array
     * scriptTotal << 2; for example, 10 instructions take 40 bytes.
     */
    public byte[] ops;

    // 战斗动画：每个英雄 4 个动作，每个动作若干帧
    public byte[] actionBase;
    public byte[] actions;
    public byte[] actionFrames;
    public byte[] spriteIdx;
    public byte[] spriteDx;
    public byte[] spriteDy;
    public byte[] hitIdx;
    public byte[] hitDx;
    public byte[] hitDy;

    public short[] vars = new short[20];
    public byte[] heroFlags = new byte[7];
    public byte[] heroIds = new byte[4];
    public byte[] openPlaces = new byte[8];
    public String placeNames = "";
    public int textId;
    public int spawnX;
    public int spawnY;

    public BattleData(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // 场景表
    public final void readScenes(DataInputStream in) {
        try {
            // The scene count is one unsigned byte, so there are at most 255 scenes. Each scene's
            // low and high bytes sit next to each other in the stream.
            int n = in.readUnsignedByte();
            encounterLo = new byte[n];
            encounterHi = new byte[n];
            for (int i = 0; i < n; i++) {
                encounterLo[i] = in.readByte();
                encounterHi[i] = in.readByte();
            }
        } catch (Exception e) {
        }
    }

    // 事件表
    public final void readEvents(DataInputStream in) {
        try {
            count = in.readUnsignedByte();
            levels = new byte[count];
            tileXs = new byte[count];
            tileYs = new byte[count];
            kinds = new byte[count];
            indexes = new byte[count];
            scripts = new byte[count];
            removed = new byte[count];
            // The arrays are read whole in this order. The stream must therefore hold count
            // levels, then count x values, and so on. removed is not read and starts all zero.
            in.readFully(levels);
            in.readFully(tileXs);
            in.readFully(tileYs);
            in.readFully(kinds);
            in.readFully(indexes);
            in.readFully(scripts);
        } catch (Exception e) {
        }
    }

    // 剧本表
    public final void readScripts(DataInputStream in) {
        try {
            scriptCount = in.readUnsignedShort();
            scriptStarts = new short[scriptCount];
            for (int i = 0; i < scriptCount; i++) scriptStarts[i] = in.readShort();
            scriptTotal = in.readUnsignedShort();
            ops = new byte[scriptTotal << 2];
            in.readFully(ops);
        } catch (Exception e) {
        }
    }

    // 战斗动画表
    public final void readActions(DataInputStream in) {
        try {
            // The stream holds three base bytes, then two arrays sharing one length, then six
            // per-frame arrays sharing a second length. Reordering the reads would misalign every
            // table after the moved one.
            actionBase = new byte[3];
            in.readFully(actionBase);
            int n = in.readUnsignedByte();
            actions = new byte[n];
            actionFrames = new byte[n];
            in.readFully(actions);
            in.readFully(actionFrames);
            n = in.readUnsignedByte();
            spriteIdx = new byte[n];
            spriteDx = new byte[n];
            spriteDy = new byte[n];
            hitIdx = new byte[n];
            hitDx = new byte[n];
            hitDy = new byte[n];
            in.readFully(spriteIdx);
            in.readFully(spriteDx);
            in.readFully(spriteDy);
            in.readFully(hitIdx);
            in.readFully(hitDx);
            in.readFully(hitDy);
        } catch (Exception e) {
        }
    }

    // 大地图的地名，每个 4 字
    public final void readPlaceNames(DataInputStream in) {
        try {
            placeNames = in.readUTF();
        } catch (Exception e) {
        }
    }

    public final void init() {
        screen = canvas.data;
        // The 90 flags are read starting at record byte 2403, the same place flush writes them.
        for (int i = 0; i < 90; i++) screen.itemFlags[i] = saveData.getByte(2403 + i);
    }

    public final void newGame() {
        // Progress is cleared, including the static kill and defeat tallies kept in UnitData. The
        // player is placed on level 0 and script 0 starts, so screen must already be bound by
        // init.
        for (int i = 0; i < vars.length; i++) vars[i] = 0;
        for (int i = 0; i < used.length; i++) used[i] = 0;
        for (int i = 0; i < 8; i++) openPlaces[i] = 0;
        for (int i = 0; i < 7; i++) heroFlags[i] = 0;
        for (int i = 0; i < UnitData.kills.length; i++) UnitData.kills[i] = 0;
        for (int i = 0; i < UnitData.defeatCounts.length; i++) UnitData.defeatCounts[i] = 0;
        MapRenderer.currentLevel = 0;
        canvas.view.loadIndex = 0;
        screen.startScript(0);
    }

    // 战斗胜利后回到地图：步数清零，剧本中的战斗则继续剧本
    public final void reset() {
        stepCount = 0;
        screen.advanceScript();
    }

    // 场景读取完毕：取该场景的遇敌范围与事件状态（-1 为当前场景）
    public final void select(int level) {
        // A negative level means the current scene. Resetting stepCount here means each scene
        // starts its encounter count from zero.
        if (level < 0) level = MapRenderer.currentLevel;
        encounterMin = encounterLo[level];
        encounterMax = encounterHi[level];
        stepCount = 0;
        // Copying used into removed for every event keeps events finished earlier out of play when
        // their scene is entered again.
        for (int e = 0; e < count; e++) refresh(e);
    }

    public final void refresh(int event) {
        removed[event] = used[event];
    }

    public final void advance() {
        screen.advanceScript();
    }

    public final void save() {
        flush();
        saveData.save();
    }

    // 拥有过的物品记入图鉴，写在记录末尾的 90 字节
    public final void flush() {
        for (int i = 0; i < 90; i++) {
            // An item with a positive count is marked seen before the write, so this loop only
            // ever turns flags on. All 90 flags are written every time.
            if (screen.itemCounts[i] > 0) screen.itemFlags[i] = 1;
            saveData.writePacked(screen.itemFlags[i], 0x10000000 | 2403, i);
        }
    }

    public final void placeUnit(int x, int y, int unit) {
        UnitData u = screen.fighters[unit];
        u.posX = x;
        u.posY = y;
        u.slot = MapRenderer.currentLevel;
        // Only unit 0 moves the camera. For example, at x=2, y=2 on a map 20 high, mapX is 304 and
        // mapY is -12, which gives an origin of (184 >> 4, -172 >> 3) = (11, -22).
        if (unit == 0) canvas.view.setViewOrigin(mapX(x, y) - 120 >> 4, mapY(x, y) - 160 >> 3);
    }

    public final void setPosition(int level, int x, int y) {
        MapRenderer.currentLevel = level;
        // The method takes tile coordinates and stores them doubled, in the half-tile units that
        // step reads back with >> 1.
        screen.fighters[0].posX = x << 1;
        screen.fighters[0].posY = y << 1;
    }

    public final void setTile(int x, int y, int tile) {
        MapRenderer view = canvas.view;
        view.tiles[y * view.width + x] = (byte) tile;
        view.setViewOrigin(view.tileX, view.tileY);
    }

    // 单位位置（半格）到地图像素
    public final int mapX(int x, int y) {
        // Shift binds looser than subtraction, so this is (x - y) * 8 + (height - 1) * 16. For
        // example, x=4, y=2 on a map 10 high gives 16 + 144 = 160.
        return (x - y << 3) + (canvas.view.height - 1 << 4);
    }

    public static int mapY(int x, int y) {
        // This computes (x + y) * 4 - 28; for example, x=4, y=2 gives -4. Unlike mapX it reads no
        // view state.
        return (x + y << 2) - 28;
    }

    public final void selectKey1(int unit) {
        // Key 1 steps y + 1 with facing 0. Keys 7, 3 and 9 step x - 1, x + 1 and y - 1 with
        // facings 1, 2 and 3.
        step(unit, 0, 1, 0);
    }

    public final void selectKey7(int unit) {
        step(unit, -1, 0, 1);
    }

    public final void selectKey3(int unit) {
        step(unit, 1, 0, 2);
    }

    public final void selectKey9(int unit) {
        step(unit, 0, -1, 3);
    }

    // 走一格；玩家行走时碰到事件就开始它的剧本，并计步遇敌
    private void step(int unit, int dx, int dy, int facing) {
        UnitData u = screen.fighters[unit];
        MapRenderer view = canvas.view;
        // posX and posY are in half tiles, so >> 1 gives the tile. Facing changes even when the
        // step is refused afterwards.
        int x = (u.posX >> 1) + dx;
        int y = (u.posY >> 1) + dy;
        u.facing = facing;
        if (x < 0 || y < 0 || x >= view.width || y >= view.height) return;
        // Scripted moves skip the throttle, the event check, the walkability check and step
        // counting, so only the bounds check limits them.
        if (!screen.inScript) {
            if (screen.frame >= stepFrame && screen.frame < stepFrame + 3) return; // 按住键时每三帧走一格
            // stepFrame is set before the event and wall checks, so bumping a wall or an event
            // also uses up the window. For example, a step at frame 10 holds back frames 10 to 12.
            stepFrame = screen.frame;
            for (int e = 0; e < count; e++) {
                // Events are checked before walkability, so an event on a blocked tile still
                // fires. The player stays put rather than moving onto the event's tile.
                if (levels[e] == MapRenderer.currentLevel && removed[e] == 0 && tileXs[e] == x && tileYs[e] == y) {
                    // & 0xFF turns the signed byte into a script id from 0 to 255.
                    screen.startScript(scripts[e] & 0xFF);
                    return;
                }
            }
            if (!view.isWalkable(x, y)) return;
            // Only free player steps that actually move are counted.
            stepCount++;
        }
        u.posX = x << 1;
        u.posY = y << 1;
        // Toggling animFrame alternates the walking pose on each step.
        u.animFrame ^= 1;
        u.pose = u.animFrame;
    }
}
