package unnamed.appengine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;


// The AppEngine program's MIDlet: creates the engine once, shows it and starts it.
public class MonkeyApp extends MIDlet
{
  protected void startApp()
  {
    // A second startApp, such as after a resume from pause, finds the engine already made and
    // leaves the running one alone.
    if (AppEngine.getInstance() == null)
    {
      AppEngine.init(this);
      Display.getDisplay(this).setCurrent(AppEngine.getInstance());
      // startGame sets the first scene before the thread's first tick reads it.
      AppEngine.getInstance().startGame();
      AppEngine.getInstance().startThread();
    }
  }

  protected void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
