package com.mileren.newton.queue;

/**
 * Callback invoked after a block of events has been
 * sent to the Newton server
 */
interface BlockCallback {

    /**
     * Method invoked when the block has been sent or not depending
     * on if the request succeeded or failed
     *
     * @param success true if the data was sent successfully
     */
    void onBlockDone(boolean success);

    /**
     * Invoked when the server asks to refresh the user token
     */
    void onRefreshNeeded();}
