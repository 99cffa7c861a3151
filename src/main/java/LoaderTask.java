// Plays the sound that GameCanvas.requestSound leaves in currentScreen, one request at a time.
final class LoaderTask implements Runnable {
    
    public void run() {
        
        while (true) {
            
            int sound;
            
            synchronized (GameCanvas.lock) {
                
                while (GameCanvas.currentScreen == -1) {
                    
                    try {
                        
                        GameCanvas.lock.wait();
                        
                    } catch (InterruptedException e) {
                    }
                }
                
                sound = GameCanvas.currentScreen;
            }
            
            GameCanvas.playSound(sound);
            GameCanvas.currentScreen = -1;
        }
    }
}
