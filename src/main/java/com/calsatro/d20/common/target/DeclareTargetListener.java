/*
 * Callback that DeclareTargetBroadcaster invokes with each declared target.
 */
package com.calsatro.d20.common.target;

public interface DeclareTargetListener
{
	public void recognizeDeclareTarget(Target_Abstract target);
}
