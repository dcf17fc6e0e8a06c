/*
 * Background thread that periodically writes the game model to the campaign's autosave file with
 * Java serialization. After a 30-second start delay it loops every five minutes, handing a Writer
 * for the current model to SwingSafe.runSafe. snuff clears the volatile flag, which the loop
 * checks only between sleeps, so the thread can run for up to one more period after snuff.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.lf.SwingSafe;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

final class AutoSaver extends Thread {

	private static final Logger lg = Logger.getLogger(AutoSaver.class);

	private volatile boolean _alive;

	private GameModel _game;

	private DM _dm;
	
	private static final int INITIAL_DELAY = 30 * 1000, PERIODIC_DELAY = 300 * 1000;

	AutoSaver(DM dm) {
		super("AutoSaver");

		_dm = dm;

		_alive = true;
	}

	void snuff() {
		_alive = false;
	}
	
	private class GameCaptureXML extends SafeRunnable{

		private String _xml = null;
		
		GameCaptureXML() {
			super("GameCapture");
		}

		protected void safeRun() {
			try {
				_xml = XML.toXML(_dm.accessGameNative());
			} catch(Exception e) {
				lg.error("Failed to encode game", e);
			}
		}
		
	}
	
	private class Writer extends SafeRunnable{

		final GameModel model;
		
		Writer(GameModel model) {
			super("GameCapture");
			this.model = model;
		}

		/**
		 * Any failure is logged and that autosave skipped; the next period tries again. The
		 * finally closes the file stream even when the object stream was never built.
		 */
		protected void safeRun() {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(_dm.accessCampaignConcrete().getGameStateForAutoSaveBin());
				oos = new ObjectOutputStream(fos);
				oos.writeObject(model);
				oos.flush();
				oos.close();
				lg.debug("Autosave complete.");
			} catch(Exception e) {
				lg.error("Failed to encode game", e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						lg.warn("Failed to close autosave file", e);
					}
				}
			}
		}
		
	}

	public void run() {
		// Initial timed wait
		try {
			// An interrupt only logs a warning; the loop still starts, and only snuff stops it.
			Thread.sleep(INITIAL_DELAY);
		} catch (InterruptedException e) {
			lg.warn("Failed to sleep");
		}
		while (this._alive) {
			if (_alive) {
				lg.info("Autosaving...");
				SwingSafe.runSafe(new Writer(_dm.accessGameNative()));
				try {
					Thread.sleep(PERIODIC_DELAY);
				} catch (InterruptedException e) {
					lg.warn("Failed to sleep");
				}
			}
		}
	}
}
