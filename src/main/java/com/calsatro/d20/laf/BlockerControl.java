/*
 * Runs a background task while one or more views are shown as blocked. Each BlockerView gets its
 * own TargetBlocker thread that waits the block delay, starts blocking on the Swing thread if the
 * task is still running, and stops blocking once its wait ends. run drives the subclass hooks
 * init, work, commit and cleanup, checking stillAlive between them. Its finally block signals
 * every blocker, whether the task succeeded, threw or was stopped.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.threading.StoppableRunnable;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.SwingUtilities;

public abstract class BlockerControl extends StoppableRunnable {
	private final String _taskName;

	private final BlockerView[] _targets;

	private boolean _stoppable;

	/**
	 * Delay before blocking starts, so short tasks never show the blocker; startImmediately sets
	 * it to zero.
	 */
	private int _blockDelay = 350;

	public BlockerControl( Class<?> clazz, String banner, BlockerView target ) {
		this( clazz.getName(), banner, target );
	}

	public BlockerControl( String taskName, String banner, BlockerView target ) {
		this( taskName, banner, target, false );
	}

	public BlockerControl( String taskName, String banner, BlockerView target, boolean stoppable ) {
		super( taskName );
		if( target == null )
			throw new IllegalArgumentException( "target can't be null" );
		_taskName = taskName;
		_targets = new BlockerView[] {target};
		_stoppable = stoppable;
		setBanner( banner );
	}

	public BlockerView getBlockerView() { return _targets[0]; }

	/**
	 * Only the array itself is checked for null. getBlockerView returns just its first element.
	 */
	public BlockerControl( String taskName, String banner, BlockerView[] targets, boolean stoppable ) {
		super( taskName );
		if( targets == null )
			throw new IllegalArgumentException( "targets can't be null" );
		_taskName = taskName;
		_targets = targets;
		_stoppable = stoppable;
		setBanner( banner );
	}

	protected final void startImmediately() {
		setBlockDelay( 0 );
		startThread();
	}

	/**
	 * Waits up to 1000 for the current thread to stop, then resets and starts again. A failed
	 * shutdown is logged and rethrown as an InitializationException without restarting.
	 */
	void jumpstart() throws InitializationException {
		try {
			shutDownAndJoin( 1000L );
		}
		catch( Exception e ) {
			final String msg = "Failed to shut down existing thread";
			LoggingManager.severe( BlockerControl.class, msg, e );
			throw (InitializationException) new InitializationException( msg ).seeLog();
		}
		reset();
		startThread();
	}

	protected void setBlockDelay( int blockDelay ) {
		_blockDelay = blockDelay;
	}

	protected void setBanner( String banner ) {
		for( int i = 0 ; i < _targets.length ; i++ )
			_targets[i].setBanner( banner );
	}

	/**
	 * Starts its own thread as soon as it is constructed, so creating the blockers in run starts
	 * them.
	 */
	private class TargetBlocker extends StoppableRunnable {
		private final BlockerView _target;

		private boolean _stopBlockingWhenDone;

		private TargetBlocker( BlockerView target ) {
			super( _taskName + "_TargetBlocker" );
			_target = target;
			_stopBlockingWhenDone = true;
			startThread();
		}

		private void setStopBlockingWhenDone( boolean stopBlockingWhenDone ) {
			_stopBlockingWhenDone = stopBlockingWhenDone;
		}

		@Override
		public void run() {
			// If stillAlive() is false after the delay, the view only gets focus back and never
			// blocks.
			fluidSleep( _blockDelay );
			if( !stillAlive() ) {
				_target.requestComponentFocus();
				return;
			}

			try {
				SwingUtilities.invokeAndWait( new Runnable() {
					@Override
					public void run() {
						_target.startBlocking();
					}
				} );
			}
			catch( Exception e ) {
				LoggingManager.severe( TargetBlocker.class, "invokeAndWait( start ) tripped.", e );
			}

			// This wait has no finite end of its own, so blocking stops only after fluidSleep
			// returns. run's finally block calls signalDeath on each blocker for that.
			fluidSleep( Long.MAX_VALUE );

			if( _stopBlockingWhenDone )
				try {
					SwingUtilities.invokeAndWait( new Runnable() {
						@Override
						public void run() {
							_target.stopBlocking();
						}
					} );
				}
				catch( Exception e ) {
					LoggingManager.severe( TargetBlocker.class, "invokeAndWait( stop ) tripped.", e );
				}
		}
	}

	@Override
	public final void run() {

		TargetBlocker[] blockers = new TargetBlocker[_targets.length];
		for( int i = 0 ; i < _targets.length ; i++ )
			blockers[i] = new TargetBlocker( _targets[i] );

		// Each later hook runs only while the task is still alive. cleanup runs after init
		// whenever the first check passed, but not when a hook throws, because control then jumps
		// to the catch.
		try {
			if( stillAlive() ) {
				init();
				if( stillAlive() ) {
					work();
					if( stillAlive() )
						commit();
				}
				cleanup();
			}
		}
		catch( Throwable t ) {
			recognizeUnexpectedException( t );
		}
		finally {
			for( int i = 0 ; i < blockers.length ; i++ )
				blockers[i].signalDeath();
		}
	}

	protected void recognizeUnexpectedException( Throwable t ) {
		LoggingManager.severe( BlockerControl.class, "Unexpected exception: ", t );
	}

	protected void init() {}

	protected void work() {}

	protected void commit() {}

	protected void cleanup() {}

	protected void setStoppable( boolean stoppable ) { _stoppable = stoppable; }

	public boolean isStoppable() { return _stoppable; }

	/**
	 * Only stoppable tasks can be cancelled; others throw instead of signalling.
	 */
	void cancel() {
		if( !_stoppable )
			throw new UnsupportedOperationException( "This blocking task is not stoppable and cannot be cancelled." );

		signalDeath();
	}
}
