/* Stand-in for the HMS Task OnFailureListener: receives a stand-in Task's failure. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
  void onFailure(Exception exception);
}
