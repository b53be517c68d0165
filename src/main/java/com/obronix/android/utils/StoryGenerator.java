/*
 * Builds the list of currently live stories grouped by course, each group carrying the position of
 * its first unseen story. It reads rows through DatabaseOpenHelper, first finding which courses
 * have live stories, then loading each course's stories newest first, and finally splitting the
 * combined list into StoryCourse groups wherever the course changes.
 */
package com.obronix.android.utils;

import android.content.Context;

import com.obronix.android.model.Story;
import com.obronix.android.model.StoryCourse;

import java.util.ArrayList;

public final class StoryGenerator {
    private static final String TAG = StoryGenerator.class.getCanonicalName();

    public static final StoryGenerator INSTANCE = new StoryGenerator();

    public static ArrayList<StoryCourse> generateStories(Context context) {
        final DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(context);

        // Current time in whole seconds since the epoch; a story counts as live when created_at is
        // before it and expires_at is after it.
        int currentTime = (int) (System.currentTimeMillis() / 1000);

        // One row per course that has live stories; only its course value is used below.
        ArrayList<Story> courseRows = databaseOpenHelper.searchStories(
                "SELECT * FROM stories WHERE created_at < " + currentTime
                + " AND expires_at > " + currentTime
                + " GROUP BY course"
                + " ORDER BY created_at DESC"
        );

        ArrayList<Story> allStories = new ArrayList<Story>();
        // Each course's stories are appended together, so stories of one course stay contiguous,
        // which the grouping loop relies on.
        for (Story courseRow : courseRows)
            allStories.addAll(databaseOpenHelper.searchStories("SELECT * FROM stories WHERE created_at < " + currentTime
                    + " AND expires_at > " + currentTime + " AND course = " + courseRow.course + " ORDER BY created_at DESC"));

        ArrayList<StoryCourse> coursesInfo = new ArrayList<>();

        // Group consecutive stories of the same course and remember the first unseen one in each group
        if (allStories.size() > 0) {
            int counter = 0;
            long course = allStories.get(0).course;

            ArrayList<Story> stories = new ArrayList<>();

            int newStoryIndex = -1;
            int index = -1;
            for (Story story : allStories) {
                counter++;

                if (story.course != course && stories.size() > 0) {
                    StoryCourse storyCourse = new StoryCourse();

                    storyCourse.course = course;
                    storyCourse.stories = stories;
                    storyCourse.newStoryIndex = newStoryIndex;

                    coursesInfo.add(storyCourse);

                    stories = new ArrayList<>();
                    course = story.course;
                    newStoryIndex = -1;
                    index = -1;
                }

                stories.add(story);

                index++;

                // index counts positions within the current group, so newStoryIndex is the first
                // unseen story's position there, or -1 if all are seen.
                if (newStoryIndex < 0 && !story.isSeen)
                    newStoryIndex = index;

                // The last story closes the final group, since no course change follows it; for
                // courses A, A, B this yields groups [A, A] and [B].
                if (counter == allStories.size()) {
                    StoryCourse storyCourse = new StoryCourse();

                    storyCourse.course = course;
                    storyCourse.stories = stories;
                    storyCourse.newStoryIndex = newStoryIndex;

                    coursesInfo.add(storyCourse);
                }
            }
        }

        databaseOpenHelper.closeDB();

        return coursesInfo;
    }

    private StoryGenerator() {}
}
