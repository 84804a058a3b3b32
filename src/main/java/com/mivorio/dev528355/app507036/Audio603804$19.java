package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603804$19 implements Runnable {
    final Audio603804 this$0;
    
    Audio603804$19(final Audio603804 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Removes dialog 3 and shows a long toast in place of the info dialog.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
