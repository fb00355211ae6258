/*
 * Animates RecyclerView item additions as a fade-in with an upward slide, and item moves as a
 * spring back from the old on-screen position. Removals and changes are left to
 * DefaultItemAnimator. animateAdd and animateMove set each view's starting offset and queue the
 * holder in a pending list. runPendingAnimations drains those lists into the running lists and
 * starts the springs. Each spring group's completion callback dispatches the finish, drops the
 * holder, and reports that all animations are finished once nothing is running here or in the
 * superclass.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.dynamicanimation.animation.DynamicAnimation
import app.launcher.getOrCreateSpring

/**
 * slideDistance is the Y translation an added item starts from before it springs to zero.
 */
class FadeItemAnimator(private val slideDistance: Float) : DefaultItemAnimator() {
    /**
     * Holders queued by animateAdd that have not yet been started by runPendingAnimations.
     */
    private val pendingAdditions: MutableList<RecyclerView.ViewHolder> = ArrayList()
    /**
     * Holders whose add springs are running; an entry is removed by the completion callback or by
     * endRunningAdd.
     */
    private val addAnimations: MutableList<RecyclerView.ViewHolder> = ArrayList()
    /**
     * Holders queued by animateMove with their inverse translation already applied.
     */
    private val pendingMoves: MutableList<RecyclerView.ViewHolder> = ArrayList()
    /**
     * Holders whose move springs are running.
     */
    private val moveAnimations: MutableList<RecyclerView.ViewHolder> = ArrayList()

    /**
     * Forces the move springs to their end; the finish dispatch is left to the completion callback
     * registered in animateChangeImpl. Pass remove = false while iterating moveAnimations, because
     * removing from it then would alter the list being iterated.
     */
    private fun endRunningMove(
        holder: RecyclerView.ViewHolder,
        remove: Boolean = true
    ) {
        holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_X
        ).skipToEnd()
        holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Y
        ).skipToEnd()
        holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Z
        ).skipToEnd()

        if (remove) {
            moveAnimations.remove(holder)
        }
    }

    private fun endRunningAdd(holder: RecyclerView.ViewHolder, remove: Boolean = true) {
        holder.itemView.getOrCreateSpring(
            DynamicAnimation.ALPHA
        ).skipToEnd()
        holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Y
        ).skipToEnd()
        holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Z
        ).skipToEnd()

        if (remove) {
            addAnimations.remove(holder)
        }
    }

    /**
     * A pending add has no springs yet, so the view is put into its final state directly and the
     * finish is dispatched here.
     */
    private fun endPendingAdd(holder: RecyclerView.ViewHolder, remove: Boolean = true) {
        resetView(holder.itemView)
        dispatchAddFinished(holder)

        if (remove) {
            pendingAdditions.remove(holder)
        }
    }

    private fun endPendingMove(holder: RecyclerView.ViewHolder, remove: Boolean = true) {
        resetView(holder.itemView)
        dispatchMoveFinished(holder)

        if (remove) {
            pendingMoves.remove(holder)
        }
    }

    private fun resetView(view: View) {
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
    }

    /**
     * Relies on isRunning, which also counts the superclass, so the finish is reported only after
     * both animators are idle.
     */
    private fun dispatchFinishedWhenIdle() {
        if (!isRunning()) {
            dispatchAnimationsFinished()
        }
    }

    private fun animateChangeImpl(holder: RecyclerView.ViewHolder) {
        val translationX = holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_X
        )
        val translationY = holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Y
        )
        val elevation = holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Z
        )
        // Finishes the move once all springs have come to rest
        ViewAnimations.awaitAnimations({ fullyCompleted ->
            if (fullyCompleted) {
                resetView(holder.itemView)
            }

            dispatchMoveFinished(holder)
            moveAnimations.remove(holder)

            dispatchFinishedWhenIdle()
        }, translationX, translationY, elevation)

        // Retargeting all three springs to zero moves the view from its inverse offset into its
        // laid-out position.
        translationX.animateToFinalPosition(0f)
        translationY.animateToFinalPosition(0f)
        elevation.animateToFinalPosition(0f)

        dispatchMoveStarting(holder)

        // Registering the holder after starting keeps isRunning true until the callback removes
        // it.
        moveAnimations.add(holder)
    }

    private fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        val alpha = holder.itemView.getOrCreateSpring(
            DynamicAnimation.ALPHA
        )
        val translationY = holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Y
        )
        val elevation = holder.itemView.getOrCreateSpring(
            DynamicAnimation.TRANSLATION_Z
        )
        // Finishes the addition once all springs have come to rest
        ViewAnimations.awaitAnimations({ fullyCompleted ->
            if (fullyCompleted) {
                resetView(holder.itemView)
            }

            dispatchAddFinished(holder)
            addAnimations.remove(holder)

            dispatchFinishedWhenIdle()
        }, alpha, translationY, elevation)

        alpha.animateToFinalPosition(1f)
        translationY.animateToFinalPosition(0f)
        elevation.animateToFinalPosition(0f)

        dispatchAddStarting(holder)

        addAnimations.add(holder)
    }

    /**
     * The lists are cleared in bulk afterwards, so the helpers are told not to remove entries
     * while forEach walks them.
     */
    override fun endAnimations() {
        pendingAdditions.forEach { endPendingAdd(it, false) }
        addAnimations.forEach { endRunningAdd(it, false) }
        pendingMoves.forEach { endPendingMove(it, false) }
        moveAnimations.forEach { endRunningMove(it, false) }

        pendingAdditions.clear()
        addAnimations.clear()
        pendingMoves.clear()
        moveAnimations.clear()

        super.endAnimations()
    }

    /**
     * A holder is checked against every list so that whatever stage it is in gets settled before
     * the superclass ends its own animations.
     */
    override fun endAnimation(holder: RecyclerView.ViewHolder) {
        if (pendingAdditions.contains(holder)) {
            endPendingAdd(holder)
        }

        if (addAnimations.contains(holder)) {
            endRunningAdd(holder)
        }

        if (pendingMoves.contains(holder)) {
            endPendingMove(holder)
        }

        if (moveAnimations.contains(holder)) {
            endRunningMove(holder)
        }

        super.endAnimation(holder)
    }

    /**
     * Example: fromX = 0 with a current translationX of 10 gives newX = 10; with toX = 50, deltaX
     * = 40, so translationX becomes -40 and the view still shows at 10 after layout puts it at 50.
     */
    override fun animateMove(
        holder: RecyclerView.ViewHolder?,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int
    ): Boolean {
        if (holder == null) {
            return false
        }

        // The current offset is read before endAnimation, which can reset it through resetView.
        val newX = fromX + holder.itemView.translationX.toInt()
        val newY = fromY + holder.itemView.translationY.toInt()

        endAnimation(holder)

        val deltaX = toX - newX
        val deltaY = toY - newY

        // Returning false tells RecyclerView that no runPendingAnimations call is needed for this
        // holder.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder)
            return false
        }

        if (deltaX != 0) {
            holder.itemView.translationX = -deltaX.toFloat()
        }
        if (deltaY != 0) {
            holder.itemView.translationY = -deltaY.toFloat()
        }

        pendingMoves.add(holder)
        return true
    }

    override fun isRunning(): Boolean {
        return pendingAdditions.isNotEmpty()
                || addAnimations.isNotEmpty()
                || pendingMoves.isNotEmpty()
                || moveAnimations.isNotEmpty()
                || super.isRunning()
    }

    /**
     * The superclass runs first so its queued removals and changes start alongside these.
     */
    override fun runPendingAnimations() {
        super.runPendingAnimations()

        if (pendingAdditions.isNotEmpty()) {
            var index = pendingAdditions.size

            // Walking backward lets removeAt take from the end without shifting the remaining
            // items, leaving each list empty.
            while (--index >= 0) {
                animateAddImpl(pendingAdditions.removeAt(index))
            }
        }

        if (pendingMoves.isNotEmpty()) {
            var index = pendingMoves.size

            while (--index >= 0) {
                animateChangeImpl(pendingMoves.removeAt(index))
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        // The springs in animateAddImpl carry alpha from 0 to 1 and Y from slideDistance to 0.
        holder.itemView.alpha = 0f
        holder.itemView.translationY = slideDistance
        pendingAdditions.add(holder)
        return true
    }
}
