package com.rallazo.recyclerviewhelpers.stickyheaders;

import android.view.View;

/**
 * StickyHeaders interface
 */
public interface StickyHeaders {
    /**
     * Optional hooks around a view's time as the sticky header, so changes made to it on sticking
     * can be reverted on unsticking.
     */
    interface ViewSetup {
        /**
         * Setup a view that has just been stuck as a sticky header
         *
         * @param header the view
         */
        void setupStickyHeaderView(View header);

        /**
         * Teardown a view that is about to be unstuck as sticky header
         *
         * @param header the view
         */
        void teardownStickyHeaderView(View header);
    }

    /**
     * A view will be stuck at the top
     * if this position is stickable
     *
     * @param position the position
     * @return true if this position is stickable
     */
    boolean isStickyHeader(int position);
}
