/*
 * setResult is set under another name, so a null result is accepted.
 */
package tasks

import futures.SettableFuture

// The producer's side of a task: sets its result or its exception.
class TaskCompletionSource : SettableFuture() {
    fun setResult(result: Any?) = set(result)
}
