/*
 * Defines result codes as long constants, grouped under comments by module, and two tests that
 * classify a code. The split between success and failure comes from one mask, not from the sign or
 * the exact value. Any code whose bits 12 to 15 (mask 0xf000) are zero counts as success, so both
 * S_OK and S_FALSE succeed. Every E_ constant listed has a nonzero value in those bits and so
 * counts as failed.
 */
package com.daltadex.wme;

public class WmeError
{
  /**
   * Every literal here is a positive int below 0x80000000, so widening it to long keeps the same
   * value.
   */
  public static final long S_OK               = 0L;
  public static final long S_FALSE            = 0x46000001;

  /**
   * In these codes the 0xf000 bits hold 4, which is what makes Failed true for them.
   */
  public static final long    E_FAIL            = 0x46004001;
  public static final long    E_OUTOFMEMORY     = 0x46004002;
  public static final long    E_INVALIDARG      = 0x46004003;
  public static final long    E_NOTIMPL         = 0x46004004;
  public static final long    E_NOINTERFACE     = 0x46004005;
  public static final long    E_POINTER         = 0x46004006;

//video module
  public static final long    E_VIDEO_CAMERA_FAIL               =0x46024101;
  public static final long    E_VIDEO_CAMERA_NOT_AUTHORIZED     =0x46024102;
  public static final long    E_VIDEO_CAMERA_NO_DEVICE          =0x46024103;
  public static final long    E_VIDEO_CAMERA_OCCUPIED           =0x46024104;
  public static final long    E_VIDEO_CAMERA_RUNTIME_DIE        =0x46024105;

  public static final long    E_VIDEO_ENCODE_FAIL               =0x46024106;
  public static final long    E_VIDEO_DECODE_FAIL               =0x46024107;

  public static final long E_VIDEO_RENDERTHREAD_GL             =0x46024108;


//audio module
  public static final long    E_AUDIO_NO_CAPTURE_DEVICE         =0x46014101;
  public static final long    E_AUDIO_NO_PLAYBACK_DEVICE        =0x46014102;
  public static final long    E_AUDIO_START_CAPTURE_FAILED      =0x46014103;
  public static final long    E_AUDIO_START_PLAYBACK_FAILED     =0x46014104;

  public static final long E_AUDIO_CANNT_USE_THIS_DEVICE       =0x46014105;
  public static final long E_AUDIO_AUDIO_SERVICE_RUN_OUT       =0x46014106;

  public static final long E_AUDIO_CANNT_CAPTURE_FROM_DEVICE   =0x46014107;
  public static final long E_AUDIO_CANNT_PLAY_TO_DEVICE        =0x46014108;
  /**
   * The 0xf000 bits hold 5 here rather than 4, and Failed is still true because any nonzero value
   * there fails.
   */
  public static final long    E_AUDIO_CREATE_TRANSPORT_FAILED       =0x46015101;

  //ShareScreen modules
  public static final long    E_SCREEN_SHARE_CAPTURE_FAIL                 =0x46034101;
  public static final long    E_SCREEN_SHARE_CAPTURE_DISPLAY_PLUGOUT      =0x46034102;
  public static final long    E_SCREEN_SHARE_CAPTURE_NO_APP_SOURCE        =0x46034103;


//negotiation module
  public static final long    E_NEGOTIATION     = 0x46004101;
  public static final long E_INVALIDSTATUS     = 0x46004102;
  public static final long    E_NOTFOUND        = 0x46004103;
  public static final long E_ICE_SERVER_REJECTED = 0x46004104;

  /**
   * Masks out bits 12 to 15 only. For example, S_FALSE 0x46000001 & 0xf000 is 0, so it succeeds.
   * E_FAIL 0x46004001 & 0xf000 is 0x4000, so it fails. E_AUDIO_CREATE_TRANSPORT_FAILED 0x46015101
   * gives 0x5000, so it fails too.
   */
  public static boolean Succeeded(long errorCode) {
    return (errorCode & 0xf000L) == 0;
  }

  /**
   * Always the exact opposite of Succeeded, so each code is either succeeded or failed, never
   * both.
   */
  public static boolean Failed(long errorCode) {
    return !Succeeded(errorCode);
  }
}
