/*
 * Holds one render effect: its type, a center point (x0, y0) and horizontal and vertical radii,
 * which are set through either constructor or set.
 */
package com.daltadex.wseclient;

public class RenderEffectPara {
	
	/**
	 * These int codes do not match the enum's ordinals. ELLIPSE_RENDER_EFFECT is 4 here but
	 * ordinal 2 in WSE_Video_Effect_Type, so the two cannot be converted by position.
	 */
	public static final int NONE_EFFECT = 0;
	public static final int CIRCULAR_RENDER_EFFECT = 1;
    public static final int FACE_DETECTION_EFFECT = 2;
	public static final int BLURRING_RENDER_EFFECT = 3;
	
	public static final int ELLIPSE_RENDER_EFFECT = 4;
	public static final int ROUNDRECT_RENDER_EFFECT = 5;
	
	public static final int MAX_VIDEO_EFFECT = 100;
	
	public WSE_Video_Effect_Type effect_type = WSE_Video_Effect_Type.NONE_EFFECT;
	public float x0;
	public float y0;
	public float x_radius;
	public float y_radius;

    public enum WSE_Video_Effect_Type{
        NONE_EFFECT,
        CIRCULAR_RENDER_EFFECT,
        ELLIPSE_RENDER_EFFECT,
        ROUNDRECT_RENDER_EFFECT,
        FACE_DETECTION_EFFECT,
        BLURRING_RENDER_EFFECT,
        MAX_VIDEO_EFFECT
    }
	
	/**
	 * Defaults to no effect, with every coordinate and radius at zero.
	 */
	public RenderEffectPara(){
		effect_type = RenderEffectPara.WSE_Video_Effect_Type.NONE_EFFECT;
		x0=0.0f;
		y0=0.0f;
		x_radius=0.0f;
		y_radius=0.0f;
	}
	
	public RenderEffectPara(RenderEffectPara.WSE_Video_Effect_Type type, float X0, float Y0, float dX, float dY){
		this.effect_type = type;
		this.x0 = X0;
		this.y0 = Y0;
		this.x_radius = dX;
		this.y_radius = dY;
	}
	
	public void set(RenderEffectPara.WSE_Video_Effect_Type type, float X0, float Y0, float dX, float dY){
		effect_type = type;
		x0 = X0;
		y0 = Y0;
		x_radius = dX;
		y_radius = dY;
	}
	
	public void setType(RenderEffectPara.WSE_Video_Effect_Type type){
		effect_type = type;		
	}
	
	
}
