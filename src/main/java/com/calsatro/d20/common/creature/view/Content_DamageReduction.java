/*
 * Shows a creature's damage reduction as one clickable label and, when editable, lets the user
 * change it in a popup. The constructor deep-copies the template's DR into `_dr`, so edits stay
 * local until `commit` writes `_dr` back to a template. Clicking the label opens `EditGump`; that
 * popup's own commit checks the entered amount, replaces `_dr` with a new object or null, and
 * calls `refresh` to update the label. A null `_dr` means the creature has no DR, and both the
 * label and the popup handle that case.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.AttackQualityVC;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Content_DamageReduction extends AbstractCreatureContent {

	/**
	 * Kept only so the popup can be shown against the application when the label is clicked.
	 */
	private AbstractApp _app;
	/**
	 * Working copy edited by the popup; null means no damage reduction.
	 */
	private CreatureDamageReduction _dr;
	private JLabel _labelDescription;
	
	public Content_DamageReduction(AbstractApp app, CreatureTemplate template, boolean editable) {
		super(template, editable);

		_app = app;
		
		_labelDescription = D20LF.L.labelCommon_Left("");
		_labelDescription.setBorder(D20LF.Brdr.outlineAlpha());
		// Only editable views get the hand cursor and the click handler, so read-only views never
		// open the popup.
		if(editable) {
			_labelDescription.setCursor(new Cursor(Cursor.HAND_CURSOR));
			new ButtonMimicAdapter(_labelDescription, new MouseClickAction());
		}
		
		// Serialization cloning keeps popup edits from reaching the template's own DR object
		// before `commit`.
		_dr = (CreatureDamageReduction) ObjectLibrary.deepCloneUsingSerialization(template.getDR());
				
		setLayout(new BorderLayout());
		
		setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
		add(D20PanelFactory.labeledLeftColorBox_WhiteBackground(_labelDescription, "DR", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG), BorderLayout.CENTER);
		
		// Fills the label from the copied DR so the view shows a value as soon as it is built.
		refresh();
	}
	
	public JLabel accessLabel() {
		return _labelDescription;
	}
	
	private class MouseClickAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			new EditGump().showWindow(_app, _labelDescription);
		}
	}
	
	@Override
	public void refresh() {
		if(_dr != null){
			// The leading space pads the text inside the outlined border, and the tooltip below
			// reuses this text.
			_labelDescription.setText(" " + _dr.formatDR() );
		}else{
			_labelDescription.setText(" none");
		}
		
		_labelDescription.setToolTipText( "Damage Reduction "+_labelDescription.getText() );
		PanelFactory.fixWidth(_labelDescription, 10);
	}

	@Override
	public void commit(CreatureTemplate template) {
		// Passes the working copy as it stands, which may be null when DR was switched off in the
		// popup.
		template.setDR( _dr );
	}
	
	/**
	 * Popup editor whose widgets start from the current `_dr`; only a successful `commit` changes
	 * `_dr`.
	 */
	private class EditGump extends D20PopupGump{
		private JCheckBox _checkDR;
		private JTextField _textDRAmount;
		
		private LinkedHashSet _qualities;
		private AttackQualityVC _vcAttackQuality;
		
		private JRadioButton _radioAnd;
		private JRadioButton _radioOr;
		
		private JComponent _areaCenter;
		
		@Override
		protected JComponent buildContent() {
			_checkDR = D20LF.Bttn.check( new ToggleDRAction() );
			if( null != _dr )
				_checkDR.setSelected(true);
			
			_areaCenter = buildContent_Center();
			// With no DR the amount, and/or and quality controls start hidden until the checkbox
			// is ticked.
			if( null == _dr )
				_areaCenter.setVisible(false);
			
			JComponent area = PanelFactory.newClearPanel();
			area.add( _checkDR, BorderLayout.NORTH );
			area.add(_areaCenter, BorderLayout.CENTER);
			area.setBorder(D20LF.Brdr.padded(4));
			
			return area;
		}

		private JComponent buildContent_Center() {
			_textDRAmount = D20LF.T.fieldNonNegInt("", 12);
			if (_dr != null) {
				_textDRAmount.setText(Integer.toString(_dr.getReductionAmount()));
			}
			
			// Copies the qualities into a new set so the DR object shown before editing does not
			// share this set; this set is what `commit` later puts in the new DR.
			_qualities = (null != _dr) ? new LinkedHashSet(_dr.getReductionQualities()) : 
				new LinkedHashSet();
				
			_vcAttackQuality = new AttackQualityVC(_qualities, Content_DamageReduction.EditGump.this);
			_vcAttackQuality.buildView();
			_vcAttackQuality.addChangeListener( new AttackQualityAdapter() );
	
			JComponent areaN = PanelFactory.newClearPanel();
			areaN.add( D20LF.Pnl.labeled( "Amount", PanelFactory.newFloatingPanelV(_textDRAmount)  ), BorderLayout.WEST );
			areaN.add( buildContent_AndOr(), BorderLayout.EAST );
			
			JComponent area = PanelFactory.newClearPanel();
			area.add( PanelFactory.newHuggingPanelW(areaN), BorderLayout.NORTH );
			area.add( PanelFactory.newHuggingPanelW(_vcAttackQuality.getView()), BorderLayout.SOUTH );
			
			return area;
		}
		
		private class AttackQualityAdapter implements ChangeListener{
			@Override
			public void stateChanged( ChangeEvent ce ){
				// Re-sizes the popup whenever the quality view reports a change, because its size
				// may differ.
				Content_DamageReduction.EditGump.this.pack();
			}
		}
		
		private JComponent buildContent_AndOr() {
			_radioAnd = D20LF.Bttn.radio("And");
			_radioOr = D20LF.Bttn.radio("Or");
			// "Or" is chosen only when an existing DR has `getAndDR()` false; with no DR the
			// default is "And".
			if (_dr != null && !_dr.getAndDR()) {
				_radioOr.setSelected(true);
			} else {
				_radioAnd.setSelected(true);
			}
			
			ButtonGroup group = new ButtonGroup();
			group.add(_radioAnd);
			group.add(_radioOr);
			
			JComponent area = PanelFactory.newClearPanel();
			area.add(_radioAnd, BorderLayout.WEST);
			area.add(_radioOr, BorderLayout.EAST);
			
			return area;
		}
		
		@Override
		protected void commit() throws VerificationException{
			boolean hasDR = _checkDR.isSelected();
			
			// -1 is never stored: with the box unchecked `_dr` becomes null and the amount is
			// ignored.
			int amount = -1; 
			if( hasDR ){
				String text = _textDRAmount.getText();
				if( text.length() == 0 ){
					_textDRAmount.requestFocus();
					throw new VerificationException("Enter the amount of DR");
				}
				
				try{
					amount = Integer.parseInt(text);
				}catch(NumberFormatException nfe){
					_textDRAmount.requestFocus();
					throw new VerificationException("Enter a valid amount");
				}
				
				// A parsed "0" reaches this check and is rejected, for example, while "5" passes
				// and gives DR 5.
				if( amount < 1 )
					throw new VerificationException("DR must be > 0.  To turn off DR uncheck the box above.");
			}
				
			_dr = (hasDR) ? 
					new CreatureDamageReduction(amount, _qualities, _radioAnd.isSelected() )
					: null;
					
			// Updates the outer label at once, although the template changes only when the outer
			// `commit` runs.
			Content_DamageReduction.this.refresh();
		}
		
		private class ToggleDRAction extends AbstractAction{
			private ToggleDRAction() {
				super("Damage Reduction");
			}
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Showing the controls also moves focus to the amount field so a value can be
				// typed straight away.
				boolean visible = _checkDR.isSelected();
				_areaCenter.setVisible(visible);
				pack();
				if(visible)
					_textDRAmount.requestFocus();
			}
		}
	}
}
