package com.lorriria.driverlibrary.bean;

/**
 * Engine settings sent with the init data.
 */
public class NativeConfig {

    /**
     * A new instance has every flag false and both numbers 0.
     */
    public boolean showFPS;
    public int fpsLogTime;
    public boolean disableNativeRender;
    public boolean clearCache;
    public long loadingTimeout;
}
