/*
 * Client-side test implementation of this package's TestInterface. Each method prints its message,
 * responseMethod returns an echo string, and exceptionMethod always throws, so server-to-client
 * calls can be checked.
 */
package com.calsatro.transport.test.servertoclient;

public class ServerBridge implements TestInterface {

   public void voidMethod(String msg){
      System.out.println("Client Impl of void method. msg: "+msg);
   }

   public String responseMethod(String msg){
      System.out.println("Client Impl of response method. msg: "+msg);
      return "Client Response to input: "+msg;
   }

   public void exceptionMethod(String msg) throws Exception {
      System.out.println("Client Impl of exception method. msg: "+msg);
      throw new Exception("Client Exception test method on input: "+msg);
   }

}
