package com.mivorio.dev528355.app507036;

final class Audio603898$16 implements Downloader.DownloadListener2
{
	final Audio603898 activity;
	final AudioItem item;

	Audio603898$16(Audio603898 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public void onAudioLoaded(TrackResult result)
    {
	    activity.showTrackInfo(item, result);
    }

	@Override
	public void onAudioError(String message, int status)
	{
		// Only statuses -3 and -1 keep the message; any other error status is ignored.
		if (status == -3 || status == -1)
		{
			activity.lastBadHtml = message;
		}

	}

}
