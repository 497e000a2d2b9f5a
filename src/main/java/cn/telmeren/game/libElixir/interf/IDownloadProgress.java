/*
 * Callback contract through which a download reports its progress and its end.
 */
package cn.telmeren.game.libElixir.interf;

public interface IDownloadProgress
{
    void onUpdate(Object progress);

    void onFinish();
}
