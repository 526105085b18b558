package org.egret.runtime.launcherInterface;

/**
 * Stand-in for the Egret native engine's player interface (the engine is not rebuilt here):
 * only the callback type through which the game's JavaScript reaches native code.
 */
public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
