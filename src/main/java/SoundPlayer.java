/*
 * Wraps one media Player loaded from a resource and plays it on a new thread for each play call.
 * play records the loop flag and starts the thread. run, synchronized with stop, starts playback
 * only if that thread is still the latest one. stop clears the thread field, halts the player and
 * rewinds it. The endless loop count is set on the first looped play only and then stays on the
 * player.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {
	public Player player;
	public boolean looping = false;
	/**
	 * Cleared after the first looped play, so setLoopCount is not called again.
	 */
	public boolean firstRun = true;
	Thread playThread;
	public SoundPlayer(String fname, String type) {
		this.player = this.createPlayer(fname, type);
	}
	
	/**
	 * Returns null on failure. Start, stop and setVolume then do nothing.
	 */
	private Player createPlayer(String fname, String type) {
		Player result = null;
		try {
			result = Manager.createPlayer("0".getClass().getResourceAsStream(fname), type);
			result.realize();
		}
		catch (MediaException e) {
		}
		catch (IOException ex) {
		}
		return result;
	}
	
	private void startPlayback(boolean loop) {
		// No sound is played while settings[0] is 0.
		if(MainCanvas.settings[0] == 0) {
            return;
        }
        if (this.player == null) {
            return;
        }
        try {
        	if (loop && this.firstRun) {
        		// A loop count of -1 makes the player repeat until stopped.
        		this.player.setLoopCount(-1);
        		this.firstRun = false;
        	}
        	this.player.start();
        }
        catch (MediaException ex) {
        }		
	}
	
	public synchronized void run() {
		// A play that stop has overtaken, or a later play has replaced, does not start.
		if (this.playThread == Thread.currentThread()) {
			this.startPlayback(this.looping);
		}
	}
	
	public void play(boolean loop) {
		this.looping = loop;
		(this.playThread = new Thread(this)).start();
	}

	
	public synchronized void stop() {
		this.playThread = null;
		if (this.player == null) {
            return;
        }
        try {
        	this.player.stop();
        	// Rewinding to 0 makes the next start play from the beginning.
        	this.player.setMediaTime(0L);
        }
        catch (MediaException ex) {
        }
	}
	
	/**
	 * The level goes to the player's VolumeControl, whose range is 0 to 100.
	 */
	public void setVolume(int level) {
		if (this.player == null) {
            return;
        }
		((VolumeControl)this.player.getControl("VolumeControl")).setLevel(level);
	}
}
