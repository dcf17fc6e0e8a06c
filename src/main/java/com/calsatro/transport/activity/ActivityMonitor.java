/*
 * Tracks, for one Connection, how many incoming and outgoing transfers and synchronous calls are
 * in progress, plus when an incoming or outgoing transfer last finished. Callers pair each start
 * method with its stop method. The isActive queries report activity while a relevant count is
 * above zero, or for up to 2000 ms after the last finish. A notifier gets the monitor at
 * construction, and close removes it again.
 */
package com.calsatro.transport.activity;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;
import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.calsatro.transport.Connection;
import com.lorbenix.common.logging.LoggingManager;

public class ActivityMonitor {
   /**
    * Grace period in milliseconds: after a stop at t=10000 the monitor still reports active up to
    * and including t=12000.
    */
   private static final long ACTIVITY_TIMEOUT_INTERVAL = 2000;
   private SynchronizedInt _incomingCount;
   private SynchronizedInt _outgoingCount;
   private SynchronizedInt _syncMethodCount;
   private SynchronizedLong _activityTimestamp;
	private Connection _connection;
	private ActivityNotifier _notifier;
	
   /**
    * Slots in the array filled by snapshot.
    */
   protected static final int IN_INDEX   = 0;
   protected static final int OUT_INDEX  = 1;
   protected static final int SYNC_INDEX = 2;
   protected static final int NUM_COUNTS = 3;
   /**
    * Scratch array reused by every query method, and overwritten on each call.
    */
   private final int[] _counts = new int[ NUM_COUNTS ];

	public ActivityMonitor( Connection connection, ActivityNotifier activityNotifier ) {
		_connection = connection;
		_notifier = activityNotifier;
      _incomingCount = new SynchronizedInt( 0 );
      _outgoingCount = new SynchronizedInt( 0 );
      _syncMethodCount = new SynchronizedInt( 0 );
      // Starting the timestamp at construction makes a new, idle monitor report active for its
      // first 2000 ms.
      _activityTimestamp = new SynchronizedLong( System.currentTimeMillis() );
		
		// Without a notifier only a warning is logged; counting still works, but the monitor is
		// not registered.
		if(_notifier != null)
			_notifier.registerActivityMonitor(this);
		else
			LoggingManager.warn(ActivityMonitor.class, "Activity Notifier was not initialized when the Activity Monitor was instantiated!");
	}
   
	public final void close() {
		_notifier.unregisterActivityMonitor(this);
	}
	
   protected final Connection getConnection() {
      return _connection;
   }

   /**
    * The target array needs at least NUM_COUNTS entries. Each counter is read separately, so the
    * three values are not one atomic view.
    */
   protected final void snapshot( int[] counts ) {
      counts[IN_INDEX] = _incomingCount.get();
      counts[OUT_INDEX] = _outgoingCount.get();
      counts[SYNC_INDEX] = _syncMethodCount.get();
   }

   private void updateActivityTimestamp() {
      _activityTimestamp.set( System.currentTimeMillis() );
   }

   private void incInCount() {
      _incomingCount.increment();
   }
   
   private void decInCount() {
      // Decrement and clamp under the counter's own lock, so an unmatched stop leaves the count at
      // 0 (0 to -1, then back to 0) instead of going negative.
      synchronized( _incomingCount ) {
	      _incomingCount.decrement();
	      if( _incomingCount.get() < 0 )
	         _incomingCount.set( 0 );
      }
      // Only finishes move the timestamp, so the grace period runs from the end of the last
      // transfer.
      updateActivityTimestamp();
   }
   
   private void incOutCount() {
      _outgoingCount.increment();
   }

   private void decOutCount() {
      synchronized( _outgoingCount ) {
	      _outgoingCount.decrement();
	      if( _outgoingCount.get() < 0 )
	         _outgoingCount.set( 0 );
      }
      updateActivityTimestamp();
   }

   private void incMethodCount() {
      _syncMethodCount.increment();
   }
   
   /**
    * Clamped like the others, but it does not touch the timestamp and no query method reads this
    * count.
    */
   private void decMethodCount() {
      synchronized( _syncMethodCount ) {
	      _syncMethodCount.decrement();
	      if( _syncMethodCount.get() < 0 )
	         _syncMethodCount.set( 0 );
      }
   }

   /**
    * Example: counts of 0 and 0, with the last stop 1500 ms ago, gives true; 2500 ms ago gives
    * false.
    */
   public final boolean isCurrentlyActive() {
      snapshot( _counts );
      boolean inActivity = (_counts[IN_INDEX] > 0);
      boolean outActivity = (_counts[OUT_INDEX] > 0);
      boolean currentlyActive = (outActivity || inActivity);
      if( currentlyActive ) {
         return true;
      } else { 
	      long diff = System.currentTimeMillis() - _activityTimestamp.get();
	      return( diff <= ACTIVITY_TIMEOUT_INTERVAL );
      }
   }
   
   public final boolean isIncomingCurrentlyActive() {
      snapshot( _counts );
      boolean inActivity = (_counts[IN_INDEX] > 0);
      if( inActivity ) {
         return true;
      } else { 
	      // Stops in either direction share one timestamp, so incoming is also reported active
	      // within 2000 ms of an outgoing stop.
	      long diff = System.currentTimeMillis() - _activityTimestamp.get();
	      return( diff <= ACTIVITY_TIMEOUT_INTERVAL );
      }
   }
   
   public final boolean isOutgoingCurrentlyActive() {
      snapshot( _counts );
      boolean outActivity = (_counts[OUT_INDEX] > 0);
      if( outActivity ) {
         return true;
      } else { 
	      long diff = System.currentTimeMillis() - _activityTimestamp.get();
	      return( diff <= ACTIVITY_TIMEOUT_INTERVAL );
      }
   }
   
   public final void startIncomingActivity() {
      incInCount();
   }
   
   public final void stopIncomingActivity() {
      decInCount();
   }

   public final void startOutgoingActivity() {
      incOutCount();
	}
   
   public final void stopOutgoingActivity() {
      decOutCount();
   }
   
   public final void startSynchronousMethodCall() {
      incMethodCount();
   }

   public final void stopSynchronousMethodCall() {
      decMethodCount();
	}
}
