package com.daltadex.wme;

/**
 * Callback of custom render, used as answerer in case of self-defined external media source.
 *
 *
 */
public interface IWmeExternalRenderAnswerer 
{
	/**
	 * Called when the data is needed by engine
	 * @param rawType[IN] Raw type,see class MediaDataType
	 * @param timeStamp[IN] Timestamp value
	 * @param obj[IN/OUT] Format object, see class type 'MediaFormat .*Format' and inherit from on the 'WmeFormat'.
	 * @param data[IN/OUT] Media data array, byte[] and its length.
	 * @param length[OUT] The data buffer's length that engine put the data raw data in.
	 */
	public void OnRequestData(int rawType,int timeStamp,Object obj, byte[] data, int length);
}
