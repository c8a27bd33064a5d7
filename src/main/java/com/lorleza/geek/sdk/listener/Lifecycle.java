/*
 * Two-call contract for components that can be started and stopped.
 */
package com.lorleza.geek.sdk.listener;

public interface Lifecycle {
  void start();
  
  void stop();
}
