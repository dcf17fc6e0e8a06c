/*
 * Base panel for admin screens that send text commands to a server through the AdminTransport held
 * by the wrapper. The whole panel is a BlockerView, which subclasses fill with their content and
 * which AdminCmdLogic tasks use as the surface for their wait state and error dialogs. The invoke
 * methods log each command and its response, and refuse to run on the Swing event thread, so they
 * belong inside an AdminCmdLogic's performLogic.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.lf.SwingSafe;

import java.awt.BorderLayout;

import org.apache.log4j.Logger;

public abstract class TransportAwareManageArea extends AbstractManageArea
{
	private static final Logger lg = Logger.getLogger(TransportAwareManageArea.class);
	
	protected final AdminManagerWRP _wrp;
	/**
	 * Owned by this panel and shared with every AdminCmdLogic and dialog as their parent
	 * component.
	 */
	protected final BlockerView _blocker;
	
	public TransportAwareManageArea(AdminManagerWRP wrp)
	{
		_wrp = wrp;

		_blocker = D20LF.Spcl.blocker(LAF.Label.common("Loading..."));
		_blocker.setAnimated(true);
		
		setLayout(new BorderLayout());
		add(_blocker);
	}

	protected final AdminTransport peekTransport() {
		return (AdminTransport) _wrp.peekStub();
	}

	/**
	 * Background task bound to this panel's blocker; the constructor itself calls startThread, so
	 * creating an instance is all a caller does to run it.
	 */
	public abstract class AdminCmdLogic extends BlockerControl
	{
		protected AdminCmdLogic()
		{
			super(AdminCmdLogic.class, "Please wait...", _blocker);
			
			// A zero delay blocks the panel at once rather than after a pause.
			setBlockDelay(0);
			
			startThread();
		}
		
		@Override
		protected final void work()
		{
			try {
				performLogic();
			}catch(Exception e) {
				D20LF.Dlg.showError(_blocker, "Unexpected issue performing "+this.getClass().getSimpleName(), e);
			}
		}
		
		protected abstract void performLogic();
	}
	
	public CmdResponse invokeAdminCommand(String cmdStr){
		SwingSafe.throwIfEventThread();
		
		lg.debug("Invoking: "+cmdStr);
		
		final CmdResponse response = peekTransport().invokeAdminCommand(cmdStr);
		
		lg.debug("Response: "+response);
		
		return response;
	}

	public CmdResponse invokeAdminCommandCont(String cmdStr, CmdContinuation continu){
		SwingSafe.throwIfEventThread();
		
		lg.debug("Invoking: "+cmdStr);
		
		final CmdResponse response = peekTransport().invokeAdminCommandCont(cmdStr, continu);
		
		lg.debug("Response: "+response);
		
		return response;
	}
	
	/**
	 * Expects the first response to carry a continuation, answers it with "1" and sends that as
	 * the follow-up, returning the second response.
	 */
	public CmdResponse invokeAdminCommandAutoCommit(String cmdStr){
		SwingSafe.throwIfEventThread();

		CmdResponse response = invokeAdminCommand(cmdStr);
		
		final CmdContinuation continu = response.getContinuation();
		
		continu.setResponse("1");
		
		response = invokeAdminCommandCont("1", continu);
		
		return response;
	}

	public BlockerView peekBlocker() {
		return _blocker;
	}
}
