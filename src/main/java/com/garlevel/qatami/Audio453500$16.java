package com.garlevel.qatami;

/**
 * Receives the result of a Shoutcast download started for one item.
 */
final class Audio453500$16 implements ShoutcastTask.DownloadListener2 {
    final Audio453500 this$0;
    final AudioItem val$item;

    Audio453500$16(final Audio453500 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onSuccess(final AudioItemData audioItemData) {
        this.this$0.showTrackInfo(this.val$item, audioItemData);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML; any other code leaves the stored
        // value unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
