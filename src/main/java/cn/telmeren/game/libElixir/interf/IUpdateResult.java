/*
 * Callback contract telling a caller whether an offered update was declined or finished.
 */
package cn.telmeren.game.libElixir.interf;

public interface IUpdateResult
{
    void onCancel();

    void onFinish();
}
