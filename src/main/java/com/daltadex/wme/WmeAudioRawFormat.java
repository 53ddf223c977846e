/*
 * Mutable holder for an audio raw format: type, channel count, sample rate and bits per sample.
 * Each value starts at -1 and keeps it until its setter runs. The setters store any value without
 * checking it.
 */
package com.daltadex.wme;

public class WmeAudioRawFormat {
    private int m_nRawType = -1;
    private int m_nChannels = -1;
    private int m_nSampleRate = -1;
    private int m_nBitsPerSample = -1;

    public void SetRawType(int nType){m_nRawType = nType; };
    public int GetRawType(){ return m_nRawType; };

    public void SetChannels(int nNum){ m_nChannels = nNum; };
    public int GetChannels(){ return m_nChannels; };

    public void SetSampleRate(int nSampleRate){ m_nSampleRate = nSampleRate; };
    public int GetSampleRate(){ return m_nSampleRate; };

    public void SetBitsPerSample(int nBits){ m_nBitsPerSample = nBits; };
    public int GetBitsPerSample(){ return m_nBitsPerSample; };


}
