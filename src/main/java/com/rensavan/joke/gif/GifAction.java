/*
 * Callback reporting a parse status together with a frame index.
 */
package com.rensavan.joke.gif;

public interface GifAction {
    public void parseOk(boolean parseStatus,int frameIndex);
}
