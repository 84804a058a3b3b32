/*
 * Stream lookup callback for Audio604013. onResult forwards the captured item and the TrackInfo2
 * to showTrackInfo, and onError keeps the url argument in lastBadHtml only for two named codes.
 */
package com.mivorio.dev528355.app507036;

    final class Audio604013StreamInfoListener implements StreamInfoTask.ResultListener {
    	final AudioItem item;
    	final Audio604013 activity;
    	
    	Audio604013StreamInfoListener(Audio604013 ctx, AudioItem i)
    	{
    		activity = ctx;
    		item = i;
    	}
    	
		@Override
		public void onResult(final TrackInfo2 info) {
			activity.showTrackInfo(item, info);
		}
		@Override
		public void onError(final String url, int code) {
			// Only codes -3 and -1 keep the text in lastBadHtml. Other error codes are ignored.
			if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE))
				activity.lastBadHtml = url;
		}
	}
