/*
 * Keeps string-keyed hint messages for one type, plus a set of keys the user has suppressed, which
 * is persisted per user. The type string chooses both files: the XML message file under res and
 * the memory file in the user directory. triggerHint checks suppression and looks up the message.
 * It then queues a TriggerHintLogic, which builds and shows the dialog. suppressHint and
 * resetSuppressionList change the set and rewrite the memory file on every call.
 */
package com.calsatro.d20.common.hints;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Hint Manager is responsible for managing hints and remembering which
 * ones the user has suppressed. The data is stored in a single xml file
 * as follows:
 * 
 * 	<resources>
 *		<resource key="1" msg="Message here!"/>
 *		<resource key="2" msg="Other message here!"/>
 *	</resources>
 */
public final class HintsManager {
	/**
	 * Filled only by loadHints during construction and never changed afterwards, so later lookups
	 * see the loaded contents.
	 */
	private final ConcurrentHashMap< String, String> _hints;
	/**
	 * Changed only through suppressHint and resetSuppressionList, each followed by a save.
	 */
	private final Set<String> _suppressedHints;
	private final String _type;
	private JComponent _anchor;

	public HintsManager(final JComponent initialAnchor, final String type){
		_type = type;
		// _type must be assigned first because both file paths are built from it. For example,
		// type "Map" gives res/MapHints.xml and MapHintMemory.dat in the user directory.
		_hints = loadHints(defineContentFile());
		_suppressedHints = loadMemory();
		_anchor = initialAnchor;
	}

	String accessType() {
		return _type;
	}

	public void assignAnchor(final JComponent anchor) {
		_anchor = anchor;
	}

	private File defineContentFile() {
		return new File("res/"+_type+"Hints.xml");
	}

	private File defineMemoryFile(){
		return new File(D20.getUserDir(), _type+"HintMemory.dat");
	}

	/**
	 * Never returns null: a missing file or any parse error yields an empty map. Every element
	 * that has attributes is read in document order, the root included. A later duplicate key
	 * overwrites an earlier one.
	 */
	private static ConcurrentHashMap<String, String> loadHints(final File file) {
		if(file.exists()) {
			Document doc;
			try {
				doc = getDocument( file );
				doc.getDocumentElement().normalize();
				final NodeList nodes = doc.getElementsByTagName( "*" );
				final ConcurrentHashMap<String, String> hints = new ConcurrentHashMap<String, String>();
				for(int i=0; i<nodes.getLength(); i++){
					final Node node = nodes.item( i );
					if(node.hasAttributes() ){
						final NamedNodeMap attrs = node.getAttributes();
						// An element lacking key or msg makes getNamedItem return null and throws.
						// The catch below then discards the whole map, not just that entry.
						hints.put( attrs.getNamedItem( "key" ).getNodeValue(), attrs.getNamedItem( "msg" ).getNodeValue() );
					}
				}
				return hints;
			} catch ( Exception e ) {
				LoggingManager.warn( HintsManager.class, "Failed to parse Document.", e );
			}
		}else{
			LoggingManager.warn( HintsManager.class, "No hints file found at: " +file );
		}

		LoggingManager.debug( HintsManager.class, "Returning empty hint map." );
		return new ConcurrentHashMap<String, String>();
	}

	private Set<String> loadMemory() {
		File file = defineMemoryFile();
		if(file.isFile() )
			try{
				// The cast is unchecked. A file that fails to decode falls back to an empty set,
				// which the next save writes over the old file.
				return (Set<String>)XML.fromXML( file );
			}catch(Exception e){
				LoggingManager.warn( HintsManager.class, "Failed to decode memory", e );
			}
		
		LoggingManager.debug( HintsManager.class, "Returning empty memory." );
		return new HashSet<String>();
	}

	private static Document getDocument( final File file ) throws ParserConfigurationException, SAXException, IOException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// never resolve external entities or DTDs
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		dbf.setXIncludeAware( false );
		dbf.setExpandEntityReferences( false );
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document doc = db.parse(file);
		return doc;
	}

	private static final Image ICON_HELP = LAF.Icons.HELP.getImage();

	/**
	 * Returns true only when the key is unsuppressed and has a message. The suppression check
	 * comes first, so a suppressed key with no message returns false without the severe log. The
	 * return happens before the dialog is actually shown.
	 */
	public boolean triggerHint( final String key, Component anchor ) {
		if(isSuppressed( key ))return false;

		String msg = _hints.get( key );
		if(null != msg) {
			// The stored anchor is read now, so a later assignAnchor does not affect a hint that
			// is already queued.
			if(null == anchor)
				anchor = _anchor;
			D20LF.swingSafe( new TriggerHintLogic( key, anchor ), false );
			return true;
		}else
			LoggingManager.severe( HintsManager.class, "No message for key: " +key );
		
		return false;
	}

	public boolean triggerHint( String key ) {
		return triggerHint( key, _anchor );
	}

	private class TriggerHintLogic extends SafeRunnable {
		private final String _key;
		private final Component _triggerAnchor;

		private TriggerHintLogic( final String key, final Component anchor ) {
			super( TriggerHintLogic.class.getName() +" for "+key );
			_key = key;
			_triggerAnchor = anchor;
		}

		@Override
		protected void safeRun() {
			// The message is looked up again at run time. Because _hints never changes after
			// loading, it matches the one checked in triggerHint.
			final JDialog dlg = HintWRP.build( HintsManager.this, _key, _hints.get( _key ))
					.buildDialog( _triggerAnchor );
			try{
				dlg.setIconImage( ICON_HELP );
			}catch(Exception e){
				LoggingManager.warn( TriggerHintLogic.class, "Failed to setIconImage" , e);
			}
			dlg.setVisible( true );
		}
	}

	/**
	 * Tries keys in a shuffled copy until one triggers. For example, keys {1,2,3} with 1 and 3
	 * suppressed, shuffled to [3,1,2], give false, false, then true on 2. Returns false if the map
	 * is empty or every key is suppressed.
	 */
	public boolean triggerRandomHint() {
		final List<String> keys = new ArrayList<String>( _hints.keySet() );
		Collections.shuffle( keys );
		for( String key: keys ) if(triggerHint( key ))return true;

		return false;
	}

	public boolean isSuppressed( final String key ) {
		return _suppressedHints.contains( key );
	}

	public void suppressHint( final String key, final boolean suppress ) {
		D20LF.throwIfNotEventThread();
		if(suppress)_suppressedHints.add( key );
		else _suppressedHints.remove( key );
		// Saves even when nothing changed, such as when adding a key that is already present.
		saveMemory();
	}

	private void saveMemory() {
		try{
			XML.toXML( _suppressedHints, defineMemoryFile() );
		}catch(Exception e){
			LoggingManager.warn( HintsManager.class, "Failed to encode memory" , e);
		}
	}

	public void resetSuppressionList() {
		_suppressedHints.clear();
		saveMemory();
	}
}
