import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game canvas and runs the game on a thread of its own.
public final class Hellboy extends MIDlet implements Runnable {
    
    static Hellboy instance;
    
    private GameCanvas canvas;
    
    protected void startApp() {
        
        // startApp runs again after every pause, so this early return keeps a single canvas and a
        // single game thread.
        if (null != canvas)
            
            return;
        
        instance = this;
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }
    
    public void run() {
        
        GameCanvas.startGame();
        canvas.startLoop();
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
}
