package com.c2m.storyviewer.screen

/**
 * Moves the story pager of the host activity.
 */
interface PageViewOperator {
    fun backPageView()
    fun nextPageView()
}
