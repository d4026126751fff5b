package results

import threading.ResultFuture

// Where a background callable's result lands.
class ResultHolder(val resultFuture: ResultFuture = ResultFuture())
