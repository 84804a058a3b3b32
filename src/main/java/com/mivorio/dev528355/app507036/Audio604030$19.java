package com.mivorio.dev528355.app507036;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604030

final class Audio604030$19 implements Runnable
{

    final Audio604030 this$0;

    Audio604030$19(Audio604030 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. No track fields are changed, so showingTrackInfo stays as it was.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
