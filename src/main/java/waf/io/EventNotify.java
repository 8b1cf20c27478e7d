package waf.io;

/**
 * Progress callback, implemented by the library's caller.
 */
public interface EventNotify {

    /**
     * Called as bytes are read, with the count read so far.
     */
    void notifyEvent(long readBytes);
}
