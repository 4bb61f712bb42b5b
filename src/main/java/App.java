import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the canvas, the HUD and the texts, and saves on exit.
public final class App extends MIDlet {
    static Game Hud;
    static Hud hud;
    static TextResources texts;

    protected final void startApp() {
        Log.log("App.startApp() - in");
        if (Hud == null) {
            texts = new TextResources();
            Hud = new Game(this);
            hud = new Hud();
            Display.getDisplay(this).setCurrent(Hud);
            new Thread(Hud).start();
        }
        else {
            Display.getDisplay(this).setCurrent(Hud);
        }
        Log.log("App.startApp() - out");
    }

    protected final void pauseApp() {
        Hud.pause();
    }

    protected final void destroyApp(final boolean unconditional) {
        Log.log("App.destroyApp() - in");
        Hud.running = false;
        SettingsStore.saveSettings();
        if (Game.level != null) {
            if (Game.level.arcadeMode && (Game.screen == 20 || Game.screen == 15)) {
                Game.level.saveGame("ARCADE", false);
            }
            Game.level.destroy();
        }
        Log.log("App.destroyApp() - out");
    }
}
