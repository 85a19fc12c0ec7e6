package callback

/** A callback run when an animation or a step has finished. */
fun interface Completion {
    fun completed()
}
