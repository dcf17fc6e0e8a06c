/*
 * Swing editor for a set of attack-quality names. Each name shows as a token with a remove button,
 * followed by a "+ Quality" button. Clicking a token or that button opens a popup child listing
 * the available qualities sorted by name. Each commit edits the given set in place, then rebuilds
 * the row and notifies change listeners. The Set<?> constructor wraps quality objects in
 * QualityNames so that name edits reach the caller's set, and it takes the choices from Rules or a
 * built-in list.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20PopupGumpChild;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

public class AttackQualityVC extends D20AbstractMVC {
    private static final long serialVersionUID = 736132777938539416L;

    /**
     * The caller's set, edited in place rather than copied.
     */
    private final LinkedHashSet<String> _qualities;
    private JComponent _areaQualities;
    private final D20PopupGump _parentGump;

    private static final Logger logger = Logger.getLogger( AttackQualityVC.class );
    /**
     * Static, so each construction replaces the choice list for every instance, including popups
     * opened later from older editors.
     */
    private static List<String> QUALITIES;


    public AttackQualityVC( final LinkedHashSet<String> qualities, final List<String> availableQualities,
                            D20PopupGump parentGump ) {
        _qualities = qualities;
        _parentGump = parentGump;
        QUALITIES = availableQualities;
    }

    /**
     * Edits a set of quality objects (a damage's qualities, a damage reduction's qualities). The
     * choices are the rules' attack qualities.
     */
    public AttackQualityVC( final Set<?> qualities, D20PopupGump parentGump ) {
        this( new QualityNames( qualities ), declareRulesQualities( ), parentGump );
    }

    private static List<String> declareRulesQualities( ) {
        try {
            // A missing field, a failing lookup or a wrong type is logged at debug level and leads
            // to the built-in list. The copy keeps later edits away from the rules' own list.
            List<String> fromRules = (List<String>) Rules.getInstance( ).getFieldValue( "Rules.ATTACK_QUALITIES.LIST" );
            if( null != fromRules )
                return new ArrayList<String>( fromRules );
        } catch( Exception e ) {
            logger.debug( "The rules list no attack qualities", e );
        }
        return new ArrayList<String>( Arrays.asList( "slashing", "piercing", "bludgeoning", "magic", "fire", "cold",
                "acid", "electricity", "sonic", "force", "good", "evil", "lawful", "chaotic", "silver", "cold iron",
                "admantine", "epic", "subdual" ) );
    }

    /**
     * The names of a set of quality objects. Adding or removing a name here adds or removes the
     * matching quality in the backing set.
     */
    private static final class QualityNames extends LinkedHashSet<String> {
        private static final long serialVersionUID = 1L;
        private final Set<Object> _backing;

        private QualityNames( Set<?> backing ) {
            // Cast so that add and remove below can store objects back into the caller's set.
            _backing = (Set<Object>) backing;
            for( Object quality : backing ) {
                // Quality objects show by declared name, anything else by String.valueOf.
                // super.add is used so the initial fill does not write wrapper objects back into
                // the backing set.
                super.add( quality instanceof CreatureAttackQuality
                        ? ( (CreatureAttackQuality) quality ).declareName( ) : String.valueOf( quality ) );
            }
        }

        @Override
        public boolean add( String name ) {
            // Only a name not already present reaches the backing set; a duplicate returns false
            // and leaves the backing set untouched.
            if( !super.add( name ) )
                return false;
            if( null != _backing )
                _backing.add( new CreatureAttackQuality_Named( name ) );
            return true;
        }

        @Override
        public boolean remove( Object name ) {
            if( !super.remove( name ) )
                return false;
            // The name is removed both as a plain string and as a Named wrapper, the form add
            // uses, so either kind of backing entry goes away.
            _backing.remove( name );
            _backing.remove( new CreatureAttackQuality_Named( (String) name ) );
            return true;
        }
    }

    protected JComponent buildContent_Initial( ) {
        _areaQualities = Box.createHorizontalBox( );
        refreshQualities( );
        return _areaQualities;
    }

    private void refreshQualities( ) {
        // The row is rebuilt from scratch: one token and a 2-pixel strut per quality, with the add
        // button always last.
        _areaQualities.removeAll( );

        String q = "";
        for (Object quality : _qualities) {
            if (quality instanceof String) {
                q = (String) quality;
            } else {
                q = ((CreatureAttackQuality) quality).declareName();
            }

            _areaQualities.add(new QualityToken(q));
            _areaQualities.add(Box.createHorizontalStrut(2));
        }

        _areaQualities.add( LAF.Button.common( new NewQualityAction( ) ) );
    }


    /**
     * Runs after every edit so both the display and the listeners see the new set.
     */
    private void refresh( ) {
        refreshQualities( );
        notifyChangeListeners( );
    }

    private class NewQualityAction extends AbstractAction {

        private NewQualityAction( ) {
            super( "+ Quality" );
            putValue( SHORT_DESCRIPTION, "Creates a new quality for this line of damage" );
        }

        public void actionPerformed( ActionEvent ae ) {
            // The popup is anchored to the button that was clicked.
            _parentGump.showChild( new NewQualityGump_New( ), (JComponent) ae.getSource( ) );
        }
    }

    private class QualityToken extends JComponent implements ActionListener {
        private final String _quality;

        private QualityToken( String quality ) {
            _quality = quality;
            setLayout( new BorderLayout( ) );
            setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );

            add( buildContent_Label( quality ) );
            add( LAF.Button.miniXInWrapper( new RemoveQualityAction( ) ), BorderLayout.EAST );
        }

        protected JComponent buildContent_Label( String quality ) {
            JLabel label = D20LF.L.labelCommon( quality );
            label.setCursor( new Cursor( Cursor.HAND_CURSOR ) );

            new ButtonMimicAdapter( label, this );
            return label;
        }

        protected void paintComponent( final Graphics g ) {
            Dimension size = getSize( );
            // Translucent black with alpha 50 out of 255, drawn under the label and the remove
            // button.
            g.setColor( new Color( 0, 0, 0, 50 ) );
            g.fillRect( 0, 0, size.width, size.height );
            g.drawRect( 0, 0, size.width, size.height );
        }

        public void actionPerformed( ActionEvent ae ) {
            _parentGump.showChild( new NewQualityGump_Change( _quality ), (JComponent) ae.getSource( ) );
        }

        private class RemoveQualityAction extends AbstractAction {

            public void actionPerformed( ActionEvent ae ) {
                // With a QualityNames set, this also removes the matching entry from the backing
                // set.
                _qualities.remove( _quality );
                refresh( );
            }
        }

    }

    private class NewQualityGump_Change extends NewQualityGump {
        private final String _qualityToReplace;

        private NewQualityGump_Change( String qualityToReplace ) {
            _qualityToReplace = qualityToReplace;
        }

        protected void commit( D20PopupGump parentGump ) {
            String quality = accessSelected( );

            if( quality != null ) {
                // Remove-then-add puts the replacement at the end of insertion order. If the
                // chosen name is already present elsewhere, the old name is still removed but
                // nothing is duplicated.
                _qualities.remove( _qualityToReplace );
                _qualities.add( quality );
                refresh( );
            } else
                LoggingManager.severe( AttackQualityVC.class, "Ignoring attempt to add quality when none are selected" );
        }
    }

    private abstract class NewQualityGump extends D20PopupGumpChild {
        private JList<String> _listQualities;

        private NewQualityGump( ) {
            super( _parentGump );
        }

        protected JComponent buildContent( ) {
            ArrayList<String> qualities = new ArrayList<String>();

            // Snapshot of the shared list at build time, sorted in a copy so the shared list's
            // order is untouched.
            qualities.addAll( QUALITIES );

            Collections.sort( qualities );

            // With no choices, the child marks itself for death and shows an empty panel.
            if( qualities.isEmpty( ) ) {
                markForDeath( );
                return new JPanel( );
            }

            _listQualities = D20LF.Spcl.list(qualities.toArray(new String[0]));
            _listQualities.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            _listQualities.getSelectionModel( ).addListSelectionListener( new Gopher( ) );

            JScrollPane pane = new JScrollPane( _listQualities, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

            return pane;
        }

        @Override
        protected JComponent buildContent_Console() {
            return null;
        }

        private class Gopher extends D20PopupGump.SelectionGopher {
            protected boolean isSelectionValid( ) {
                // A selection counts as valid only when an item is actually selected.
                return accessSelected( ) != null;
            }
        }

        protected String accessSelected( ) {
            // Null when nothing is selected; both commit paths check this before editing.
            return _listQualities.getSelectedValue( );
        }

    }

    private class NewQualityGump_New extends NewQualityGump {

        private NewQualityGump_New( ) {
        }

        protected void commit( D20PopupGump parentGump ) {
            String quality = accessSelected( );

            if( quality != null ) {
                // Adding a name already in the set changes nothing, but the row is still rebuilt
                // and listeners are still notified.
                _qualities.add( quality );
                refresh( );
            } else
                LoggingManager.severe( NewQualityGump.class, "Ignoring attempt to add quality when none are selected" );
        }
    }

}
