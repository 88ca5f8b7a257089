/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the owner's
 * lookup fields are not touched.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio275440$19 implements java.lang.Runnable {
    final Audio275440 this$0;

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio275440$19(final Audio275440 this$0) {
        super();
        this.this$0 = this$0;
    }
}
