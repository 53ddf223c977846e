/*
 * Holds the media type, remote negotiated direction, mid and multistream flag parsed from SDP. The
 * private setters convert raw ints into MediaConnection enums through their of methods.
 */
package com.daltadex.wme;

public class WmeSdpParsedInfo {
    public  MediaConnection.MediaType mediaType;
    public  MediaConnection.MediaDirection remoteNegotiatedDirection;
    public long mid;
    public  boolean  isMultistream;
    
    private void setMediaType(int value){
        mediaType = MediaConnection.MediaType.of(value);
    }
    private void setRemoteNegotiatedDirection(int value){
        remoteNegotiatedDirection = MediaConnection.MediaDirection.of(value);
    }
}
