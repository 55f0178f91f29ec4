// Replacement for the RxFFmpeg library, which the registry does not serve: turns the Flowable's
// signals into onProgress / onCancel / onFinish / onError(String).
package io.microshow.rxffmpeg;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {
    private boolean cancelled;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public final void onNext(RxFFmpegProgress p) {
        if (p.state == RxFFmpegProgress.STATE_CANCEL) {
            cancelled = true;
            onCancel();
        } else {
            onProgress(p.progress, p.progressTime);
        }
    }

    @Override
    public final void onError(Throwable t) {
        String message = t.getMessage();
        onError(message != null ? message : t.toString());
    }

    @Override
    public final void onComplete() {
        if (!cancelled) {
            onFinish();
        }
    }
}
