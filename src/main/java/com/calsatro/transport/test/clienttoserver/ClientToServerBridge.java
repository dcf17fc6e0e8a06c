/*
 * Server-side test implementation of TestInterface, which TransportServer.main hands to
 * TransportServerImpl as the bridge. Each method prints the invoking client's key, taken from the
 * inherited getInvokingClient, together with the message. responseMethod returns an echo string
 * and exceptionMethod always throws, so a client can exercise void, returning and failing calls.
 */
package com.calsatro.transport.test.clienttoserver;

import com.calsatro.transport.server.ConnectionToClient;

public class ClientToServerBridge extends com.calsatro.transport.server.ClientToServerBridge implements TestInterface {

   public void voidMethod(String msg){
      ConnectionToClient.ClientKey clientKey = getInvokingClient();
      System.out.println("Server Impl of void method. Invoked by client: "+clientKey+". msg: "+msg);
   }

   public String responseMethod(String msg){
      ConnectionToClient.ClientKey clientKey = getInvokingClient();
      System.out.println("Server Impl of response method. Invoked by client: "+clientKey+". msg: "+msg);
      return "Server Response to input: "+msg;
   }

   public void exceptionMethod(String msg) throws Exception {
      ConnectionToClient.ClientKey clientKey = getInvokingClient();
      System.out.println("Server Impl of exception method. Invoked by client: "+clientKey+". msg: "+msg);
      throw new Exception("Server Exception test method on input: "+msg);
   }

}
