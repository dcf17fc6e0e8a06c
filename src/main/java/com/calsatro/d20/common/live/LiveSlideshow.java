/*
 * Runs a fading slideshow of blurred images from res/img/slideshow.zip on a JXPanel, and paints a
 * splash image until the slideshow starts. A master Swing timer first fires 2 seconds after it
 * starts, then every 11 seconds. Each firing builds a fresh animator with its own 100 ms timer,
 * which steps _delta and repaints the anchor. When a transition ends, the animator makes the
 * future image the present one and loads the next future image on a background thread. The owning
 * panel must route its painting through paint. _index, _imgPresent and _imgFuture are shared by
 * the loader methods, the animators and that loader thread.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.Zipper;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.swingx.JXPanel;

public final class LiveSlideshow {
	/**
	 * Period of the master timer in milliseconds; each tick starts one transition.
	 */
	private static final int MASTER_DELAY = 11000;
	/**
	 * Tick period of each animator's own timer, in milliseconds.
	 */
	private static final int MOTION_DELAY = 100;
	private static final float MOTION_DELTA = 0.01f;

	private final JXPanel _anchor;
	private final Image _imgSplash;
	private final Dimension _size;
	private final Timer _timer;

	private Zipper _zipper;
	/**
	 * Entry names from the archive, sorted by startSlideshow; _index points into this array.
	 */
	private String[] _entries;
	private int _index;
	private boolean _isPlaying;

	/**
	 * The animator fades _imgPresent out and _imgFuture in; AnimatorStrategy.terminate moves the
	 * pair forward.
	 */
	private Image _imgPresent, _imgFuture;

	private AnimatorStrategy _strategy;

	/**
	 * If the splash cannot be loaded, the size falls back to 400x500 and _imgSplash stays null,
	 * which later makes startSlideshow return without starting.
	 */
	public LiveSlideshow(JXPanel anchor) {
		_anchor = anchor;
		_timer = new Timer(MASTER_DELAY, new AnimatorMaster());
		_timer.setInitialDelay(2000);

		String path = "res/img/welcome.jpg";
		ImageIcon icon = new ImageIcon(path);
		if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
			_imgSplash = icon.getImage();
			_size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		} else {
			LoggingManager.severe(LiveFrameWRP.class, "Failed to find " + path);
			_imgSplash = null;
			_size = new Dimension(400, 500);
		}

		_index = 0;
		_isPlaying = false;
	}

	public Dimension accessSize() {
		return _size;
	}

	public Image imgSplash() {
		return _imgSplash;
	}

	/**
	 * Until the first master tick sets _isPlaying, or after kill clears the strategy, only the
	 * splash is drawn at the origin, or nothing at all if there is no splash.
	 */
	public void paint(Graphics g) {
		if (_isPlaying && null != _strategy)
			_strategy.paint(g, _anchor.getSize());
		else
			if (null != _imgSplash)
				g.drawImage(_imgSplash, 0, 0, _anchor);
	}

	/**
	 * Decodes and blurs one archive entry. Any exception yields null, and the stream is closed in
	 * either case.
	 */
	private Image load(String entry) {
		InputStream is = null;
		try {
			is = new BufferedInputStream(_zipper.inputStreamFor(entry));
			Image img = ImageIO.read(is);
			return D20ImageEffects.blurImage(img, true);
		} catch (Exception e) {
			LoggingManager.warn(LiveSlideshow.class, "Failed to load image: " + entry, e);
			return null;
		} finally {
			if (null != is)
				try {
					is.close();
				} catch (Exception e) {
					LoggingManager.warn(LiveSlideshow.class, "Failed to close stream", e);
				}
		}
	}

	private Image loadPresent() {
		_imgPresent = load(_entries[_index]);
		return _imgPresent;
	}

	private Image loadFuture() {
		// Wraps around to the first entry; for example, with 5 entries and _index 4, the future
		// image is entry 0.
		int indexFuture = _index + 1;
		if (indexFuture >= _entries.length)
			indexFuture = 0;
		_imgFuture = load(_entries[indexFuture]);
		return _imgFuture;
	}

	/**
	 * Does its file and image work on the calling thread and only hands the timer start to the
	 * event thread. It returns without starting when there is no splash, no archive, fewer than
	 * two entries, or an image that fails to load. An empty archive makes nextInt(0) throw, which
	 * ends up in the catch.
	 */
	public void startSlideshow() {
		D20LF.throwIfEventThread();

		final File file = new File("res/img", "slideshow.zip");
		if (null == _imgSplash || !file.isFile())
			return;

		try {
			_zipper = new Zipper(file);

			_entries = _zipper.getCurrentEntries();

			Random rand = new Random();
			// The index is drawn before sorting, so it selects a random position within the sorted
			// order.
			_index = rand.nextInt(_entries.length);

			if (_entries.length < 2)
				return;

			Arrays.sort(_entries);

			if (null == loadPresent())
				return;

			if (null == loadFuture())
				return;

			// The first transition fades from the splash to the image loaded by loadPresent. The
			// image loaded by loadFuture is replaced here, and _index steps back one so that the
			// advance at the end of that fade lands on the shown image.
			_imgFuture = _imgPresent;
			_imgPresent = _imgSplash;
			// Example: with 5 entries and _index 0, _index becomes 4; the fader's increment at the
			// end of the fade wraps it back to 0, which matches the image then in _imgPresent.
			_index = (_index + _entries.length - 1) % _entries.length;
		} catch (Exception e) {
			LoggingManager.severe(LiveSlideshow.class, "Failed to start slideshow", e);
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_timer.start();
			}
		});
	}

	private AnimatorStrategy chooseAnimator() {
		return new AnimatorFader();
	}

	private class AnimatorMaster implements ActionListener {

		/**
		 * Each master tick creates a new strategy and timer; the strategy stops its own timer when
		 * it finishes.
		 */
		public void actionPerformed(ActionEvent e) {
			_isPlaying = true;

			_strategy = chooseAnimator();

			Timer timer = _strategy.buildTimer();
			timer.setRepeats(true);
			timer.start();
		}
	}

	/**
	 * _isPlaying stays true after this, so paint falls back to the splash only because _strategy
	 * is now null.
	 */
	public void kill() {
		if (null != _timer) {
			_timer.stop();
			_imgPresent = null;
			_imgFuture = null;
			_strategy = null;
		}
	}

	private abstract class AnimatorStrategy implements ActionListener {
		private Timer _strategyTimer;
		protected float _delta;

		protected AnimatorStrategy() {
			_delta = 0;
		}

		/**
		 * Must be called before the timer fires, because actionPerformed and terminate both use
		 * _strategyTimer.
		 */
		public Timer buildTimer() {
			_strategyTimer = new Timer(MOTION_DELAY, this);
			return _strategyTimer;
		}

		public final void actionPerformed(ActionEvent ae) {
			boolean terminate = activate(_strategyTimer);
			if (terminate)
				terminate();
			_anchor.repaint();
		}

		protected abstract boolean activate(Timer source);

		protected abstract void paint(Graphics g, Dimension size);

		/**
		 * The background load uses _index as activate has already advanced it, so the new future
		 * image is the entry after the one now shown.
		 */
		private void terminate() {
			_strategyTimer.stop();
			_imgPresent = _imgFuture;
			new LoadFutureLogic().start();
			_delta = 0;
		}
	}

	private class AnimatorFader
			extends AnimatorStrategy {

		// _delta runs from 0 to 2: first half fades the present image, second half the future one
		@Override
		protected boolean activate(Timer timer) {
			// From 0, ten ticks reach 1.85 and the eleventh reaches 2.035, so a fade takes about
			// 1.1 seconds at 100 ms per tick.
			_delta += 0.185;
			if (_delta >= 2.00f) {
				_index++;
				if (_index >= _entries.length)
					_index = 0;
				return true;
			} else
				return false;
		}

		@Override
		protected void paint(Graphics g, Dimension size) {
			float alpha;
			Image img;

			// For example, _delta 0.37 draws the present image at alpha 0.63, and _delta 1.48
			// draws the future image at alpha 0.48.
			if (_delta < 1) {
				alpha = 1f - _delta;
				img = _imgPresent;
			} else if (_delta < 2) {
				alpha = 2f - _delta;
				alpha = 1f - alpha;
				img = _imgFuture;
			} else
				return;

			if (alpha < 0 || alpha > 1f) {
				LoggingManager.severe(AnimatorFader.class, "Bad alpha: " + alpha);
				alpha = 1f;
			}

			// Alpha is floored at 0.25, so the panel never goes below a quarter opacity at the
			// middle of the fade.
			if (alpha < 0.25)
				alpha = 0.25f;
			// Sets the alpha on the whole anchor panel, not just on the drawn image.
			_anchor.setAlpha(alpha);

			g.drawImage(img, 0, 0, _anchor);
		}
	}

	private class AnimatorSlider
			extends AnimatorStrategy {

		@Override
		protected boolean activate(Timer timer) {
			// At 0.01 per tick, a slide takes 100 ticks, about 10 seconds.
			_delta += MOTION_DELTA;
			if (_delta < 1f)
				return false;
			else {
				_index++;
				if (_index >= _entries.length)
					_index = 0;
				return true;
			}
		}

		@Override
		protected void paint(Graphics g, Dimension size) {
			// Example: with a width of 400 and _delta 0.25, both images shift 100 px to the left.
			final int pixelsToGive = (int) (size.width * _delta);

			g.drawImage(_imgPresent, 0 - pixelsToGive, 0, _anchor);
			g.drawImage(_imgFuture, size.width - pixelsToGive, 0, _anchor);
		}
	}

	private class LoadFutureLogic extends SafeThread {
		private LoadFutureLogic() {
			super(LoadFutureLogic.class.getName());
		}

		protected void safeRun() {
			loadFuture();
		}
	}
}
