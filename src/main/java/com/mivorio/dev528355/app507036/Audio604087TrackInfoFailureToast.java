/*
 * Runnable for a failed track info lookup on Audio604087: it closes dialog 3 and shows a long
 * toast, and it sets no track info fields and does not change showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

    final class Audio604087TrackInfoFailureToast implements Runnable{
        final Audio604087 audio;

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Dialog 3 is removed first, so the toast is not
            // shown under it.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio604087TrackInfoFailureToast(Audio604087 audio604087)
        {
            audio = audio604087;
        }
    }
