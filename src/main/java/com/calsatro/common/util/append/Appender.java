/*
 * Defines a chainable sink for values: each append overload feeds a value in and returns the
 * appender, buildResult yields what has accumulated, and accessConcreteCollector exposes the
 * underlying collector.
 */
package com.calsatro.common.util.append;

public interface Appender {
 
  public Object accessConcreteCollector();

  public String buildResult();
  

  public Appender append(boolean b);

  public Appender append(char c);

  public Appender append(char[] str);

  public Appender append(char[] str, int offset, int len);

  public Appender append(double d);

  public Appender append(float f);

  public Appender append(int i);

  public Appender append(long l);

  public Appender append(Object obj);

  public Appender append(String str);

  public Appender append(StringBuffer sb);
  
  public Appender append(StringBuilder sb);
  
}
