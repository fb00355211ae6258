/*
 * Pairs a nullable LaunchSession with an integer count as one value.
 */
package app.launcher

data class OcWithCount(val oc : LaunchSession?, val count : Int)
