/*
 * Listener methods for the startup, new-instance and shutdown topics print their arguments to
 * standard output so a test can read them back. The boolean system properties test.fail,
 * test.window and test.cancel make startup throw, make startup open a frame as the current XUL
 * document, or make shutdown cancel its chain.
 */
package com.ixleria.main;

import com.ixleria.dynamic.Chain;
import com.ixleria.dynamic.annotations.Inputs;
import com.ixleria.dynamic.annotations.Listener;
import com.ixleria.xul.XUL;
import com.ixleria.xul.dom.XULDocument;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The module that MainTest names in the modules setting; the test.* system properties steer it.
 */
public class TestModule {

	@Listener(topics="main.startup")
	@Inputs(names={"args"})
	public void onStartup(String[] args) throws Exception {
		System.out.println("startup=" + String.join(" ", args));
		if (Boolean.getBoolean("test.fail")) {
			throw new IllegalStateException("test.fail");
		}
		if (Boolean.getBoolean("test.window")) {
			// invokeAndWait builds the frame on the Swing event thread and blocks, so onStartup
			// returns only after the document is set.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JFrame frame = new JFrame("TestModule");
					frame.addWindowListener(new WindowAdapter() {
						// With JFrame's default hide-on-close, this fires only once the frame is
						// disposed, not when merely hidden.
						public void windowClosed(WindowEvent e) {
							System.out.println("window closed");
						}
					});
					frame.setSize(200, 100);
					frame.setVisible(true);
					XUL.setCurrentDocument(new XULDocument(frame));
				}
			});
		}
	}

	@Listener(topics="main.newInstance")
	@Inputs(names={"args"})
	public void onNewInstance(String[] args) {
		System.out.println("newInstance=" + String.join(" ", args));
	}

	@Listener(topics="main.shutdown")
	public void onShutdown(Chain chain) {
		if (Boolean.getBoolean("test.cancel")) {
			chain.cancel();
		}
	}
}
