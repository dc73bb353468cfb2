// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine;

/** A marker type: the project reads no member of it. */
public interface IVideoSource {
}
