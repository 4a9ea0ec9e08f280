/*
 * Declares the Java-side bindings to a native game engine, with every method static and native and
 * the library loaded by the class's static initializer. Callers push in configuration strings,
 * lifecycle transitions, frame timing, sensor readings and touch or key input. They read back
 * scalar state such as strings and floats. Queued records are pulled through groups of methods
 * that pair a count, an indexed getter and a clear call.
 */
package com.bravalio.jni;

import java.util.ArrayList;
import java.util.Map;

public class BravalioJNI {   
    //////////////////////////////////////////////////////////////////////////
    // Functions handle game logic
    //////////////////////////////////////////////////////////////////////////

    public static native boolean gameAppInit(int screenWidth,
    									  int screenHeight,
    									  int scale,
    									  int RET_ID);

    /**
     * Directory and package names are handed over as plain strings. Any checking of them happens
     * on the native side.
     */
    public static native void setExternalDir(String sExternalDir);

    public static native void setDocumentDir(String sDocumentPath);

    public static native void setAssetsPackageName(String packageName);
    
    public static native void setLocaleName(String sLocaleName);

    public static native void setAPKPackageName(String packageName);
    
    /**
     * Elapsed time is passed as a float. Its unit is defined by the native implementation, not
     * here.
     */
    public static native void gameAppUpdate(float elapsedTime);

    public static native void gameAppRender();
    
    public static native void gameAppPause();
    
    public static native void gameAppResume();

    public static native void gameAppResumeFromBackground();
    
    public static native void gameAppEnterBackground();    

    public static native void gameAppEnd();

    // Device input interaction
    // --------------------------------
    public static native void gameAppSetAcc(float x, float y, float z);    
    
    /**
     * Shares the three-float signature of gameAppSetAcc but is a separate native entry point, so
     * the two are not interchangeable.
     */
    public static native void gameAppSetRawAccelerometer(float x, float y, float z);
    //--------------------------------
    public static native void gameAppKeyDown(int chrValue);
    
    public static native void gameAppKeyUp(int chrValue);
    
    /**
     * The down, up and dragged calls share one signature of pointer id, position, pressure and
     * touch size. The pointer id lets input from separate pointers be told apart.
     */
    public static native void gameAppMouseDown(int pointerID, float x, float y, float pressure, float touchSize);
    
    public static native void gameAppMouseUp(int pointerID, float x, float y, float pressure, float touchSize);
    
    public static native void gameAppMouseDragged(int pointerID, float x, float y, float pressure, float touchSize);
    
    
    public static native void gameAppDestroy();
    
    public static native int gameAppGetDifficulty();
    
    public static native void gameAppEventNetworkReachabilityChanged(int status);
       
    public static native void gameAppEventPlusReachabilityChanged(int status);

    //--------------------------------
    
    public static native String getHTTPAddress();
    
    public static native String getPopUpDialogBoxText();
    
    public static native String getFontText();
    
    public static native String getCurrentGameState();

    public static native float getTextPosY();

    public static native float gameAppGetSensitivityPercentage();
    
    public static native float gameAppGetSensitivity();
    
    public static native float gameAppGetPlayingAngle();
    
    public static native String getAppStoreAddress();
    
    public static native void gameAppEventUserLogin(String userID);
    
    public static native void gameAppEventUserLogout();
    
    public static native String getEventNameAt( int index );

    /**
     * Unlike the event-name getters, each index here yields a list of strings rather than a single
     * String.
     */
    public static native ArrayList<String> getErrorMsgAt( int index );
    
    /**
     * The count, getter and clear methods form a group over one list. The indexes a caller passes
     * to the matching getter are read against this count.
     */
    public static native int numberOfEventNameNeedToLog();

    public static native int numberOfErrorMsgNeedToLog();
    
    public static native void clearEventNameList();

    public static native void clearErrorMsgList();
    
    public static native String getTimedEventNameAt( int index );
    
    public static native int numberOfTimedEventNameNeedToLog();
    
    public static native void clearTimedEventNameList();

    /**
     * Parameter sets come back as String-to-String maps. They are indexed separately from the
     * event names and have their own count and clear methods.
     */
    public static native Map<String, String> getEventParamsAt( int index );
    
    public static native int numberOfEventParamsNeedToLog();
    
    public static native void clearEventParamsList();
    
    public static native Map<String, String> getTimedEventParamsAt( int index );
    
    public static native int numberOfTimedEventParamsNeedToLog();
    
    public static native void clearTimedEventParamsList();
    
    public static native String getEventNameWithParamsAt( int index );
    
    public static native int numberOfEventNameWithParamsNeedToLog();
    
    public static native void clearEventNameWithParamsList();
    
    public static native String getTimedEventNameWithParamsAt( int index );
    
    public static native int numberOfTimedEventNameWithParamsNeedToLog();
    
    public static native void clearTimedEventNameWithParamsList();
    
    public static native String getEndedEventNameAt( int index );
    
    public static native int numberOfEndedEventNameNeedToLog();

    public static native void clearEndedEventNameList();

    
    
    static {
        // Runs once, when the class is initialized and before any native method here can be
        // called. System.loadLibrary maps the name to the platform's file form and throws
        // UnsatisfiedLinkError if it is not found.
        System.loadLibrary("BravaLioJNI");
    }     
}
