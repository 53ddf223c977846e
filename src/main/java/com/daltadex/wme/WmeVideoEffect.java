/*
 * Describes one video effect: its type, plus options set through a key and an untyped value. The
 * enums carry the int values the effect types, portrait filter modes and option keys use.
 * setOption casts the value according to the key and stores it in a typed field, which the two
 * getters return.
 */
package com.daltadex.wme;

public class WmeVideoEffect {
	/**
	 * The numbers are explicit and not contiguous: 4 is not used, and MAX_VIDEO_EFFECT sits at
	 * 100.
	 */
	public enum WME_Video_Effect_Type {
		CIRCULAR_RENDER_EFFECT(0),
                FACE_DETECTION_EFFECT(1),
                BLURRING_RENDER_EFFECT(2),
                PORTRAIT_FILTER_EFFECT(3),
        	ELLIPSE_RENDER_EFFECT(5),
		ROUNDRECT_RENDER_EFFECT(6),
		VIDEO_BRIGHTEN_EFFECT(7),
		MAX_VIDEO_EFFECT(100);
		public int value;
		private WME_Video_Effect_Type(int value) {this.value = value;}
	};

	public enum WME_PORTRAIT_FILTER_MODE {
		BLUR_FILTER(0),
		BGREPLACE_FILTER(1),
		BGVIDEO_FILTER(2);
		public int value;
		private WME_PORTRAIT_FILTER_MODE(int value) {this.value = value;}
	}
	
	public enum WME_Video_Effect_Option{
	    FACE_DETECTION_CLASSIFIER_PATH(0),
            ROUNDRECT_RADIUS(1);

	    public int value;
	    private WME_Video_Effect_Option(int value){this.value = value;}
	};
	
	public WmeVideoEffect(WME_Video_Effect_Type type) {
	    mType = type;
	}
	
	public int getType(){
	    return mType.value;
	}
	
	/**
	 * The value must be a String for FACE_DETECTION_CLASSIFIER_PATH and an Integer for
	 * ROUNDRECT_RADIUS. Any other type throws ClassCastException, and a null Integer throws
	 * NullPointerException on unboxing.
	 */
	public void setOption(WME_Video_Effect_Option option, Object value) {
	    switch(option){
	    case FACE_DETECTION_CLASSIFIER_PATH:
	        m_classifier_path = (String)value;
	        break;
	    case ROUNDRECT_RADIUS:
		m_roundrect_radius = (Integer)value;
		break;
	    default:
		break;
	    
	    }
	}
	
	public String getClassifierPath() {
	    return m_classifier_path;
	}
	
	public int getRoundRectRadius(){
	    return m_roundrect_radius;
	}
	
	/**
	 * The constructor replaces this default with its argument. A null type passed there makes
	 * getType throw NullPointerException.
	 */
	private WME_Video_Effect_Type mType = WME_Video_Effect_Type.MAX_VIDEO_EFFECT;
	private String m_classifier_path = null;
	/**
	 * Stays 1 until setOption receives ROUNDRECT_RADIUS.
	 */
	private int	m_roundrect_radius = 1;
};
