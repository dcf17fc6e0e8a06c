/*
 * Swing test harness that loads one fixed PDF file into a shared byte array in main, then opens a
 * frame. Each "Open" click adds a tab holding a JFXPanel whose scene is built from those bytes.
 * "Close" removes the first tab.
 */
package com.calsatro.d20.common.handout;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class TestPDF extends JPanel {
	private static final Logger lg = Logger.getLogger(TestPDF.class);
	/**
	 * Set once by main before the frame exists. Every tab opened afterwards renders these same
	 * bytes.
	 */
	private static byte[] _data;
	private JComponent _comp;
	private final JTabbedPane _tabs;
	private static int _tabIndex = 0;
	TestPDF(){
		super();
		setLayout(new BorderLayout());
		// The button actions read _tabs only when clicked. By then the constructor has assigned it
		// further down.
		add(new JButton(new AbstractAction("Open") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFXPanel node = new JFXPanel();
				// Pre-increment numbers tabs from one, so the first click creates "Tab 1".
				_tabs.addTab("Tab " + ++_tabIndex, node);
				_comp = node;
				// The scene is built in a task handed to JFXThread.runSafeLater rather than inline
				// in this Swing handler. JavaFX scene graphs belong on the JavaFX application
				// thread.
				JFXThread.runSafeLater(() -> {
					lg.debug("Preparing scene for PDF");
					PDFHandoutWrap0 pdfWrap = new PDFHandoutWrap0(_data);
					Scene scene = new Scene(pdfWrap.peekNode());
					node.setScene(scene);
				});
			}
		}),BorderLayout.NORTH);
		add(new JButton(new AbstractAction("Close") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Without this guard, Close on an empty pane would make removeTabAt(0) throw
				// IndexOutOfBoundsException.
				if (_tabs.getTabCount() > 0)
					_tabs.removeTabAt(0);
			}
		}),BorderLayout.SOUTH);
		_tabs = new JTabbedPane();
		add(_tabs);
		setPreferredSize(new Dimension(500, 400));
	}
	
	static byte[] loadPDF() throws IOException {		
		return FileLibrary.getBytesFromSmallFile(new File("D:/Old DropBox/MG/Pathfinder/Pathfinder Module - Crypt of the Everflame.pdf"));
	}

	public static void main(String[] args) {
		D20.initLog4J();
		try {
			_data = loadPDF();
		} catch (Exception e) {
			// A load failure ends the process with status -1 before any UI is created.
			lg.fatal("Failed to load data", e);
			System.exit(-1);
		}
		
		JFrame frame = new JFrame("Test PDF");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().add(new TestPDF());

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

	}

}
