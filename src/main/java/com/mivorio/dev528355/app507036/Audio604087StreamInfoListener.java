/*
 * Receives one item's stream info lookup outcome for Audio604087. A result is passed to
 * showTrackInfo with the item held here, and ERROR_NO_STATUS or ERROR_UNREACHABLE keeps the URL.
 */
package com.mivorio.dev528355.app507036;

							final class Audio604087StreamInfoListener implements StreamInfoTask.ResultListener{
								final Audio604087 audio;
								final AudioItem item;

								@Override
								public final void onResult(TrackInfo2 trackInfo2)
								{
									// The item comes from the constructor, so a late result still
									// goes with the item that started the lookup.
									audio.showTrackInfo(item, trackInfo2);
								}

								@Override
								public final void onError(String url, int errorcode)
								{
									// Only error codes -1 and -3 keep the URL, storing it in
									// lastBadHtml. Other errors are ignored.
									if (errorcode == StreamInfoTask.ERROR_NO_STATUS || errorcode == StreamInfoTask.ERROR_UNREACHABLE)
									{
										audio.lastBadHtml = url;
									}
								}

								Audio604087StreamInfoListener(Audio604087 audio604087, final AudioItem item1)
								{
									audio = audio604087;
									item = item1;
								}
							}
