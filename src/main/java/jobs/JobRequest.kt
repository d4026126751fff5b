/*
 * Only an id string; with no data modifier, two requests are equal only when identical.
 */
package jobs

class JobRequest(val id: String)
