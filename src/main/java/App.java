/*
 * Starts the game once and keeps it across pauses: the first startApp builds the texts, the canvas
 * and the HUD and runs the canvas loop on its own thread, and later calls only show the canvas
 * again. Exit stops the loop, stores the settings and, during arcade play or its pause, the
 * running game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the canvas, the HUD and the texts, and saves on exit.
public final class App extends MIDlet {
    static Game canvas;
    static Hud hud;
    static TextResources texts;

    protected final void startApp() {
        Log.log("App.startApp() - in");
        // canvas stays set after the first start, so a resume never starts a second loop thread.
        if (canvas == null) {
            texts = new TextResources();
            canvas = new Game(this);
            hud = new Hud();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        Log.log("App.startApp() - out");
    }

    protected final void pauseApp() {
        canvas.pause();
    }

    protected final void destroyApp(final boolean unconditional) {
        Log.log("App.destroyApp() - in");
        // Clearing running ends the loop in Game.run after its current frame.
        canvas.running = false;
        SettingsStore.saveSettings();
        if (Game.level != null) {
            // Screens 20 and 15 are arcade play and the pause screen.
            if (Game.level.arcadeMode && (Game.screen == 20 || Game.screen == 15)) {
                Game.level.saveGame("ARCADE", false);
            }
            Game.level.destroy();
        }
        Log.log("App.destroyApp() - out");
    }
}
