/*
 * Declares play and stop, both without arguments or results.
 */
package com.zenrenex.ui;

public interface RingInterface {
 
    public void play();
    public void stop();

   }
