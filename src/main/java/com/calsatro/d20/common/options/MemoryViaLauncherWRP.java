/*
 * Lets the user pick the maximum heap size stored as the MaxHeap entry of a launcher properties
 * file in the working directory. The constructor builds the heap choices from the JVM's bitness
 * and physical memory, then starts a background BlockerControl that reads the file and preselects
 * the stored value or 2048 MB. Pressing OK checks the choice against 90% of physical memory and
 * starts a second background task. That task copies the file line by line into a .tmp file with
 * the entry replaced or appended, then swaps it in through a .stash rename. The static edit action
 * opens the dialog and runs its callback only after a save has completed.
 */
package com.calsatro.d20.common.options;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.calsatro.common.format.MemoryFormatter;
import com.lorbenix.common.logging.LoggingManager;
import com.sun.management.OperatingSystemMXBean;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public final class MemoryViaLauncherWRP
extends D20OKCancelReadyPanel {
	/**
	 * Matched as a substring anywhere in a line, both when loading and saving, so any line
	 * containing it, including a comment line, counts as the entry.
	 */
	private static final String LAUNCHER_KEY = "MaxHeap";
	
	private final JComboBox _comboMemOptions;
	
	/**
	 * Written by the load thread and left null when no parsable entry is found; the Swing-thread
	 * initializer then keeps the default selection.
	 */
	private MemOption _memory = null;
	
	private final BlockerView _blocker;
	
	/**
	 * Set only after swap succeeds; EditAction reads it after showDialog returns to decide whether
	 * to run its callback.
	 */
	private boolean _success = false;
	
	/**
	 * A heap size in megabytes; -1 marks the single "Unknown" placeholder used when no real option
	 * could be built.
	 */
	private static final class MemOption {
		
		private final long _megabytes;
		
		private MemOption(){
			_megabytes = -1;
		}
		
		private MemOption(long megabytes){
			_megabytes = megabytes;
		}
		
		@Override
		public String toString() {
			if( _megabytes == -1 )
				return "Unknown";
			else
				return MemoryFormatter.parse( megabytesToBytes( _megabytes ) );
		}
		
		/**
		 * Equality by megabytes lets a freshly built instance, such as new MemOption(2048), select
		 * the combo entry of the same size through setSelectedItem.
		 */
		@Override
		public boolean equals(Object o){
			if( o instanceof MemOption )
				return _megabytes == ((MemOption)o)._megabytes;
			return false;
		}

		/**
		 * Produces text such as MaxHeap=2048m, the suffixed form that extractValue reads back as
		 * megabytes.
		 */
		private String formatForMemory() {
			return LAUNCHER_KEY + '=' + _megabytes + 'm';
		}
	}
	
	/**
	 * For example, 2048 MB becomes 2,147,483,648 bytes.
	 */
	private static long megabytesToBytes(long megabytes){
		return megabytes * 1024l * 1024l;
	}
	
	private MemoryViaLauncherWRP(){
		
		// With fewer than two choices the combo is disabled, and resolveMemoryLimit then refuses
		// to save at all.
		final MemOption[] _availableOptions = buildAvailableOptions();
		_comboMemOptions = D20LF.Spcl.combo( _availableOptions );
		if( _availableOptions.length < 2 )
			_comboMemOptions.setEnabled( false );
		
		String memAvail;
		try {
			// Physical memory is only used for this label here; a failure still lets the dialog
			// open, showing "Unknown".
			memAvail = MemoryFormatter.parse( determinePhysicalMemory() );
		} catch (Exception e) {
			String msg = "Unable to determine physical memory.";
			LoggingManager.warn(MemoryViaLauncherWRP.class, msg, e);
			memAvail = "Unknown";
		}
		final JComponent area = Box.createHorizontalBox();
		area.setBorder( D20LF.Brdr.padded(4) );
		area.add( LAF.Label.common("D20PRO will allocate at most "));
		area.add( _comboMemOptions );
		area.add( LAF.Label.common(" of "+memAvail+" available physical memory.") );
		_blocker = D20LF.Spcl.blocker( area );
		add(_blocker);
				
		// OK stays disabled until the load thread has read the file, so a save cannot run on the
		// default selection by accident.
		setEnabled_OK( false );
		new LoadMemoryLogic();
	}
	
	private class LoadMemoryLogic
	extends BlockerControl {

		LoadMemoryLogic() {
			super(LoadMemoryLogic.class, "Loading memory options...", MemoryViaLauncherWRP.this._blocker);
			startThread();
		}

		/**
		 * Takes the text after the last '=' and strips a trailing m. For example, "MaxHeap=4096m"
		 * gives 4096, and "MaxHeap=2147483648" is divided by 1,048,576 to give 2048. It returns
		 * null for a missing '=', an empty value or a non-numeric value.
		 */
		private MemOption extractValue(String line){
			if( line.indexOf( LAUNCHER_KEY ) != -1 ){
				LoggingManager.info(MemoryViaLauncherWRP.class, "Found: "+line);
				
				final int equalsIndex = line.lastIndexOf('=');
				if( equalsIndex == -1 || equalsIndex == line.length() - 1 ) {
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Malformed property: "+line);
					return null;
				}
				
				String value = line.substring(equalsIndex + 1);
				boolean isInMegs = value.endsWith( "m" );
				if( isInMegs )
					value = value.substring(0, value.length() - 1);
				
				try{
					long parsed = Long.parseLong(value);
					// values without the 'm' suffix are in bytes
					if( !isInMegs )
						parsed /= 1024l * 1024l;
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Remembered value: "+parsed);
					return new MemOption(parsed);
				}catch(Exception e){
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Malformed value: "+value);
					return null;
				}
			}
			return null;
		}
		
		@Override
		protected void work() {
			// Only the first line containing the key is examined before the loop breaks. Any
			// failure, including a missing file, shows an error and closes the window.
			try{
				final File file = defineLauncherFile();
				Scanner scan = null;
				try{
					scan = new Scanner( file );
					while( scan.hasNextLine() ){
						String line = scan.nextLine();
						if( line.indexOf( LAUNCHER_KEY ) != -1 ) {
							LoggingManager.info(MemoryViaLauncherWRP.class, "Found: "+line);
							
							final MemOption option = extractValue(line);
							if( null != option )
								_memory = option;
							
							break;
						}
					}
				} finally {
					if( null != scan )
						try{
							scan.close();
						}catch(Exception e){
							LoggingManager.warn(LoadMemoryLogic.class, "Failed to close Scanner", e);
						}
				}
				
				// OK is enabled even when no entry was found; saving then appends one.
				setEnabled_OK( true );
				SwingSafe.runLater( new SafeRunnable(MemoryViaLauncherWRP.class.getName() + "Init") {

					@Override
					protected void safeRun() {
						// 2048 MB is selected first as the default, then overridden by the stored
						// value. Each call takes effect only when an equal option exists, so a
						// 32-bit list keeps its first entry.
						_comboMemOptions.setSelectedItem( new MemOption(2048l) );// 2gb
						if( null != _memory )
							_comboMemOptions.setSelectedItem( _memory );
					}
				});
			}catch(Exception e) {
				D20LF.Dlg.showError(MemoryViaLauncherWRP.this, "Failed to load Launcher file", e);
				disposeWindow();
			}
		}
	}
	
	private class SaveMemoryLogic
	extends BlockerControl {

		SaveMemoryLogic(){
			super(SaveMemoryLogic.class, "Saving memory options...", MemoryViaLauncherWRP.this._blocker);
			startThread();
		}
		
		/**
		 * The original is renamed to .stash, then the replacement is renamed into its place. If
		 * the second rename fails, the stash is renamed back. Every path that does not return ends
		 * in the exception below.
		 */
		private void swap(File original, File replacement) throws UserVisibleException {
			if(!replacement.isFile())
				throw new UserVisibleException("Missing replacement file: "+replacement.getAbsolutePath());
			
			final File stash = new File( original.getParentFile(), original.getName() + ".stash");
			// A leftover stash from an earlier run is removed first, so the rename of the original
			// does not collide with it.
			if( stash.isFile() ) {
				try{
					FileLibrary.deleteOrThrow(stash);
				}catch(Exception e){
					throw new UserVisibleException("Failed to delete: "+stash.getAbsolutePath());
				}
			}
			
			if( original.renameTo(stash) ) {
				if( replacement.renameTo(original) ) {
					LoggingManager.info(MemoryViaLauncherWRP.class, "Successfully updated: "+original.getAbsolutePath());
					if(!stash.delete())
						LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to delete temp file: "+stash.getAbsolutePath());
					return;
				}else{
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to rename replacement:"+replacement.getAbsolutePath() + " to: "+original.getAbsolutePath());
					if(!stash.renameTo(original))
						LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to restore original from stash");
				}
			}else
				LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to rename original to: "+stash.getAbsolutePath());
			throw new UserVisibleException("Failed to update memory options");
		}
		
		@Override
		protected void work() {
			Scanner scan = null;
			BufferedWriter writer = null;
			File file = null;
			File replacementFile = null;
			
			boolean success = false;
			
			try{
				file = defineLauncherFile();
				scan = new Scanner( file );
				
				// The replacement sits in the same directory as the original, so swap only has to
				// rename files within one folder.
				replacementFile = new File( file.getParentFile(), file.getName() + ".tmp" );
				writer = new BufferedWriter( new FileWriter( replacementFile ) );
				
				final MemOption memoryLimit = resolveMemoryLimit();
				
				boolean first = true;
				boolean found = false;
				while( scan.hasNextLine() ) {
					// A separator goes before every line except the first, so the copy does not
					// gain a trailing newline. newLine uses the platform separator.
					if( first )
						first = false;
					else
						writer.newLine();
					
					String line = scan.nextLine();
					// Every matching line is replaced, unlike loading, which stops at the first
					// match.
					if( line.indexOf( LAUNCHER_KEY ) != -1 ) {
						line = memoryLimit.formatForMemory();
						found = true;
						LoggingManager.info(MemoryViaLauncherWRP.class, "Applied: "+line);
					}
					
					writer.write( line );
				}
				
				// Without an entry, a blank line, a two-line comment header and the entry are
				// appended after the copied content.
				if( !found ) {
					LoggingManager.info(MemoryViaLauncherWRP.class, "Applied missing "+LAUNCHER_KEY);
					
					writer.newLine();
					
					writer.newLine();
					writer.write("#   "+LAUNCHER_KEY.toUpperCase());
					writer.newLine();
					writer.write("#   Introduced by d20Pro");
					
					writer.newLine();
					writer.newLine();
					writer.write( memoryLimit.formatForMemory() );
				}
				
				success = true;
			}catch(Exception e){
				D20LF.Dlg.showError(MemoryViaLauncherWRP.this, "Failed to save memory options", e);
				setEnabled_OK( true );
			}finally{
				if( null != scan )
					try{
						scan.close();
					}catch(Exception e){
						LoggingManager.warn(LoadMemoryLogic.class, "Failed to close Scanner", e);
					}
				
				if( null != writer )
					try{
						writer.close();
					}catch(Exception e){
						LoggingManager.warn(LoadMemoryLogic.class, "Failed to close BufferedWriter", e);
					}
			}
			
			// The swap runs only after the finally block has closed the writer, so the .tmp file
			// is complete before it is renamed.
			if( success )
				try{
					swap( file, replacementFile );
					
					_success = true;
					
					D20LF.Dlg.showInfo(MemoryViaLauncherWRP.this, "Please restart d20Pro to apply your changes." );
					
					disposeWindow();
				}catch(UserVisibleException uve){
					D20LF.Dlg.showError(MemoryViaLauncherWRP.this, uve);
					// After a failed swap, OK is enabled again so the user can retry.
					setEnabled_OK( true );
				}
			else
				setEnabled_OK( true );
		}
	}
	
	private MemOption resolveMemoryLimit() throws UserVisibleException {
		// A disabled combo holds only the 32-bit choice or the Unknown placeholder, so saving is
		// refused.
		if( !_comboMemOptions.isEnabled() )
			throw new UserVisibleException( "Memory settings are not available" );
		
		return (MemOption) _comboMemOptions.getSelectedItem();
	}

	/**
	 * Rejects limits at or above 90% of physical memory. With 8 GB (8,589,934,592 bytes) the
	 * threshold is about 7,730,941,133 bytes, so 8192 MB is rejected and 7168 MB passes. If
	 * detection fails, a warning is shown and the save proceeds.
	 */
	@Override
	protected void recognizePressedOK() throws UserVisibleException {
		final MemOption memoryLimit = resolveMemoryLimit();
		long physicalMemory = -1;
		try {
			physicalMemory = determinePhysicalMemory();
		} catch (Exception e) {
			String msg = "Unable to determine physical memory.";
			LoggingManager.warn(MemoryViaLauncherWRP.class, msg, e);
			D20LF.Dlg.showError(this, msg+" Please verify that your computer has at least "+memoryLimit+" of RAM."); 
		}
		if( physicalMemory != -1 && megabytesToBytes( memoryLimit._megabytes ) >= physicalMemory * 0.9 )
			throw new UserVisibleException( "Not enough physical memory was detected. Please select a small value.");
		
		setEnabled_OK( false );
		new SaveMemoryLogic();

		haltOKRecognition();
	}
	
	/**
	 * A 32-bit JVM offers only 1024 MB, and any other or missing data model offers the Unknown
	 * placeholder.
	 */
	private static MemOption[] buildAvailableOptions(){
		final LinkedList<MemOption> options = new LinkedList<MemOption>();
		final String bitFlavor = System.getProperty("sun.arch.data.model");
		if( "32".equals( bitFlavor ) )
			add32Options( options );
		
		if( "64".equals( bitFlavor ) )
			add64Options( options );
		
		if( options.isEmpty() )
			options.add( new MemOption() );
		
		return options.toArray( new MemOption[options.size()] );
	}

	private static void add32Options(final LinkedList<MemOption> options) {
		options.add( new MemOption(1024l) );
	}

	/**
	 * Adds 1024 MB, then steps of 1024 from 2048 while below physical memory. For 8 GB this gives
	 * 1024, 2048 up to 7168, since 8192 MB is not below 8 GB. If detection fails, only 1024
	 * remains and the combo is disabled.
	 */
	private static void add64Options(final LinkedList<MemOption> options) {
		add32Options(options);
		
		try {
			final long physicalMemory = determinePhysicalMemory();
			final long delta = 1024l;
			long mem = delta + delta;
			while( megabytesToBytes(mem) < physicalMemory ) {
				options.add( new MemOption(mem) );
				mem += delta;
			}
		} catch (Exception e) {
			String msg = "Unable to determine physical memory.";
			LoggingManager.warn(MemoryViaLauncherWRP.class, msg, e);
		}
	}
	
	/**
	 * Any Throwable, including a failed cast when the platform bean is not the com.sun type, is
	 * wrapped as a user-visible exception.
	 */
	private static long determinePhysicalMemory()
	throws UserVisibleException {
		try{
			OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
			long physicalMemorySize = os.getTotalPhysicalMemorySize();
			return physicalMemorySize;
		}catch(Throwable t){
			throw new UserVisibleException("Failed to determine physical memory", t);
		}
	}
	
	@Override
	public String getTitle() {
		return "Memory Options";
	}
	
	/**
	 * A relative path, so it resolves against the process's working directory.
	 */
	private static File defineLauncherFile(){
		return new File( "d20Pro.prp" );
	}
	
	private static boolean hasLauncherFile(){
		return defineLauncherFile().isFile();
	}
	
	private static boolean hasLauncherProperty(){
		// True only when the system property equals "true", ignoring case.
		return Boolean.parseBoolean( System.getProperty("NSISLauncher") );
	}
	
	private static class EditAction
	extends AbstractAction {

		private final SafeRunnable _callback;
		private final JComponent _anchor;
		
		private EditAction( JComponent anchor, SafeRunnable callback ){
			super("Edit...");
			
			_anchor = anchor;
			_callback = callback;
			
			// Both checks run once when the action is built; its enabled state does not follow
			// later changes.
			final boolean enable = hasLauncherFile() && hasLauncherProperty();
			setEnabled( enable );
			putValue(Action.SHORT_DESCRIPTION, enable
					? "Edit memory options for d20Pro"
					: "Memory config not found. Please manage memory settings directly.");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			final MemoryViaLauncherWRP wrp = new MemoryViaLauncherWRP();
			wrp.showDialog(_anchor);
			
			// The callback runs only when the save thread completed the swap before showDialog
			// returned.
			if( wrp._success && null != _callback)
				_callback.run();
		}
		
	}

	
	public static Action buildEditAction(JComponent anchor, SafeRunnable callback){
		return new EditAction(anchor,callback );
	}
	
	/**
	 * Returns "Upper Memory Limit: " followed by the text from MemoryView.formatUpperMemoryLimit.
	 */
	public static String formatMemory(){
		final StringBuilder msg = new StringBuilder("Upper Memory Limit");

		msg.append(": ").append(MemoryView.formatUpperMemoryLimit());
		
		return msg.toString();
	}
}
