/*
 * Declares an encoder contract whose input comes through the Surface returned by getSurface, with
 * setters and getters for size, bitrate, frame rate and profile level.
 */
package com.daltadex.wseclient.grafika;

import android.view.Surface;

//Encoder that takes its input frames from a Surface.
public interface SurfaceEncoder
{
    Surface getSurface();

    void flush();

    void forceKeyFrame();

    void setBitrate(int bitrate);

    void setFrameRate(int fps);

    int width();

    int height();

    int bitrate();

    int frameRate();

    int profileLevel();

    void configure(int codecType, int width, int height, int bitrate,
                   int fps, int profileLevel);

    void release();
}
