/*
 * Relays each declared target to the registered listeners in registration order. Duplicates are
 * kept, so a listener added twice is called twice and removeListener drops one occurrence.
 * Registering during dispatch would make the iterator throw ConcurrentModificationException.
 */
package com.calsatro.d20.common.target;

import java.util.ArrayList;
import java.util.Iterator;

public class DeclareTargetBroadcaster
{
	private ArrayList _listeners;
	public DeclareTargetBroadcaster()
	{
		_listeners=new ArrayList();
	}

	public final void addListener(DeclareTargetListener listener)
	{
		_listeners.add(listener);
	}

	public final boolean removeListener(DeclareTargetListener listener)
	{
		return _listeners.remove(listener);
	}

	public final void notifyListeners_DeclareTarget(Target_Abstract target)
	{
		Iterator i=_listeners.iterator();
		while(i.hasNext())
		{
			DeclareTargetListener listener=(DeclareTargetListener)i.next();
			listener.recognizeDeclareTarget(target);
		}
	}
	
	public final void notifyListeners_DoubleClick()
	{
		// Double-click notifications are not dispatched to listeners.
	}
}
