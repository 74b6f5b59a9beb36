/*
 * Receives a subscription handle, then items, then an error or completion.
 */
package d.reactive;

import io.reactivex.disposables.Disposable;

public interface Observer<T> {
	void onSubscribe(Disposable d);
	void onNext(T item);
	void onError(Throwable t);
	void onComplete();
}
