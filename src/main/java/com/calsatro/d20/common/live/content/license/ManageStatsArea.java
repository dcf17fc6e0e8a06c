/*
 * Builds the panel for requesting statistics reports from the server. Each radio mode supplies a
 * command prefix, a month or quarter period type and whether to warn that the report is slow;
 * choosing a mode refills the period combo. The checkbox picks either the most recently completed
 * period or an explicit year plus month or quarter. Generate Stats starts a background task that
 * turns the current mode and selections into a command string, sends it, and shows any returned
 * files in a dialog whose buttons open each file or its folder.
 */
package com.calsatro.d20.common.live.content.license;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.TransportAwareManageArea;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdContinuationPayload;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public final class ManageStatsArea extends TransportAwareManageArea {

	private static final Logger lg = Logger.getLogger(ManageStatsArea.class);

	public static final String TAB_NAME = "Generate Stats";

	/**
	 * The character is appended after 'l' in most-recent mode, giving "lm" or "lq".
	 */
	private enum QueryType {
		Month('m'), Quarter('q');

		private final char _last;

		QueryType(char last) {
			_last = last;
		}
	};

	/**
	 * Carries the command prefix, period type and slow-report flag for one radio choice; selecting
	 * it makes it the active mode.
	 */
	private class StatsAction extends AbstractAction {
		private final String _cmd;
		private final QueryType _type;
		private final boolean _expensive;

		StatsAction(String name, String cmd, QueryType type, boolean expensive) {
			super(name);
			_cmd = cmd;
			_type = type;
			_expensive = expensive;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activate(this);
		}
	}

	/**
	 * The mode read when the command is built; set by the first radio during construction, so it
	 * is never null once the panel exists.
	 */
	private StatsAction _active;
	private JCheckBox _checkMostRecent;
	private JComboBox _comboYear;
	private JComboBox _comboOther;
	private JLabel _labelPeriod;

	public ManageStatsArea(AdminManagerWRP wrp) {
		super(wrp);
		_blocker.setContent(buildContent());
	}

	/**
	 * Swaps the period combo between "01".."12" and "1".."4" and relabels it, so _comboOther and
	 * _labelPeriod must exist first, which is why buildCombos runs before the radio loop.
	 */
	private void activate(StatsAction active) {
		_active = active;

		if (_active._type == QueryType.Month) {
			Vector<String> months = new Vector<>();
			for (int month = 1; month <= 12; month++) {
				months.add(String.format("%02d", month));
			}
			_comboOther.setModel(new DefaultComboBoxModel<>(months));

		} else {
			Vector<String> quarters = new Vector<>();
			for (int month = 1; month <= 4; month++) {
				quarters.add(Integer.toString(month));
			}
			_comboOther.setModel(new DefaultComboBoxModel<>(quarters));
		}

		_labelPeriod.setText("  " + _active._type.toString() + ": ");
	}

	private JComponent buildContent() {

		JComponent area = LAF.Area.Floating.vertical();

		_checkMostRecent = LAF.Check.common(new MostRecentAction());

		{
			JComponent combos = buildCombos();

			// Two modes are Month-based and one is Quarter-based; only the license report asks for
			// confirmation.
			final StatsAction[] modes = {
					new StatsAction("Monthly Product Stats", "mgps", QueryType.Month, false),
					new StatsAction("Quarterly Product Stats", "gps", QueryType.Quarter, false),
					new StatsAction("License Stats", "gls", QueryType.Month, true) };

			ButtonGroup group = new ButtonGroup();
			boolean first = true;

			for (StatsAction mode : modes) {
				JRadioButton radio = D20LF.Bttn.radio(mode);
				D20LF.F.increase(radio, 8.0F);
				group.add(radio);
				area.add(radio);

				// Selecting and activating the first mode gives the combos a model and _active a
				// value before the user touches anything.
				if (first) {
					radio.setSelected(true);
					activate(mode);
					first = false;
				}
			}

			area.add(Box.createVerticalStrut(5));
			area.add(_checkMostRecent);
			area.add(combos);
			area.add(Box.createVerticalStrut(10));

		}

		{
			JButton buttonGenerate = LAF.Button.common(new AbstractAction("Generate Stats") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Slow modes stop here unless the user confirms; otherwise a new task is
					// started, one per click.
					if (_active._expensive && !D20LF.Dlg.showConfirmation(_blocker,
							"It may take a long time for the Server to build this report. Do you wish to continue?")) {
						return;
					}

					new GenerateLicenseStats();
				}
			});
			area.add(buttonGenerate);
		}

		// The checkbox starts unselected, so this click selects it and runs MostRecentAction,
		// disabling the year and period combos and setting the matching tooltip.
		_checkMostRecent.doClick();

		return LAF.Area.Floating.both(area);
	}

	private JComponent buildCombos() {
		Calendar calendar = Calendar.getInstance();

		Vector<Integer> years = new Vector<>();
		// Lists the current year first, counting down to 2000.
		for (int year = calendar.get(Calendar.YEAR); year >= 2000; year--) {
			years.add(Integer.valueOf(year));
		}
		_comboYear = D20LF.Spcl.combo(years);

		_comboOther = D20LF.Spcl.combo();

		JComponent area = Box.createHorizontalBox();
		area.add(LAF.Label.common("Year: "));
		area.add(_comboYear);

		_labelPeriod = LAF.Label.common("");
		area.add(_labelPeriod);

		area.add(_comboOther);

		return LAF.Area.Hugging.left(area);
	}

	private class MostRecentAction extends AbstractAction {
		MostRecentAction() {
			super("Most recently complete period");
			updateTooltip(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Combos are editable only when an explicit period is wanted.
			final boolean historical = !isMostRecent();
			_comboYear.setEnabled(historical);
			_comboOther.setEnabled(historical);

			updateTooltip(_checkMostRecent.isSelected());
		}

		private void updateTooltip(boolean selected) {
			final String tip = selected
					? "Will return the most recent complete quarter or month, not the period in progress"
					: "Returns the period specified below";
			putValue(Action.SHORT_DESCRIPTION, tip);
		}
	};

	private boolean isMostRecent() {
		return _checkMostRecent.isSelected();
	}

	private class GenerateLicenseStats extends AdminCmdLogic {
		private GenerateLicenseStats() {
		}

		@Override
		protected void performLogic() {
			try {
				// Command is prefix, space, period; e.g. Monthly most recent gives "mgps lm",
				// Quarterly with year Y and quarter 2 gives "gps Y-Qtr2", and License with year Y
				// and month 07 gives "gls Y-07".
				StringBuilder cmd = new StringBuilder(_active._cmd);
				cmd.append(' ');

				final boolean mostRecent = isMostRecent();

				if (mostRecent) {
					cmd.append('l');
					cmd.append(_active._type._last);
				} else {
					cmd.append(_comboYear.getSelectedItem().toString()).append('-');
					if (_active._type == QueryType.Quarter) {
						cmd.append("Qtr");
					}
					cmd.append(_comboOther.getSelectedItem().toString());
				}

				CmdResponse response = invokeAdminCommand(cmd.toString());
				lg.warn("command sent to server: " + cmd.toString());
				// A missing continuation is taken to mean the server did not recognise the
				// command.
				CmdContinuation continu = response.getContinuation();

				if (null != continu) {
					// The continuation is treated as a payload carrier whose resolved files are
					// the saved report outputs.
					List<File> files = ((CmdContinuationPayload) continu).resolveResponsePayloads();
					if ((files != null) && (!files.isEmpty())) {

						StringBuilder msg = new StringBuilder("================================\n");
						for (File file : files) {
							msg.append("Response Payload file saved: " + file.getAbsolutePath() + "\r\n");
						}
						msg.append("================================\n");
						lg.debug(msg.toString());

						new StatResultWRP(files).showDialog(_blocker);
					} else {
						D20LF.Dlg.showError(_blocker, "A file was not generated. Please contact Support");
					}
				} else {
					D20LF.Dlg.showError(_blocker,
							"That command was not recognized. Please make sure you are using a valid time period.");
				}
			} catch (Exception e) {
				D20LF.Dlg.showError(_blocker,
						"Failed to Generate Stats.\nPlease make sure you have closed any previously opened reports.", e);
			}
		}
	}

	private class StatResultWRP extends D20OKReadyPanel {
		/**
		 * Relies on the caller passing a non-empty list; the folder button uses the first file's
		 * parent directory.
		 */
		StatResultWRP(List<File> files) {
			File dir = files.get(0).getParentFile();
			setLayout(new BorderLayout(0, 4));
			add(LAF.Label.dialog("Click to open a downloaded file"), BorderLayout.NORTH);
			final boolean multipleFiles = files.size() > 1;
			if (multipleFiles) {
				// Multiple files: one button per file in a scroll pane

				JComponent areaFiles = LAF.Area.clear(new VerticalFlowLayout(VerticalFlowLayout.MIDDLE));
				for (File file : files) {
					areaFiles.add(buildOpenButton(file));
				}
				JScrollPane sPane = LAF.Area.sPane(LAF.Area.Hugging.top(areaFiles), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
						ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

				add(sPane, BorderLayout.CENTER);
			} else {
				// Single file control

				add(buildOpenButton(files.get(0)));
			}
			add(LAF.Button.common(new OpenTargetAction("Open Containing Folder", LAF.Icons.loadFolder(), dir)),
					BorderLayout.SOUTH);

			// Only the multi-file layout gets a fixed height of 500 and can be resized, since its
			// list scrolls.
			if (multipleFiles) {
				PanelFactory.fixHeight(this, 500);
				setResizable(true);
			}
		}

		private JComponent buildOpenButton(File file) {
			JButton buttonFile = LAF.Button.common(new OpenTargetAction(LAF.Icons.loadFile(), file));
			buttonFile.setHorizontalAlignment(JButton.LEFT);
			return buttonFile;
		}

		@Override
		public String getTitle() {
			return "Generated Stats Results";
		}
	}

	private class OpenTargetAction extends AbstractAction {
		private final File _target;

		/**
		 * Uses the file name as the button text.
		 */
		OpenTargetAction(Icon icon, File target) {
			this(target.getName(), icon, target);
		}

		OpenTargetAction(String name, Icon icon, File target) {
			super(name);
			_target = target;
			putValue(SMALL_ICON, icon);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				// Hands the file or folder to the desktop's default application; any failure,
				// including no desktop support, ends in an error dialog.
				Desktop.getDesktop().open(_target);
			} catch (Exception e) {
				D20LF.Dlg.showError(_blocker, "Failed to open location", e);
			}
		}
	}
}
