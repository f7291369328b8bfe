/*
 * Keeps a first-in, first-out list of media frames, each a private copy of the caller's bytes with
 * a timestamp and type. AddItem appends at the tail, while GetItem, GetItemTs, GetItemLength and
 * RemoveItem act on the head at index 0, so a reader peeks and then removes. Nothing here locks;
 * the playback code adds items while holding playbackView.vLock.
 */
package com.eltavo.stkcamviewer;

import java.util.ArrayList;

public class MediaBuffer {
	
	public MediaBuffer()	
	{	
		mItemList = new ArrayList<MediaItem>();
	}
	
	public final static int 	MEDIA_TYPE_ERROR 		= 0;
    public final static int 	MEDIA_TYPE_MJPG 		= 1;
    public final static int 	MEDIA_TYPE_H264 		= 2;
    public final static int 	MEDIA_TYPE_PCM 			= 3;
      
    public static final int H264_NO264  	= 0x00000000; //no h264 format
    public static final int H264_IFRAME		= 0x00000025;
    public static final int H264_PFRAME		= 0x00000021;
    public static final int H264_SPS		= 0x00000027;
    public static final int H264_PPS 		= 0x00000028;
     
    /**
     * Index 0 is the oldest item; new items go to the end.
     */
    public ArrayList <MediaItem> mItemList = null;
	
	public class MediaItem {
		
		/**
		 * The buffer is sized exactly len, so mLength always equals mBuffer.length; a negative len
		 * throws NegativeArraySizeException.
		 */
		public MediaItem(int len, long ts, int mt) {
			mBuffer = new byte [len];
			mLength = len;
			mTimeStamp = ts;
			mMediaType = mt;
		}
		public byte[] mBuffer = null;
		public int mLength = 0;
		public long mTimeStamp = 0;	
		public int mMediaType = MEDIA_TYPE_ERROR;
	 }
	
	/**
	 * Items of type MEDIA_TYPE_ERROR are skipped silently, yet true is still returned. buf must
	 * hold at least length bytes, or arraycopy throws IndexOutOfBoundsException.
	 */
	public boolean AddItem (byte[] buf, int length, long Timestamp, int mediatype)
	{	  
		
		if (mediatype != MEDIA_TYPE_ERROR)
		{
			MediaItem mi = new MediaItem(length, Timestamp, mediatype);
			
			System.arraycopy(buf, 0, mi.mBuffer, 0, length);
	    
			mItemList.add(mi);
		}
		
		return true;
	}
	/**
	 * Copies length bytes from baseoffset, so the caller may reuse buf right after the call.
	 */
	public boolean AddItem (byte[] buf, int baseoffset, int length, long Timestamp, int mediatype)
	{	  
		
		if (mediatype != MEDIA_TYPE_ERROR)
		{
			MediaItem mi = new MediaItem(length, Timestamp, mediatype);
			
			System.arraycopy(buf, baseoffset, mi.mBuffer, 0, length);
	    
			mItemList.add(mi);
		}
		
		return true;
	}
	
	/**
	 * Only removes when two or more items exist, so the oldest item is never dropped here.
	 */
	public void  RemoveNewestItem()
	{
		if(mItemList.size() > 1){
			mItemList.remove(mItemList.size()-1);
		}
	}
	
	public void  RemoveItem()
	{
		if(mItemList.size() > 0){
			mItemList.remove(0);
		}
	}
	
	/**
	 * Peeks without removing; returns null when empty.
	 */
	public MediaItem GetItem()
	{
		if(mItemList.size() > 0)
		{
			return  mItemList.get(0);
		}else{
			return null;
		}
	}
	
	public long GetItemTs()
    {
    	if(mItemList.size() > 0)
		{
			return  mItemList.get(0).mTimeStamp;
		}else{
			// -1 signals an empty list, as real timestamps come from the item.
			return -1;
		}
    	
    }
	public int GetItemLength()
    {
    	if(mItemList.size() > 0)
		{
			return  mItemList.get(0).mLength;
		}else{
			return 0;
		}
    	
    }
    public int GetSize()
    {
    	int result = 0;
    	if(mItemList != null){
    		result = mItemList.size();
    	}
    	return result;
    }
    
    public int GetByteSumSize()
    {
    	int result = 0;
    	if(mItemList != null){
    		for(int i = 0 ; i < mItemList.size() ; i++){
    			result += mItemList.get(i).mLength;
    		}
    	}
    	return result;
    }
    
    /**
     * Every MJPG item is dropped. H264 items of at least 5 bytes stay only if byte 4 equals
     * H264_IFRAME; shorter H264 items and items of other types are kept.
     */
    public void ClearAllForVideo()
	{
		int i = 0;
		// i only advances when the item at i is kept, because a removal shifts the next item down
		// into slot i.
		while((mItemList.size() > 0) && ( i < mItemList.size() )){
			if(mItemList.get(i).mMediaType == MEDIA_TYPE_MJPG){
				mItemList.remove(i);
				continue;
			}
			if(mItemList.get(i).mMediaType == MEDIA_TYPE_H264){
				if(mItemList.get(i).mBuffer.length >= 5)
				{
					if(mItemList.get(i).mBuffer[4] != MediaBuffer.H264_IFRAME){
						// drop every H264 frame that is not an I-frame
						mItemList.remove(i);
					}else{
						i++;
					}
				}else {
					i++;
				}
			}else{
				i++;
			}
		}		
	}
}
