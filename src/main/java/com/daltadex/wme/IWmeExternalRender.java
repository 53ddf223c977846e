package com.daltadex.wme;

/**
 * Interface of custom render.
 * 
 *
 */
public interface IWmeExternalRender 
{
	/**
	 * Interface for register request answerer.
	 * @param answerer WMEExternalRenderAnswerer point<IN>
	 * 
	 * @return error code
	 */
	public long RegisterRequestAnswerer(IWmeExternalRenderAnswerer  answerer);

	/**
	 * Interface for UN register request answerer.
	 * 
	 * @return error code
	 */
	public long UnregisterRequestAnswerer(); 
	
	/**
	 * RenderMediaData
	 * Called when it's ready to render media data out.
	 * @param rawType [IN] Raw type,see class MediaDataType
	 * @param timestamp [IN] Timestamp value
	 * @param obj [IN] Format object, see class type 'MediaFormat .*Format' and inherit from on the 'WmeFormat'.
	 * @param data [IN] Media data,bytes array with a length.
	 * @param length [IN] Length of the valid media data buffer.
	 */
	public void RenderMediaData(int rawType, int timestamp, Object obj, byte[] data, int length);
}
