package com.dorrafen.aitalk

/**
 * Owns the conference surface's existence and generation.
 *
 * Every surface carries a generation so a delayed callback from a destroyed one can never act
 * on the next.
 *
 * [Surface] is the only part that touches the real window, so the lifecycle decisions stay
 * testable without an Android Context.
 */
class ConferenceController(
    private val surface: Surface,
    private val log: (String) -> Unit
) {
    interface Surface {
        fun createSurface(generation: Int)
        fun destroySurface(generation: Int)
    }

    /**
     * Generations start at 1 and only grow, so a destroyed surface's number is never reused and
     * its callbacks can never match a later surface.
     */
    private var nextGeneration = 1

    /** The live generation, or null when no surface exists. */
    var generation: Int? = null
        private set

    val exists: Boolean get() = generation != null

    /**
     * Lifetime counters, never reset; they only feed the logs.
     */
    var creates: Int = 0
        private set
    var destroys: Int = 0
        private set

    /**
     * Reconcile the surface against the current facts via [ConferenceLifecycle.shouldExist]:
     * creates it when wanted and missing, destroys it when present and unwanted.
     */
    fun reconcile(
        tabOpen: Boolean,
        foreground: Boolean,
        meetingLive: Boolean,
        signedInWithinHour: Boolean = false,
        why: String
    ): ConferenceLifecycle.Transition {
        val want = ConferenceLifecycle.shouldExist(tabOpen, foreground, meetingLive, signedInWithinHour)
        val have = exists
        return when {
            want && !have -> {
                create(why)
                ConferenceLifecycle.Transition.CREATED
            }
            !want && have -> {
                destroy(why)
                ConferenceLifecycle.Transition.DESTROYED
            }
            else -> {
                log(
                    "conf.life UNCHANGED why=$why exists=$have " +
                        "(tabOpen=$tabOpen fg=$foreground meetingLive=$meetingLive signedInWithinHour=$signedInWithinHour)"
                )
                ConferenceLifecycle.Transition.UNCHANGED
            }
        }
    }

    /**
     * Creates a surface DIRECTLY, bypassing shouldExist(), unless one already exists.
     * Returns the live generation.
     */
    fun ensure(why: String): Int {
        val g = generation
        if (g != null) {
            log("conf.life ENSURE no-op why=$why gen=$g — one already exists")
            return g
        }
        create(why)
        // create always sets generation, so this cannot be null.
        return generation!!
    }

    /** Destroys the surface DIRECTLY, bypassing shouldExist(), if one exists. */
    fun teardown(why: String) {
        if (exists) destroy(why) else log("conf.life TEARDOWN no-op why=$why — none exists")
    }

    private fun create(why: String) {
        val gen = nextGeneration++
        generation = gen
        creates++
        log("conf.life CREATED gen=$gen why=$why creates=$creates")
        surface.createSurface(gen)
    }

    private fun destroy(why: String) {
        val gen = generation ?: return
        // Cleared before destroySurface, so callbacks for this generation are already stale while
        // teardown runs.
        generation = null
        destroys++
        log("conf.life DESTROYED gen=$gen why=$why destroys=$destroys")
        surface.destroySurface(gen)
    }

    /**
     * True only when a callback scheduled for [scheduledFor] is still about the surface that
     * exists NOW.
     */
    fun isCurrent(scheduledFor: Int): Boolean = generation == scheduledFor

    /**
     * Runs block only when scheduledFor is the live generation and returns whether it ran; with no
     * surface, every callback is dropped.
     */
    fun ifCurrent(scheduledFor: Int, why: String, block: () -> Unit): Boolean =
        if (isCurrent(scheduledFor)) {
            block(); true
        } else {
            log("conf.life STALE CALLBACK DROPPED why=$why scheduledFor=$scheduledFor now=${generation ?: "none"}")
            false
        }
}
