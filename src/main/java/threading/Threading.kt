package threading

import android.os.StrictMode
import futures.SettableFuture

// The priority, and the thread policy when set, that a task runs under.
class ThreadPriorityConfig(val threadPriority: Int, val threadPolicy: StrictMode.ThreadPolicy?)

// The future a callable's result is set on.
class ResultFuture : SettableFuture()
