/*
 * Subscribes observables with the work on the io scheduler and the callbacks on the main thread.
 * Each subscription goes into a CompositeDisposable, so clearing it drops pending callbacks.
 * objectToRealm builds on this and on safeExec to save a received model and report through a
 * RealmTask.
 */
package co.evmevan.eggoid.extension

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmModel

/**
 * The Disposable is already in disposables when returned; after an error the stream ends and
 * onComplete never runs.
 */
fun <T> Observable<T>.network(disposables: CompositeDisposable, onNext: (T) -> Unit, onError: (Throwable) -> Unit, onComplete: () -> Unit): Disposable =
        subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onNext(it) }, { onError(it) }, { onComplete() })
                .also { disposables.add(it) }

fun <T> Observable<T>.network(disposables: CompositeDisposable, onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
        network(disposables, onNext, onError, {})

@JvmName("networkOf")
fun <T> network(observable: Observable<T>, disposables: CompositeDisposable, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
        observable.network(disposables, onSuccess, onError)

/**
 * Saves the received object with copyToRealmOrUpdate; then gets that object, onError a network or Realm failure.
 */
fun <T : RealmModel> Observable<T>.objectToRealm(realm: Realm?, disposables: CompositeDisposable): RealmTask<T> {
    // The task is returned before anything arrives, so then and onError set by the caller are in
    // place when the callbacks fire.
    val task = RealmTask<T>()
    network(disposables, { received ->
        realm.safeExec { it.copyToRealmOrUpdate(received) }
                .then { task.success(received) }
                .onError { task.fail(it) }
    }, { task.fail(it) })
    return task
}
