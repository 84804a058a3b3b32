package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603808$19 implements Runnable {
    final Audio603808 this$0;
    
    Audio603808$19(final Audio603808 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
