package com.calsatro.d20.laf.card;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.lf.win.MGWindowReadyPanel;

/**
 * A window that shows one card at a time, inside a blocker. The first card comes from
 * defineInitialCard() when the window is built; cards move on with pokeCard(). Closing with the
 * window's X is left to the current card.
 */
public abstract class CardWRP extends MGWindowReadyPanel {

	private final BlockerView _blocker;

	private final JPanel _areaCard;

	private AbstractCard<?> _card;

	private AbstractButton _buttonEnter;

	private AbstractButton _buttonEscape;

	protected CardWRP() {
		_areaCard = new JPanel(new BorderLayout());
		_areaCard.setOpaque(false);
		_blocker = new BlockerView(_areaCard);

		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);

		setWindowXCloseAllowed(false);
	}

	protected abstract AbstractCard<? extends CardWRP> defineInitialCard();

	/**
	 * Runs once the window has closed.
	 */
	protected void cleanup() {}

	public final BlockerView peekBlocker() {
		return _blocker;
	}

	public final JComponent peekAnchor() {
		return _blocker;
	}

	/**
	 * Replaces the current card with the given one; safe to call from any thread.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void pokeCard(final AbstractCard card) {
		SwingSafe.runSafeWait(() -> {
			_card = card;
			_buttonEnter = null;
			_buttonEscape = null;
			JComponent content = card.peekContent(CardWRP.this);
			_areaCard.removeAll();
			_areaCard.add(content, BorderLayout.CENTER);
			_areaCard.revalidate();
			_areaCard.repaint();
			updateHotkeys();
			card.activate();
		});
	}

	final void pokeEnterButton(AbstractButton button) {
		_buttonEnter = button;
		updateHotkeys();
	}

	final void pokeEscapeButton(AbstractButton button) {
		_buttonEscape = button;
		updateHotkeys();
	}

	private void updateHotkeys() {
		Window win = SwingUtilities.getWindowAncestor(this);
		if (null == win)
			return;
		MGWinUtil.setEnterButton(win, _buttonEnter);
		MGWinUtil.setEscapeButton(win, _buttonEscape);
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		if (null == _card)
			pokeCard(defineInitialCard());
		return super.buildEnhancedWindowContent();
	}

	@Override
	protected void recognizeWindowOpened(WindowEvent we) {
		updateHotkeys();
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		cleanup();
	}

	@Override
	protected void handleIgnoredWindowsXClose() {
		if (null != _card)
			_card.handleIgnoredWindowExit();
	}
}
