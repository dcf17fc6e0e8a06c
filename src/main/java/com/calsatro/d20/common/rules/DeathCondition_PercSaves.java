/*
 * Works out a creature's death condition from its hit points and its death-save tallies, and
 * offers an editor for a percentage kept between 1 and 100. resolve reads only the hit points and
 * the template. The percentage changes through setPerc, which clamps, or through the field from
 * buildContent, whose OK action rejects out-of-range input.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Death-condition rule shown under the name "Saves", holding a percentage kept in the range 1 to
 * 100.
 */
public class DeathCondition_PercSaves extends DeathConditionRule {
    public static final String NAME="Saves";

    private int _perc = 100;

    public int getPerc() {
        return _perc;
    }

    /**
     * Clamps rather than rejects: 0 becomes 1 and 150 becomes 100.
     */
    public void setPerc(int perc) {
        if(perc<1)
            _perc = 1;
        else if (perc>100)
            _perc = 100;
        else
            _perc = perc;
    }

    /**
     * Below zero, the negative of the template's maximum hit points is the cutoff. With a maximum
     * of 10, hp -5 gives Dying after one failed save and Dead after three, and hp -10 gives Dead,
     * unless three saves have succeeded.
     */
    @Override
    public DeathCondition resolve(AbstractApp<?> app, int hp, CreatureTemplate ctr) {
        if(hp>0)
            return DeathCondition.Alive;

        if(hp==0)
            return DeathCondition.Disabled;

        short hpMax = ctr.getHPMax();
        int threshold = -hpMax;
        
        //  Three successful death saves mean the creature has stabilized.
        if (ctr.getDeathSavesSuccess() >= 3)
            return DeathCondition.Disabled;
        
        if( hp > threshold)
            return ctr.getDeathSavesFailure()<3
                    ? DeathCondition.Dying
                    : DeathCondition.Dead;

        
        return DeathCondition.Dead;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected JComponent buildContent() {
        final JTextField text = D20LF.T.fieldNonNegInt( Integer.toString( _perc ), 14 );
        text.setToolTipText( "Set any value between 1 and 100 (inclusive)" );
        class OKAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String input = text.getText();
                try {
                    // Non-numeric text throws NumberFormatException and out-of-range numbers throw
                    // below. Both reach the catch, which beeps, shows the error and restores the
                    // last accepted value.
                    int parsed = Integer.parseInt( input );
                    if( parsed < 1 || parsed > 100 )
                        throw new RuntimeException();

                    // Set directly, since the range was checked above; listeners hear only
                    // accepted values.
                    _perc = parsed;
                    notifyListener();
                }catch( Exception e ) {
                    D20Sound.beep();
                    D20LF.Dlg.showError( text, "Value must be >= 1 and <= 100" );
                    text.setText( Integer.toString( _perc ) );
                }
            }
        }
        return new D20TextFieldWithOK( text, new OKAction() );
    }
}
