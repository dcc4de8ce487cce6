/*
 * Runs the application lifecycle. startApp shows the ItemNames menu when ItemNames.useMenu is set,
 * and otherwise starts the game directly. startGame builds the MainCanvas only once, makes it
 * current and runs it on its own thread; later calls just resume it through showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {
  static Gamelet instance;
  private ItemNames menu;
  private MainCanvas game;

  public Gamelet()
  {
    this.menu = new ItemNames(this);
  }

  public void startApp()
  {
    if(ItemNames.useMenu)
      Display.getDisplay(this).setCurrent(this.menu);
    else
      startGame();
  }

  public void pauseApp()
  {
    // The flag is raised before the current screen is notified, whichever screen that is.
    MainCanvas.paused = true;
    if(ItemNames.useMenu)
    {
      if(this.menu != null)
        this.menu.hideNotify();
    }
    else
    {
      if(this.game != null)
        this.game.hideNotify();
    }
  }

  public void destroyApp(boolean unconditional)
  {
    instance = null;
  }

  public final void startGame()
  {
    if(this.game != null)
    {
      this.game.showNotify();
      return;
    }
    // The menu reference is dropped once the game takes over, which is why pauseApp checks for
    // null.
    this.menu = null;
    instance = this;
    this.game = new MainCanvas();
    Display.getDisplay(this).setCurrent(this.game);
    new Thread(this.game).start();
  }
}
