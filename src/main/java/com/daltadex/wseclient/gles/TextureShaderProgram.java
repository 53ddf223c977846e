/*
 * Owns one linked GL program and draws a textured triangle strip with it. The constructor builds
 * the program from shader source and looks up attribute and uniform locations by name. It fails at
 * once only if the position, texture-coordinate or two matrix locations are missing; the effect
 * and YUV sampler locations are checked only by the draw path that uses them. Each draw binds the
 * program and textures, uploads matrices and uniforms, points the two attributes at the caller's
 * buffers and draws. It then unbinds, checking GL errors after most steps and throwing on the
 * first one.
 */
package com.daltadex.wseclient.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.daltadex.wseclient.RenderEffectPara;

import java.nio.FloatBuffer;

public class TextureShaderProgram {
	
	private final static String A_POSITION = "aPosition";
	private final static String A_TEXCOORD = "aTexCoord";
	private final static String U_MVP_MATRIX = "uMVPMatrix";
	private final static String U_TEX_MATRIX = "uTexMatrix";
	private final static String U_FACE_REGION_ORI = "uTexori";
	private final static String U_FACE_REGION_RADIUS = "uTexradius";
	private final static String U_EFFECT_TYPE = "uEffectType";
    
	/* YUV 420P samplers */
    private final static String U_TEXTURE_Y = "sTextureY";
    private final static String U_TEXTURE_U = "sTextureU";
    private final static String U_TEXTURE_V = "sTextureV";
    
	private final static int TYPE = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
	
	/**
	 * GL program handle, set to -1 by release.
	 */
	private int mProgramObj;
	private int maPositionLocation;
	private int maTexCoordLocation;
	private int muMVPMatrixLocation;
	private int muTexMatrixLocation;
	private int muFaceRegionOriginLocation;
	private int muFaceRegionRadiusLocation;
	private int muEffectType;
	
	/* YUV 420P samplers */
	private int muTextureY;
	private int muTextureU;
	private int muTextureV;
	
	
	public TextureShaderProgram(String vertexShader, 
								String fragmentShader){
		// buildProgram returns 0 on failure. Location lookups on that value yield -1, so the
		// checks below then throw.
		mProgramObj = ShaderHelper.buildProgram(vertexShader, fragmentShader);
		
		maPositionLocation = GLES20.glGetAttribLocation(mProgramObj, A_POSITION);
		maTexCoordLocation = GLES20.glGetAttribLocation(mProgramObj, A_TEXCOORD);
		
		muMVPMatrixLocation = GLES20.glGetUniformLocation(mProgramObj, U_MVP_MATRIX);
		muTexMatrixLocation = GLES20.glGetUniformLocation(mProgramObj, U_TEX_MATRIX);
		muEffectType = GLES20.glGetUniformLocation(mProgramObj, U_EFFECT_TYPE);
		muFaceRegionOriginLocation = GLES20.glGetUniformLocation(mProgramObj, U_FACE_REGION_ORI);
		muFaceRegionRadiusLocation = GLES20.glGetUniformLocation(mProgramObj, U_FACE_REGION_RADIUS);
		
		/* YUV 420P samplers */
		muTextureY = GLES20.glGetUniformLocation(mProgramObj, U_TEXTURE_Y);
		muTextureU = GLES20.glGetUniformLocation(mProgramObj, U_TEXTURE_U);
		muTextureV = GLES20.glGetUniformLocation(mProgramObj, U_TEXTURE_V);
		
		/* Exception */
		ShaderHelper.checkShaderLocation(maPositionLocation, "Get Attribute location " + A_POSITION);
		ShaderHelper.checkShaderLocation(maTexCoordLocation, "Get Attribute location " + A_TEXCOORD);
		ShaderHelper.checkShaderLocation(muMVPMatrixLocation, "Get Uniform location" + U_MVP_MATRIX);
		ShaderHelper.checkShaderLocation(muTexMatrixLocation, "Get Uniform location" + U_TEX_MATRIX);
	}
	
	/**
	 * Single-texture draw with an optional shape effect. texture_target is the target of the
	 * caller's texture and is bound on unit 0.
	 */
	public void draw(float[] mvpMatrix, float texMatrix[],
					 FloatBuffer vertexBuffer, int vertexCount,
					 int coordsPerVertex, int vertexStride,
					 FloatBuffer texCoordBuffer, int texCoordStride, 
					 int textureID,
					 RenderEffectPara para,
					 int texture_target){
		
		// Throws on an error left by earlier GL calls, not by this draw. Reading the error also
		// clears that flag.
		GLUtil.checkGLError("start draw");
		
		GLES20.glUseProgram(mProgramObj);
		GLUtil.checkGLError("Use program");
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(texture_target, textureID);
		GLUtil.checkGLError("BindTexture");
		
		GLES20.glUniformMatrix4fv(muMVPMatrixLocation, 1, false, mvpMatrix, 0);
		GLUtil.checkGLError("Copy MVP Matrix");
		GLES20.glUniformMatrix4fv(muTexMatrixLocation, 1, false, texMatrix, 0);
		GLUtil.checkGLError("Copy Texture Matrix");
		
		// Maps the effect to the shader's code: circular 1, ellipse 2, round rect 3, anything else
		// 0. The value is uploaded only in the three effect cases below.
		int effectType = 0;
		switch(para.effect_type){
		case CIRCULAR_RENDER_EFFECT:
			effectType = 1;
			break;
		case ELLIPSE_RENDER_EFFECT:
			effectType = 2;
			break;
		case ROUNDRECT_RENDER_EFFECT:
			effectType = 3;
			break;
		default:
			effectType = 0;
			break;
		}
		
		if(para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT ||
				para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.ELLIPSE_RENDER_EFFECT ||
				para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT){
			// The effect uniforms are optional at construction, so their presence is checked only
			// when an effect is requested.
			ShaderHelper.checkShaderLocation(muEffectType, "Get Uniform locationuEffectType");
			ShaderHelper.checkShaderLocation(muFaceRegionOriginLocation, "Get Uniform locationuTexori");
			ShaderHelper.checkShaderLocation(muFaceRegionRadiusLocation, "Get Uniform locationuTexradius");
			GLES20.glUniform1i(muEffectType, effectType);
			GLUtil.checkGLError("Enable Circular render");
			// para.x0 and para.y0 go to uTexori, and para.x_radius and para.y_radius go to
			// uTexradius, as vec2 values.
			GLES20.glUniform2f(muFaceRegionOriginLocation, para.x0, para.y0);
			GLUtil.checkGLError("Copy CircleOrigin");
			GLES20.glUniform2f(muFaceRegionRadiusLocation, para.x_radius, para.y_radius);
			GLUtil.checkGLError("Copy CircleRadius");
		}
		
		GLUtil.setVertexAttribPointer(vertexBuffer, 0, maPositionLocation, coordsPerVertex, vertexStride);
		// Texture coordinates are always two floats per vertex, and both buffers are read from
		// their start.
		GLUtil.setVertexAttribPointer(texCoordBuffer, 0, maTexCoordLocation, 2, texCoordStride);
		
		if(para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT ||
				para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.ELLIPSE_RENDER_EFFECT ||
				para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT){
			// Standard alpha blending, where result = src × a + dst × (1 − a). With a = 0.25, the
			// output is a quarter source and three quarters of what was already drawn.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		// A strip of 4 vertices forms two triangles, which is a quad; vertexCount comes from the
		// caller.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		GLUtil.checkGLError("draw array");
		
		if(para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT ||
				para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.ELLIPSE_RENDER_EFFECT ||
				para.effect_type == RenderEffectPara.WSE_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT){
			// Blending is switched off only in the three cases that switched it on.
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		
		// Teardown reverses setup: it disables both attribute arrays, unbinds the texture from
		// unit 0 and unbinds the program.
		GLUtil.disableVertexAtribPointer(maPositionLocation);
		GLUtil.disableVertexAtribPointer(maTexCoordLocation);
		GLES20.glBindTexture(texture_target, 0);
		GLES20.glUseProgram(0);
	}
	
	
	// For RGB32 and YUV420P draw
	public void draw(float[] mvpMatrix, float texMatrix[],
			 FloatBuffer vertexBuffer, int vertexCount,
			 int coordsPerVertex, int vertexStride,
			 FloatBuffer texCoordBuffer, int texCoordStride, 
			 int texture_RGB_or_Y,
			 int texture_U,
			 int texture_V,
			 int pixel_format){

		// Unlike the other draw, this one uploads the matrices after binding the textures and sets
		// up no blending.
		GLUtil.checkGLError("start draw");
		
		GLES20.glUseProgram(mProgramObj);
		GLUtil.checkGLError("Use program");
		
		// formats 5, 6 and 3 are single-texture RGB / shared texture; 1 is I420
		if(pixel_format == 5
				|| pixel_format == 6
				|| pixel_format == 3){
			// We just use unit 0 in rgb32/shared_texture format.
			// Texture unit 1 and Texture unit 2 needn't be initialized
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			// Sampler uniforms default to 0, so a shader's single sampler reads unit 0 without an
			// explicit glUniform1i.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_RGB_or_Y);
			GLUtil.checkGLError("BindTexture");
		}else if(pixel_format == 1){
			/*** Initialize three texture units for Y, U and V ***/
			/////// Record the corresponding texture unit number
			ShaderHelper.checkShaderLocation(muTextureY, "Get Attribute location " + U_TEXTURE_Y);
			ShaderHelper.checkShaderLocation(muTextureU, "Get Attribute location " + U_TEXTURE_U);
			ShaderHelper.checkShaderLocation(muTextureV, "Get Attribute location " + U_TEXTURE_V);
			// Sampler values are texture unit indices: Y reads unit 0, U unit 1 and V unit 2,
			// matching the glActiveTexture calls below. Setting them requires the program to be in
			// use, which the glUseProgram above ensures.
			GLES20.glUniform1i(muTextureY, 0);
			GLES20.glUniform1i(muTextureU, 1);
			GLES20.glUniform1i(muTextureV, 2);
			/////// Must enable the texture unit that the texture hooked up
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_RGB_or_Y);
			GLUtil.checkGLError("BindTexture");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_U);
			GLUtil.checkGLError("BindTexture");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_V);
			GLUtil.checkGLError("BindTexture");
		}
		
		// If pixel_format is not 1, 3, 5 or 6, this method binds no texture. The draw then samples
		// whatever each unit already holds.
		GLES20.glUniformMatrix4fv(muMVPMatrixLocation, 1, false, mvpMatrix, 0);
		GLUtil.checkGLError("Copy MVP Matrix");
		GLES20.glUniformMatrix4fv(muTexMatrixLocation, 1, false, texMatrix, 0);
		GLUtil.checkGLError("Copy Texture Matrix");
		
		GLUtil.setVertexAttribPointer(vertexBuffer, 0, maPositionLocation, coordsPerVertex, vertexStride);
		GLUtil.setVertexAttribPointer(texCoordBuffer, 0, maTexCoordLocation, 2, texCoordStride);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		GLUtil.checkGLError("draw array");
		
		GLUtil.disableVertexAtribPointer(maPositionLocation);
		GLUtil.disableVertexAtribPointer(maTexCoordLocation);

		// Only the active unit is unbound: unit 0 for the single-texture formats, unit 2 after the
		// I420 path. The I420 path also leaves unit 2 active, which the other draw does not depend
		// on because it selects unit 0 itself.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}
	
	/**
	 * Deletes the GL program, which requires the owning context to be current. The handle is then
	 * set to -1 to mark the program released.
	 */
	public void release(){
		GLES20.glDeleteProgram(mProgramObj);
		mProgramObj = -1;
	}
}
