/*
 * Lets the user pick one SRD add-on from a combo box, or none, and reports the choice as the
 * plugin's class name. buildContent_Initial fills the combo with a "<NONE>" entry at index 0 and
 * then one entry per plugin. update selects an entry from a stored class name while _updating
 * holds back notifications, so only the user's selections reach the change listeners. With no
 * plugins, no combo is created.
 */
package com.calsatro.d20.common.srd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class SRDChooser extends D20AbstractMVC {

    private final List<SRDPlugin> _srds;

    private JComboBox _comboSRD;
    /**
     * True only while update changes the selection, so the combo's listener can tell programmatic
     * changes from the user's.
     */
    private boolean _updating;
    private boolean _showLabel;
    public SRDChooser(List<SRDPlugin> srds) {
        _srds = srds;
        _updating = false;
        _showLabel = true;
    }

    /**
     * Wraps a plugin for display; a null plugin marks the "<NONE>" entry.
     */
    private static class SRDChoice {

        private final SRDPlugin _srd;
        SRDChoice(SRDPlugin srd) {
            _srd = srd;
        }

        @Override
        public String toString() {
            return isInert()
                    ? "<NONE>"
                    : _srd.peekName();
        }

        public boolean isInert() {
            return null == _srd;
        }
    }

    /**
     * Read only by buildContent_Initial, so it must be called before the content is built.
     */
    public void setShowLabel( boolean show ) {
        _showLabel = show;
    }

    protected JComponent buildContent_Initial() {
        D20TintPanel area = new D20TintPanel( 191 );

        if (!_srds.isEmpty()) {
            Vector<SRDChoice> choices = new Vector<>();
            choices.add(new SRDChoice(null));
            for (SRDPlugin srd : _srds)
                choices.add(new SRDChoice(srd));

            _comboSRD = D20LF.Spcl.combo(choices);
            _comboSRD.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    if (!_updating)
                        notifyChangeListeners();
                }
            });

            if( _showLabel )
                area.add(LAF.Label.dialog("SRD "), BorderLayout.WEST);

            area.add(_comboSRD, BorderLayout.CENTER);
        } else {
            area.add(LAF.Label.dialog("No SRD Add-ons found."), BorderLayout.CENTER);
        }

        return area;
    }

    /**
     * Gives null before the combo exists, when there are no plugins, or when "<NONE>" is selected.
     */
    public String peekSelectedSRD() {
        if(null==_comboSRD)
            return null;
        SRDChoice item = (SRDChoice) _comboSRD.getSelectedItem();
        String srd = item.isInert()
                ? null
                : item._srd.getClass().getName();

        return srd;
    }

    /**
     * A null Optional disables the combo. An empty one selects "<NONE>", and a class name selects
     * the matching entry. If no entry matches, the selection stays as it was and the combo is
     * disabled. Relies on the combo being built whenever plugins exist.
     */
    public void update( Optional<String> optSrd ) {
        if(null==optSrd) {
            if(null != _comboSRD)
                _comboSRD.setEnabled( false );
            return;
        }

        String srd = optSrd.isPresent()
                ? optSrd.get()
                : null;

        if (!_srds.isEmpty()) {
            boolean valid = false;
            try {
                _updating = true;

                if( null != srd ) {

                    int num = _comboSRD.getItemCount();
                    // Starts at 1 to skip the "<NONE>" entry, whose plugin is null.
                    for (int i = 1; i < num; i++) {
                        SRDChoice choice = (SRDChoice) _comboSRD.getItemAt(i);
                        if (srd.equals(choice._srd.getClass().getName())) {
                            _comboSRD.setSelectedIndex(i);
                            valid = true;
                            break;
                        }
                    }
                }else {
                    _comboSRD.setSelectedIndex( 0 );
                    valid = true;
                }
            } finally {
                _updating = false;
            }

            _comboSRD.setEnabled( valid );
        }
    }

    public void pokeEnabled( boolean enabled ) {
        if(null != _comboSRD)
        _comboSRD.setEnabled( enabled );
    }
}
