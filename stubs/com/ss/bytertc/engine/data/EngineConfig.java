// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

import android.content.Context;

import org.json.JSONObject;

public class EngineConfig {
    public Context context;
    public String appID;
    public JSONObject parameters;
}
