/* Stand-in for the HMS Task OnSuccessListener: receives a stand-in Task's result. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T result);
}
