package com.dorvilor.network;

/**
 * ArtisanMessageManager drops messages while its socket is closed.
 */
public interface MessageSender {

    /**
     * We have to give the objects a simple interface for communicating with the
     * canvas client. This interface will define that relationship.
     */
    public void sendMessage(String message);

}
