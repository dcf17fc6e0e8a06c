package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandCluster;
import com.calsatro.d20.common.command.CommandTemplate;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The line under the game log where the user types chat and commands. Input starting with "/"
 * runs the named command; anything else goes to the default command (usually a message to all).
 */
public class EnhancedGameLogInputPanel extends JComponent {

	/**
	 * What an application offers in its game log input.
	 */
	public interface Controller {
		AbstractApp accessApp();

		List<CommandTemplate> defineCommands();

		CommandTemplate defineDefaultCommand();

		/**
		 * Whether the participants panel shows who is busy on the network.
		 */
		boolean showNetworkBusy();
	}

	public static JButton buildInputSubmitButton(Action action) {
		JButton button = LAF.Button.common(action);
		button.setText(">");
		button.setToolTipText("Submit");
		return button;
	}

	public static JTextField buildInputTextField() {
		JTextField text = D20LF.T.field("", 16);
		text.setName("GameLogInput");
		return text;
	}

	public static JComponent buildInputPromptArrow() {
		JLabel label = LAF.Label.common(" > ", SwingConstants.CENTER);
		label.setName("GameLogInput");
		return label;
	}

	private final CommandCluster _cluster;
	private final JTextField _textInput;

	public EnhancedGameLogInputPanel(Controller controller) {
		_cluster = new CommandCluster(controller.accessApp(), controller.defineDefaultCommand());
		for (CommandTemplate command : controller.defineCommands())
			_cluster.registerCommand(command);

		final JButton buttonSubmit = buildInputSubmitButton(new SubmitAction());
		_textInput = buildInputTextField();
		_textInput.addActionListener(ae -> buttonSubmit.doClick());

		JComponent areaW = Box.createHorizontalBox();
		areaW.add(buttonSubmit);
		areaW.add(buildInputPromptArrow());

		setLayout(new BorderLayout());
		add(areaW, BorderLayout.WEST);
		add(_textInput, BorderLayout.CENTER);
	}

	public JTextField getInputText() {
		return _textInput;
	}

	private class SubmitAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			String input = _textInput.getText().trim();
			if (input.isEmpty())
				return;
			_textInput.setText("");
			_cluster.parseCommand(input);
		}
	}
}
