package com.baijiayun.blive.player;

/**
 * A view that a mixed stream plays into. BliveMixStreamViewComponent casts it to TextureView.
 */
public interface BLiveView {
    /**
     * Shows the stream's frame while a stream with video plays in this view, or clears it.
     */
    void showStreamFrame(boolean show);
}
