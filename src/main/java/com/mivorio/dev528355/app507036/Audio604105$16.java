package com.mivorio.dev528355.app507036;

/**
 * Request callback bound to one activity and item. Results are handed to
 * Audio604105.showTrackInfo.
 */
final class Audio604105$16 implements StreamInfoTask.ResultListener 
{
        	final Audio604105 activity;
        	final AudioItem item;

        	Audio604105$16(Audio604105 activity, AudioItem item)
        	{
        		this.activity = activity;
        		this.item = item;
        	}

        	@Override
            public void onResult(TrackInfo2 newOnlineInfo)
            {
            	activity.showTrackInfo(item, newOnlineInfo);
        }

			@Override
			public void onError(final String errorMessage, final int errorStatus) {
				// Only error statuses -3 and -1 keep the message on the activity; other errors are
				// ignored here.
				if (errorStatus == -3 || errorStatus == -1) {
					activity.lastBadHtml = errorMessage;
				}
			}
        }
