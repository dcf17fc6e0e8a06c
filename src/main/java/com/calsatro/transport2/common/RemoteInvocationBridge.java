package com.calsatro.transport2.common;

public class RemoteInvocationBridge {
	private short _reqNum;
	private Response _response;
	private long _timer;
	
	public RemoteInvocationBridge(short reqNum) {
		_reqNum = reqNum;
		_response = null;
		_timer = System.nanoTime();
	}
	
	public short getReqNum() {
		return _reqNum;
	}
	
	public Response getResponse() {
		return _response;
	}
	
	/**
	 * Wait for the response to be filled in.  Return it. If it is null,
	 * we presume the wait timed out.
	 *
	 * @param  timeOut  The wait time out.
	 *
	 * @return  The response or null if we timed out.
	 */
	public synchronized Response waitForResponse(long timeOut)
	{
		if (_response == null) {
			_timer = System.nanoTime();
			try {wait(timeOut);} catch(InterruptedException e) {Thread.currentThread().interrupt();} catch(Exception e) {}
		}
		
		return _response;
	}
	
	public synchronized long responseReceived(Response response) {
		long estimatedTime = System.nanoTime()-_timer;
		
		_response = response;
		notifyAll();
		
		return estimatedTime;
	}
}
