/*
 * A mutable cache record whose volatile fields make writes from service threads visible to other
 * threads. A new item has path "", status READY, saved false and progress 0; empty() returns a
 * fresh one each time, never a shared one.
 */
package id.quavaza.yayanjatnika;

/**
 * One cached audio file: where it is kept, its download status, whether the file is saved there,
 * and the download progress.
 */
class CacheItem
{
    enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    volatile String path = "";
    volatile Status status = Status.READY;
    volatile boolean saved;
    volatile int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
