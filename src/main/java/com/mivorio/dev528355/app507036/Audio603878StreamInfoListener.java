/*
 * Ties one StreamInfoTask request to Audio603878 and an item. Results go to the owner's
 * showStreamInfo with that item. Errors with ERROR_NO_STATUS or ERROR_UNREACHABLE store the url
 * argument in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Download callback tied to one audio item. It passes track results to the owner to show for that
 * item.
 */
final class Audio603878StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio603878 owner;
	final AudioItem  item;
	
	
	Audio603878StreamInfoListener (Audio603878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onResult (TrackInfo2 result) {
            // The item captured at construction travels with the result, so the owner knows which
            // track the result belongs to.
            owner.showStreamInfo (item, result);
    }
    
    /**
     * Other result codes leave lastBadHtml unchanged, so it holds the page from the latest -3 or
     * -1 status.
     */
    @Override
    public final void onError (String url, int resultCode) {
    	// keep the page HTML for these two result codes
    	if (resultCode == StreamInfoTask.ERROR_NO_STATUS || resultCode == StreamInfoTask.ERROR_UNREACHABLE)
    		owner.lastBadHtml = url;
    }
}
