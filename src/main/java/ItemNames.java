/*
 * Shows a black screen with a centered start prompt; any key calls the midlet's startGame, and
 * hiding the screen stops all sounds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 可选的游戏前菜单（useMenu 为真时先显示）：任意键进入游戏
public final class ItemNames extends Canvas {
    static boolean useMenu = false;
    private Gamelet midlet;

    public ItemNames(Gamelet midlet) {
        this.midlet = midlet;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("开始游戏", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        this.midlet.startGame();
    }

    protected void hideNotify() {
        Effects.reset();
    }
}
