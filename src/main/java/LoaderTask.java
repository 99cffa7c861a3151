// Plays the sound that GameCanvas.requestSound leaves in pendingSound, one request at a time.
final class LoaderTask implements Runnable {
    
    public void run() {
        
        while (true) {
            
            int sound;
            
            synchronized (GameCanvas.lock) {
                
                // This is a loop because wait can return with no request made; -1 means no sound
                // is waiting.
                while (GameCanvas.pendingSound == -1) {
                    
                    try {
                        
                        GameCanvas.lock.wait();
                        
                    } catch (InterruptedException e) {
                    }
                }
                
                sound = GameCanvas.pendingSound;
            }
            
            // The sound is played outside the lock, so holding the lock never waits on the player.
            GameCanvas.playSound(sound);
            GameCanvas.pendingSound = -1;
        }
    }
}
