/*
 * Drives the game on a full-screen canvas. Its own thread repaints about every 70 ms, and each
 * paint shows a pause screen, runs a start-up step, or hands the frame and the pending key to the
 * GameCanvas engine. Start-up takes one step per frame: the loading screen, then engine.init,
 * loadResources and setNextScreen(7), after which it stays in render mode. Key callbacks only
 * record codes for paint to consume, and hiding the canvas sets the pause flag.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Object vendorTag = "Nokia";
    static boolean ready = true;

    /**
     * Start-up step, taking the values 0, 10, 1 and 2, then a negative value that keeps paint in
     * render mode.
     */
    private int state = 0;
    /**
     * Key pressed since the last frame. 268435455 is the value used here for "none", and paint
     * resets to it after consuming a key.
     */
    private int keyCode;
    public int lastKey;
    private int releasedKey;
    /**
     * Counts render-mode frames since the last key press; keyPressed resets it.
     */
    private int idleTicks;
    private GameCanvas engine;
    /**
     * Static, so stop() ends the loop of whichever instance is running.
     */
    private static boolean stopped;
    public static boolean paused;

    // --- 构造函数 ---
    public MainCanvas() {
        this.engine = new GameCanvas(this);
        this.keyCode = 268435455;
        this.lastKey = 268435455;
        this.releasedKey = 268435455;
        this.idleTicks = 0;
        MainCanvas.stopped = false;
    }

    public static void stop() { MainCanvas.stopped = true; }

    // --- 主循环：每帧约 70 毫秒 ---
    public final void run() {
        try {
            // When stopped is set or anything throws, the loop ends and the MIDlet is destroyed.
            while (!MainCanvas.stopped) {
                long frameStart = System.currentTimeMillis();
                final long limit = 70L;
                
                repaint();

                // Yields until 70 ms have passed since the frame began, so a slow frame shortens
                // the wait instead of adding to it.
                while (frameStart + limit > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
        Gamelet.instance.notifyDestroyed();
    }

    // --- 绘制逻辑 ---
    public final void paint(Graphics g) {
        // The fixed 240x320 clip matches the sizes used for all drawing here.
        g.setClip(0, 0, 240, 320);

        if (MainCanvas.paused) {
            g.setFont(MainCanvas.font);
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("游戏暂停中", 120, 160, 33);
            MainCanvas.drawLeftSoftKey(g, "继续", 0xFFFFFF);
            // Only key code -6 resumes; any other key pressed while paused is discarded by the
            // reset below.
            if (keyCode == -6) { // 软键继续
                Effects.resume(); 
                MainCanvas.paused = false;
            }
            keyCode = this.releasedKey = this.lastKey = 268435455;
            return;
        }

        if (state < 0) { // 渲染模式
            engine.updateScreen();
            // The pending key goes to the engine once and is then cleared, so each press reaches a
            // single frame.
            engine.keyCode = keyCode;
            keyCode = 268435455;
            engine.paint(g);
            
            idleTicks++;
            // Once a release has been seen, both the last and the released key are cleared after
            // this frame.
            if (this.releasedKey != 268435455) {
                this.releasedKey = this.lastKey = 268435455;
            }
            System.gc();
            return;
        }

        switch (state) {
            case 0:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                // The loading text is drawn a frame before engine.init runs, so it is on screen
                // during the slower steps that follow.
                g.drawString("加载中...", 120, 160, Graphics.TOP | Graphics.HCENTER); // 水平居中
                state = 10;
                break;
            case 1:
                engine.loadResources();
                state = 2;
                break;
            case 2:
                System.gc();
                engine.setNextScreen(7);
                keyCode = 268435455;
                state = -100; // 进入渲染模式
                break;
            case 10:
                engine.init();
                state = 1;
                break;
        }
    }

    public static void drawLeftSoftKey(Graphics g, String s, int color) {
        g.setColor(color);
        g.drawString(s, 16, 290, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRightSoftKey(Graphics g, String s, int color) {
        g.setColor(color);
        g.drawString(s, 224, 290, Graphics.TOP | Graphics.RIGHT);
    }

    // --- 事件监听 ---
    protected final void keyPressed(int kc) {
        keyCode = kc;
        lastKey = kc;
        idleTicks = 0;
    }

    protected final void keyReleased(int kc) {
        releasedKey = kc;
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // 关键：手机由于来电或切出进程时设置暂停标记
        paused = true;
        // The pause is undone only by the soft key in paint, which calls Effects.resume.
        Effects.reset();
    }
}
