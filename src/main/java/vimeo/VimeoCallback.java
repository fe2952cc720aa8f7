/*
 * Gets one of the two outcomes of VimeoClient.fetchVideos, on the main thread.
 */
package vimeo;

public interface VimeoCallback {
    void onSuccess(VimeoResult result);

    void onError(Throwable error);
}
