/*
 * Shows the target currently chosen for this control and lets the user replace or clear it.
 * Clicking the area swaps the surrounding container's content for a chooser built from the current
 * potential targets. The chooser's callback stores any selection through pokeMob and then restores
 * the container. pokeMob keeps the stored target and redraws the area once buildNode has created
 * it, showing either the target's name with a detach button or the subclass's empty text.
 */
package com.calsatro.d20.common.jfx;

import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.evrenix.jfx.node.RevertableContent;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.chooser.MobChooserWrap;
import com.calsatro.d20.common.util.ImageProvider;

import java.util.List;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import javax.swing.JComponent;

public abstract class MobTargetWrap
		extends D20SimpleNodeWrap {
	
	protected abstract JComponent peekAnchor();

	protected abstract List<GenericMapObject> peekPotentialTargets();

	protected abstract ImageProvider peekImgProvider();

	protected abstract String peekEmptyText();
	
	
	private final BorderPane _area;
	/**
	 * Empty until a target is chosen or set; pokeMob(null) returns it to empty.
	 */
	private Optional<GenericMapObject> _mob;
	private final RevertableContent _container;
	
	
	public MobTargetWrap(RevertableContent container) {
		_container = container;
		_area = new BorderPane();
		_mob = Optional.empty();
	}
	
	
	@Override
	@JFXThreadOnly
	protected Node buildNode() {
		_area.setCursor(Cursor.HAND);
		// Each click builds a new chooser, so the potential targets are read when the user clicks,
		// not when the node is built.
		_area.setOnMouseClicked((MouseEvent event) -> {
			MobChooserWrap chooser = new MobChooserWrap(peekPotentialTargets(), peekImgProvider(), optMob -> {
				// An empty result means nothing was picked and the current target stays; in both
				// cases the container's previous content is restored afterwards.
				optMob.ifPresent(mob -> pokeMob(mob));
				_container.revertContent();
			});
			_container.pokeContent(chooser.peekNode());
		});
		
		// Shows whatever target was set before the node existed, since pokeMob skips redrawing
		// until then.
		updateNode();
		
		return _area;
	}
	
	@JFXThreadOnly
	private void updateNode() {
		final Node content;
		
		if(_mob.isPresent()) {
			GenericMapObject target = _mob.get();
			
			Button buttonDetach = JFXLAF.Bttn.icon("minix");
			// Clearing goes through pokeMob like a selection, so the stored value and the view
			// change together.
			buttonDetach.setOnAction(event -> pokeMob(null));
			
			Label labelName = new Label(target.getName());
			BorderPane.setAlignment(labelName, Pos.CENTER_LEFT);
			
			BorderPane area = new BorderPane(labelName);
			area.setRight(buttonDetach);
			
			content = area;
		}
		else {
			Label label = JFXLAF.Lbl.Sty.chooserEmpty(peekEmptyText());
			BorderPane.setAlignment(label, Pos.CENTER_LEFT);
			
			content = label;
		}
		
		_area.setCenter(content);
	}
	
	@JFXThreadOnly
	public void pokeMob(GenericMapObject mob) {
		JFXThread.throwIfNotApplicationThread();
		
		_mob = Optional.ofNullable(mob);
		
		// Before buildNode has run there is nothing to redraw; buildNode calls updateNode itself,
		// so the stored target still appears later.
		if(hasNode())
			updateNode();
	}
	
	@JFXThreadOnly
	public Optional<GenericMapObject> peekMob(){
		JFXThread.throwIfNotApplicationThread();
		
		return _mob;
	}
	
	@JFXThreadOnly
	public boolean hasMob() {
		JFXThread.throwIfNotApplicationThread();
		
		return _mob.isPresent();
	}
}
