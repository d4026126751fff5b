package trackers

// A tracked state, such as the network's or the battery's.
class EventSource(@Volatile var currentState: Any?)
