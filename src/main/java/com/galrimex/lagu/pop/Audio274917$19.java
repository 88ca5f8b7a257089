/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast whose
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio274917$19 implements Runnable {
    final Audio274917 this$0;
    
    Audio274917$19(final Audio274917 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
