package callback;

import rx.Subscriber;

/**
 * Subscriber adapter for the Observables the Retrofit services return: a result goes to
 * onSuccess, an error to onFailure; subclasses override the ones they need.
 */
public abstract class BaseCallback<T> extends Subscriber<T> {

    public void onSuccess(T result) {}

    public void onFailure(Throwable throwable) {}

    @Override
    public void onCompleted() {}

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }
}
