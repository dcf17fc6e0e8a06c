package com.calsatro.transport2.common;

import com.calsatro.transport2.common.exceptions.LocalException;

public class BridgeTable {

   private RemoteInvocationBridge[] _table;

   private volatile short _index = -1;

   /**
    * Advance the index, wrapping around at the end of the table.
    */
   private synchronized short incIndex() {
      _index++;
      if (_index >= _table.length || _index < 0) {
         _index = 0;
      }
      return _index;
   }

   public BridgeTable(short size) {
      _table = new RemoteInvocationBridge[size];
   }

   public RemoteInvocationBridge getAvailableBridge() throws LocalException {

      Object o = null;
      long count = 0;
      short index = 0;
      int timeout = 0;
      int size = _table.length;

      do {
         count++;

         index = incIndex();

         o = _table[index];

         if ((count > (size * 5)) && (o != null)) {
            if (++timeout > 3) {
               break;
            }
            /*
             * Do this sleep as quickly as possible inorder to allow threads to finish and remove there items from list
             */
            try {
               Thread.sleep(2000L);
            } catch (Exception ex) {
            }
            count = 0;
         }

         if (o == null) {
            /*
             * Synchronize on table only if item at position index is null to prevent multiple threads trying to fill same slot.
             */
            RemoteInvocationBridge bridge = null;
            synchronized (_table) {
               /*
                * Double check that item still equals null, it is possible that a previous thread from returning synchronizing already set this item.
                */
               o = _table[index];
               if (o != null) {
                  continue;
               }
               bridge = new RemoteInvocationBridge(index);
               _table[index] = bridge;
            }
            return bridge;
         }

      } while (o != null);

      throw new LocalException("Unable to locate a free local invocation bridge slot!");
   }

   public RemoteInvocationBridge getBridge(short index) {
      return _table[index];
   }

   public void remove(RemoteInvocationBridge bridge) {
      synchronized (_table) {
         _table[bridge.getReqNum()] = null;
      }
   }

   public void signalAll() {
      int size = _table.length;
      synchronized (_table) {
         for (short i = 0; i < size; i++) {
            RemoteInvocationBridge bridge = _table[i];
            _table[i] = null;
            if (bridge != null) {
               bridge.responseReceived(null);
            }
         }
      }
   }
}
