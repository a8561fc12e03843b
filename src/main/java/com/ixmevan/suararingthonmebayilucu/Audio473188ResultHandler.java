package com.ixmevan.suararingthonmebayilucu;

final class Audio473188ResultHandler implements MetadataFetchTask.ResultListener {
	
	private final Audio473188 activity;
	private final AudioItem item;
	
    Audio473188ResultHandler(Audio473188 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result) {
    	activity.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int status) {
        // Only ERROR_BAD_STATUS and ERROR_NO_STATUS_PAGE (the server is no SHOUTcast server) keep
        // the stream URL on the activity; every other error status is ignored.
        switch (status) {
        	case MetadataFetchTask.ERROR_BAD_STATUS: /* Fall-through */
        	case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
        		activity.lastBadStreamUrl = url;
        		break;
        }
    }

}
