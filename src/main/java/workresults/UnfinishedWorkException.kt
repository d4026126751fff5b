package workresults

// The result of work whose constraints were not met: it is to be retried.
class UnfinishedWorkException : Exception("Constraints not met; the work is to be retried")
