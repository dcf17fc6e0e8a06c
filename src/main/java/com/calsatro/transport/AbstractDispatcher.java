/*
 * Takes DispatchObjects from a ThreadedQueue worker pool, turns any JDOM Element payloads back
 * into objects with the wox reader, and routes each by type. Requests are run by reflection
 * against a local bridge object; for synchronous requests the result, a void reply or an exception
 * reply is handed to the AbstractTransmitter to go back over the same Connection. Responses are
 * matched by request number to a RemoteInvocationBridge in the shared BridgeTable. Types other
 * than request and response are passed to the subclass through handleOther.
 */
package com.calsatro.transport;

import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.transport.exceptions.RemoteException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Level;
import org.jdom.Element;

import wox.serial.ObjectReader;
import wox.serial.SimpleReader;

public abstract class AbstractDispatcher extends ThreadedQueue
{
  private String _name;
  private Object _localBridge;
  private Class _localBridgeClass;
  private AbstractTransmitter _transmitter;
  private BridgeTable _bridgeTable;

  protected AbstractDispatcher(String name, int maxPoolSize, int persistentPoolSize, Object localBridge,
                               AbstractTransmitter transmitter, BridgeTable bridgeTable)
  {
    super(name, maxPoolSize, persistentPoolSize);
    _name = name;
    _localBridge = localBridge;
    _transmitter = transmitter;
    _bridgeTable = bridgeTable;

    // The runtime class of the bridge is looked up once; getMethod then finds only its public
    // methods, including inherited ones.
    _localBridgeClass = _localBridge.getClass();

    setWaitTime( Long.MAX_VALUE );
    setTimeOut( 6 );
  }

  protected void handleThreadException(Throwable t)
  {
    LoggingManager.severe( AbstractDispatcher.class, "Uncaught Throwable in " + _name, t );
  }

  public final void shutdown()
  {
    try
    {
      super.terminate();
      LoggingManager.info( AbstractDispatcher.class, _name + " shutdown." );
    }
    catch (Exception ex)
    {
      LoggingManager.warn( AbstractDispatcher.class,  "Error shutting down " + _name, ex);
    }
  }

  protected void transmit(DispatchObject dObj)
  {
    _transmitter.addForDispatching( dObj );
  }

  /**
   * Builds a single Response through a chain of stages, each of which runs only while response is
   * still null, so the first failure fixes the reply.
   */
  protected void handleRequest(Connection con, Request request)
  {
    if( LoggingManager.isLoggingEnabled( AbstractDispatcher.class, Level.DEBUG_INT ) )
      LoggingManager.debug( AbstractDispatcher.class, "Received request: " + request.toString() );

    Response response = null;

    RemoteStatement statement = null;
    try
    {
      statement = request.getStatement();
    }
    catch(Exception ex)
    {
            // A statement that cannot be decoded is answered with an ExceptionResponse, and no
            // method lookup is tried.
            RemoteException re = new RemoteException( "Error decoding Remote Statement: " + request.toString(),
                                                      ex );
            response = new Response.ExceptionResponse( request.getRequestNumber(), re );
    }

    if(response == null)
    {
      Method meth = null;
      try
      {
        // The method is found by name and the statement's declared parameter types, so an overload
        // is chosen by those types rather than by the runtime types of the arguments.
        meth = _localBridgeClass.getMethod( statement.getMethodName(), statement.getParamTypes() );
      }
      catch(Exception ex)
      {
              RemoteException re = new RemoteException( "Method not remotely bridged: " + statement.toString(),
                                                        ex );
              response = new Response.ExceptionResponse( request.getRequestNumber(), re );
      }

      if(response == null)
      {
              Serializable result = null;
              try
              {
                      // A return value that is not Serializable makes this cast throw
                      // ClassCastException, which the Throwable branch turns into "Method
                      // invocation failed".
                      result = (Serializable) meth.invoke( _localBridge, statement.getParams() );
              }
              catch(InvocationTargetException ite)
              {
                      // An exception thrown by the bridged method arrives wrapped in
                      // InvocationTargetException and is sent as is, without a RemoteException
                      // wrapper.
                      response= new Response.ExceptionResponse(request.getRequestNumber(), ite);
              }
              catch(Throwable t)
              {
                      RemoteException re = new RemoteException( "Method invocation failed: " + statement.toString(),
                                                                t );
                      response = new Response.ExceptionResponse( request.getRequestNumber(), re );
              }

              if(response == null)
              {
                      Class returnType = meth.getReturnType();
                      // Void methods get a plain Response holding only the request number.
                      if(returnType.equals( void.class ))
                              response = new Response( request.getRequestNumber() );
                      else
                      {
                              try
                              {
                                      // The reply is zipped when the request asks for it; if
                                      // building the zipped form throws, the same result is sent
                                      // unzipped and a warning is logged.
                                      response = new Response.ObjectResponse( request.getRequestNumber(), result, request.isResponseZipped() );
                              }
                              catch( Exception ex)
                              {
                                      response = new Response.ObjectResponse( request.getRequestNumber(), result );
                                      LoggingManager.warn( AbstractDispatcher.class,  "Error zipping response. Sending in unzipped form: " + response.toString(),  ex );
                              }
                      }
              }
      }
    }

    // Synchronous requests are always answered, with an exception reply if any stage failed;
    // asynchronous ones are never sent a reply and any result or error is only logged at debug
    // level.
    if(request.isSynchronous())
      transmit( new DispatchObject( con, response ) );
    else
    {
      if(response != null)
      {
             	if( response instanceof Response.ObjectResponse)
                  LoggingManager.debug(AbstractDispatcher.class, "Dropping response object for an asynchronous method invocation: " + (statement != null ? statement.getMethodName() : null)+" "+response.toString());
                else if( response instanceof Response.ExceptionResponse )
                  LoggingManager.debug(AbstractDispatcher.class, "Dropping response exception for an asynchronous method invocation: " + (statement != null ? statement.getMethodName() : null)+" "+response.toString());
      }
    }
  }

  /**
   * The bridge registered for the request number receives the response; when none is registered,
   * getAvailableBridge is asked instead, and if that throws LocalException the response is logged
   * and dropped.
   */
  protected void handleResponse(Connection con, Response response)
  {
        if( response==null )
        {
                LoggingManager.warn( AbstractDispatcher.class, "Unable to bridge null response for object: " + response );
                return;
        }

    if( LoggingManager.isLoggingEnabled( AbstractDispatcher.class, Level.DEBUG_INT ) )
      LoggingManager.debug( AbstractDispatcher.class, "Received response: " + response.toString() );

    short reqNum = response.getRequestNumber();

    RemoteInvocationBridge bridge = _bridgeTable.getBridge(reqNum);
    if(bridge != null)
      bridge.responseReceived(response);
    else
    {
      try
      {
        _bridgeTable.getAvailableBridge().responseReceived( response );
      }
      catch(LocalException e)
      {
        e.printStackTrace();
        LoggingManager.warn( AbstractDispatcher.class, "Unable to locate bridge for received response: " + response.toString() );
      }
    }
  }

  protected void handleUnknown(Object unknown)
  {
    LoggingManager.warn( AbstractDispatcher.class, "Received Unknown message type: " + unknown.toString() );
  }

  protected abstract void handleOther(Connection con, int type, Object msg);

  /**
   * One SimpleReader serves both the outer object and its payload; either may arrive as a JDOM
   * Element and is read back into an object before the casts below.
   */
  protected void dispatch(Object obj)
  {
      ObjectReader reader = new SimpleReader(); 

      if(obj instanceof Element)
      { 
        obj = reader.read((Element)obj);
      } 

    DispatchObject dObj = (DispatchObject) obj;
    Connection con = dObj.getConnection();

    Object receivedObj = dObj.getObject();

    if(receivedObj instanceof Element)
    { 
      receivedObj = reader.read((Element)receivedObj);
    } 
    
    int type = dObj.getObjectType();
    switch(type)
    {
      case DispatchObject.REQUEST:
              handleRequest(con, (Request)receivedObj);
              // The request's statement is read again only to log the method name; if decoding
              // fails again it is caught here, after the request has already been handled.
              try{
                  LoggingManager.debug( AbstractDispatcher.class, "handled request... " + ((Request)receivedObj).getStatement().getMethodName());
               }catch(Exception e){
                   LoggingManager.debug( AbstractDispatcher.class, "handled request... could not retrieve statement and method.");
               }
              break;
      case DispatchObject.RESPONSE:
              // A null response payload is skipped without being handed to handleResponse.
              if(receivedObj != null)
              {
                handleResponse(con, (Response)receivedObj);
              }
              break;
      default:
              // Every type other than REQUEST and RESPONSE is left to the subclass.
              handleOther(con, type, receivedObj );
    }
  }
}
