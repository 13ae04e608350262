/*
 * Stand-in for the HMS Task: runs its answer later, on the main thread (standin.Store.later), then
 * hands the result, or the exception the answer threw, to the listeners. A listener added after
 * that is called later as well.
 */
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Store;

public final class Task<T> {
  private final List<OnSuccessListener<T>> successListeners = new ArrayList<>();
  private final List<OnFailureListener> failureListeners = new ArrayList<>();
  private boolean complete;
  private T result;
  private Exception exception;

  /**
   * This stub's Task is built from the answer it runs. In HMS, Task is abstract and its tasks come
   * from the SDK or a TaskCompletionSource.
   */
  public Task(Callable<T> answer) {
    Store.later(() -> {
      try {
        complete(answer.call(), null);
      } catch (Exception e) {
        complete(null, e);
      }
    });
  }

  private void complete(T result, Exception exception) {
    synchronized (this) {
      this.result = result;
      this.exception = exception;
      complete = true;
    }
    deliver();
  }

  private void deliver() {
    List<OnSuccessListener<T>> onSuccess;
    List<OnFailureListener> onFailure;
    synchronized (this) {
      onSuccess = new ArrayList<>(successListeners);
      onFailure = new ArrayList<>(failureListeners);
      successListeners.clear();
      failureListeners.clear();
    }
    if (exception == null) {
      for (OnSuccessListener<T> listener : onSuccess) {
        listener.onSuccess(result);
      }
    } else {
      for (OnFailureListener listener : onFailure) {
        listener.onFailure(exception);
      }
    }
  }

  public synchronized Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
    successListeners.add(listener);
    if (complete) {
      Store.later(this::deliver);
    }
    return this;
  }

  public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
    failureListeners.add(listener);
    if (complete) {
      Store.later(this::deliver);
    }
    return this;
  }
}
