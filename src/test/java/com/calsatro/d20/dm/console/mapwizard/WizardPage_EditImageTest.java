/*
 * Puts WizardPage_EditImage and MapWizardWRP through two cases without showing the real wizard: an
 * image larger than the page area must be laid out to the area's size, and a failing commit must
 * leave the definition's map size unchanged. The wizard object is made without running its
 * constructor, and the private fields the page and commit read are filled through reflection.
 */
package com.calsatro.d20.dm.console.mapwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.d20.laf.wizard.WizardWRP;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class WizardPage_EditImageTest {

	@Test
	@Timeout(60)
	void imageLargerThanTheWizardFillsTheEditPage() throws Exception {
		// the wizard as the page reads it: a new map's definition and a Next button
		MapWizardWRP wrp = (MapWizardWRP) new Sun14ReflectionProvider().newInstance(MapWizardWRP.class);
		set(MapWizardWRP.class, wrp, "_def", new MapWizardDefinition());
		set(WizardWRP.class, wrp, "_buttonNext", new JButton());
		set(Component.class, wrp, "appContext", get(Component.class, new JPanel(), "appContext"));
		// A lambda cannot assign a local, so the one-element array carries the size out of the
		// event thread.
		Dimension[] shown = new Dimension[1];
		SwingUtilities.invokeAndWait(() -> {
			WizardPage_EditImage page = new WizardPage_EditImage(wrp, new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB));
			// as WizardWRP shows the current page in its page area
			JPanel areaPage = new JPanel(new BorderLayout());
			areaPage.add(page.peekContent());
			JFrame frame = new JFrame();
			frame.setContentPane(areaPage);
			// addNotify makes the frame displayable without showing it.
			frame.addNotify();
			// 800x500 is smaller than the 1024x768 image, so the test expects the image area to
			// take the area's size and not the image's.
			areaPage.setSize(800, 500);
			areaPage.validate();
			frame.dispose();
			Component imageArea = page.peekContent().getComponent(0);
			shown[0] = imageArea.getSize();
		});
		assertEquals(new Dimension(800, 500), shown[0]);
	}

	@Test
	@Timeout(60)
	void finishFailingAfterTheBuildKeepsTheFreeMovementMapSize() throws Exception {
		MapWizardWRP wrp = (MapWizardWRP) new Sun14ReflectionProvider().newInstance(MapWizardWRP.class);
		MapWizardDefinition def = new MapWizardDefinition(); // free movement
		set(MapWizardWRP.class, wrp, "_def", def);
		// Captured before the commit; Dimension equality compares width and height.
		Dimension size = def.peekDimension();
		// no finish page, so the commit fails after the map is built, as a retry would follow
		assertThrows(NullPointerException.class, wrp::commitWizard);
		assertEquals(size, def.peekDimension());
	}

	/**
	 * getDeclaredField finds only fields declared on the exact class given, so callers pass the
	 * declaring class, such as WizardWRP for _buttonNext or Component for appContext.
	 */
	private static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
