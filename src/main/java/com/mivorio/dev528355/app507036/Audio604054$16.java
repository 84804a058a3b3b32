package com.mivorio.dev528355.app507036;

final class Audio604054$16
	implements Downloader.DownloadListener2
{

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio604054.access$3100(activity, item, trackresult);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only message codes -3 and -1 update the status text; all others are dropped.
		if (i == -3 || i == -1)
			activity.statusMessage = s;
	}

	Audio604054$16(Audio604054 audio604054, AudioItem audioitem)
	{
		activity = audio604054;
		item = audioitem;
	}

	final Audio604054 activity;
	final AudioItem item;
}
