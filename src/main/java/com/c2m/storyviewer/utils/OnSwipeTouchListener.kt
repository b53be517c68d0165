package com.c2m.storyviewer.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Turns touches into taps, long presses and vertical swipes. Every event also goes to
 * onTouchView first; gesture detection runs whatever that returns.
 */
open class OnSwipeTouchListener(ctx: Context) : View.OnTouchListener {

    private val gestureDetector = GestureDetector(ctx, GestureListener())
    private var touchedView: View? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        touchedView = view
        val handled = onTouchView(view, event)
        return gestureDetector.onTouchEvent(event) || handled
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            touchedView?.let { onClick(it) }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            onLongClick()
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            if (abs(diffY) <= abs(diffX) || abs(diffY) < SWIPE_THRESHOLD || abs(velocityY) < SWIPE_VELOCITY_THRESHOLD)
                return false
            if (diffY > 0) return onSwipeBottom()
            onSwipeTop()
            return true
        }
    }

    open fun onSwipeTop() {}

    open fun onSwipeBottom(): Boolean = false

    open fun onClick(view: View) {}

    open fun onLongClick() {}

    open fun onTouchView(view: View, event: MotionEvent): Boolean = false

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
