/*
 * Shows one page of stories tied to a course, with each story rendered either as an image loaded
 * by Glide or as a video played by its own ExoPlayer instance. A StoriesProgressView drives the
 * sequence and calls back onNext, onPrev and onComplete. Those callbacks move counter, record it
 * in StoriesActivity.progressState and redraw through updateStory, while onComplete hands control
 * to the host through PageViewOperator. Touches on the previous and next areas pause on press,
 * resume on release, and skip or reverse on tap; a swipe up opens the story's link. The first
 * display of a story marks it seen in the local database and posts a view action, and opening a
 * link posts a click action.
 */
package com.c2m.storyviewer.screen

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.c2m.storyviewer.customview.StoriesProgressView
import com.c2m.storyviewer.utils.OnSwipeTouchListener
import com.c2m.storyviewer.utils.hide
import com.c2m.storyviewer.utils.show
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.obronix.android.MyApplication
import com.obronix.android.R
import com.obronix.android.activities.CourseActivity
import com.obronix.android.activities.CoursesCategoryActivity
import com.obronix.android.activities.InstructorActivity
import com.obronix.android.activities.StoriesActivity
import com.obronix.android.info.EndPoints
import com.obronix.android.model.Course
import com.obronix.android.model.Story
import com.obronix.android.model.StoryCourse
import com.obronix.android.utils.APIManager
import com.obronix.android.utils.CustomFunctions
import com.obronix.android.utils.DatabaseOpenHelper
import com.obronix.android.utils.Intents
import com.obronix.android.utils.LogUtils
import com.obronix.android.utils.MemberUtils
import com.obronix.android.utils.StringUtils
import com.obronix.android.utils.view.TextViewPlus
import com.makeramen.roundedimageview.RoundedImageView
import org.json.JSONObject
import kotlin.math.max

/**
 * Fragment for one page of the pager; it listens to its own StoriesProgressView and is created
 * through newInstance so that both argument keys are present.
 */
class StoryDisplayFragment : Fragment(), StoriesProgressView.StoriesListener {

    val TAG = StoryDisplayFragment::class.java.canonicalName

    /**
     * Page index taken from the arguments, 0 when there are none; it is the key under which
     * savePosition stores this page's progress.
     */
    private val position by lazy { arguments?.getInt(EXTRA_POSITION) ?: 0 }

    /**
     * newInstance always sets this argument; without it the cast of null to the non-null
     * StoryCourse type throws on first access.
     */
    private val storyCourse by lazy { arguments?.getParcelable(EXTRA_STORY_COURSE) as StoryCourse }

    private val stories by lazy { storyCourse.stories }

    /**
     * Index into stories of the story on screen; the guards in onPrev and onNext keep it between 0
     * and stories.size - 1.
     */
    private var counter = 0
    private var pageViewOperator: PageViewOperator? = null
    private lateinit var mDB: DatabaseOpenHelper
    private var course: Course? = null
    private lateinit var mEndPoints: EndPoints
    private lateinit var mAPIManager: APIManager
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Time in milliseconds of the last press or loading start, compared with limit when the finger
     * lifts.
     */
    private var pressTime = 0L
    /**
     * Set on the first onResume and never set back to false here; until then initializePlayer and
     * resumeCurrentStory do not start playback.
     */
    private var onResumeCalled: Boolean = false
    private var simpleExoPlayer: SimpleExoPlayer? = null
    /**
     * Becomes true once a video reports that loading has finished; onResume keeps a video paused
     * until then.
     */
    private var onVideoPrepared: Boolean = false
    /**
     * Press length in milliseconds above which a release counts as a long hold in onTouchView.
     */
    private var limit = 500L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_story_display, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEndPoints = EndPoints(context)
        mAPIManager = APIManager(context)
        mDB = DatabaseOpenHelper(context)
        // May return null, in which case the course name label stays blank in updateStory.
        course = mDB.getCourse(storyCourse.course, false)
        // Player controls are hidden, so playback is driven only by the progress bar and the touch
        // areas.
        requireView().findViewById<PlayerView>(R.id.storyDisplayVideo).useController = false

        // Must run before updateStory, which indexes stories[counter].
        counter = restorePosition()

        // The story is drawn before setUpUi registers the touch listener and the progress
        // listener.
        updateStory()
        setUpUi()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PageViewOperator; any other host makes this cast throw.
        pageViewOperator = context as PageViewOperator
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        onResumeCalled = true
        // Guards an out-of-range counter: with 3 stories and a newStoryIndex of 5, counter is 5
        // and the method returns before indexing.
        if (stories.size <= counter) {
            return
        }

        simpleExoPlayer?.seekTo(5)
        // A video that has not finished loading stays paused here; onLoadingChanged starts it.
        if (stories[counter].type.equals("video") && !onVideoPrepared) simpleExoPlayer?.playWhenReady = false
        else simpleExoPlayer?.playWhenReady = true

        // The first story starts the bars from the beginning, and any later index uses the
        // existing branch below.
        if (counter == 0) {
            requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.startStories()
        } else {
            // Past the first story, the progress bars start from the story shown.
            requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.startStories(
                counter
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback and the progress bars stop together; onResume starts both again.
        simpleExoPlayer?.playWhenReady = false

        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.abandon()
    }

    /**
     * Called when the last story of this page has been completed
     */
    override fun onComplete() {
        // The player is paused, not released, before the page changes: the user may swipe back
        // to this page. onDestroyView releases it.
        simpleExoPlayer?.playWhenReady = false
        pageViewOperator?.nextPageView()
    }

    override fun onPrev() {
        // Already at the first story, so nothing changes; onClick sends this case to backPageView
        // instead.
        if (counter - 1 < 0) return
        // Pre-decrement stores the new index: counter 2 saves 1 and then shows story 1.
        savePosition(--counter)
        updateStory()
    }

    override fun onNext() {
        // With 3 stories and counter 2, 3 <= 3 holds and the call returns without moving.
        if ((stories.size <= counter + 1)) return
        savePosition(++counter)
        updateStory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The database helper and the player belong to this view's lifetime and are released when
        // it is destroyed.
        mDB.closeDB()
        simpleExoPlayer?.release()
    }

    /**
     * Redraws everything for stories[counter], including media, author, course, time, link hint
     * and counters, and records a first view.
     */
    private fun updateStory() {
        val story = stories[counter]
        // Stops any video of the previously shown story before the media views are switched.
        simpleExoPlayer?.stop()
        if (story.type.equals("video")) {
            requireView().findViewById<PlayerView>(R.id.storyDisplayVideo).show()
            requireView().findViewById<AppCompatImageView>(R.id.storyDisplayImage).hide()
            requireView().findViewById<SpinKitView>(R.id.storyDisplayVideoProgress).show()
            // Builds a new player for this story's media URL.
            initializePlayer()
        } else {
            requireView().findViewById<PlayerView>(R.id.storyDisplayVideo).hide()
            requireView().findViewById<SpinKitView>(R.id.storyDisplayVideoProgress).hide()
            requireView().findViewById<AppCompatImageView>(R.id.storyDisplayImage).show()

            // Image stories load story.media straight into the image view.
            Glide.with(this)
                .load(story.media)
                .into(requireView().findViewById<AppCompatImageView>(R.id.storyDisplayImage))
        }

        // The author avatar falls back to the profile drawable while loading and on error, with a
        // 30000 ms timeout and a circular crop.
        Glide.with(this)
            .load(story.author_image)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.profile_image)
                    .error(R.drawable.profile_image)
                    .dontTransform()
                    .timeout(30000)
            )
            .circleCrop()
            .into(requireView().findViewById<RoundedImageView>(R.id.storyDisplayProfilePicture))

        requireView().findViewById<TextViewPlus>(R.id.storyDisplayNick).text = story.author_name
        // Blank when the course lookup in onViewCreated returned null.
        requireView().findViewById<TextViewPlus>(R.id.storyDisplayCourse).text =
            if (course != null) course!!.name else ""
        // created_at is passed as a double to normalPastTime, and the resulting text has its
        // digits converted.
        requireView().findViewById<TextViewPlus>(R.id.storyDisplayTime).text =
            StringUtils.toPersianDigits(CustomFunctions.normalPastTime(context, story.created_at.toDouble()))

        (requireView().findViewById<AppCompatImageView>(R.id.swipe_up).parent as View).visibility =
            if (story.link_content.isNotEmpty()) View.VISIBLE else View.GONE

        (requireView().findViewById<TextViewPlus>(R.id.views).parent as View).visibility =
            if (story.author == MemberUtils.getId(context) || MemberUtils.getRole(context) == "admin") View.VISIBLE else View.GONE
        // The views row above is visible only to the story's author or to an admin, and the count
        // is formatted with a comma separator before digit conversion.
        requireView().findViewById<TextViewPlus>(R.id.views).text =
            StringUtils.toPersianDigits(StringUtils.formatNumber(story.views.toString(), ","))

        (requireView().findViewById<TextViewPlus>(R.id.clicks).parent as View).visibility =
            if (story.author == MemberUtils.getId(context) || MemberUtils.getRole(context) == "admin") View.VISIBLE else View.GONE
        // The clicks row follows the same author-or-admin visibility rule as views.
        requireView().findViewById<TextViewPlus>(R.id.clicks).text =
            StringUtils.toPersianDigits(StringUtils.formatNumber(story.clicks.toString(), ","))

        // isSeen is set before the request so that returning to this story does not post the view
        // again, and mDB keeps the flag.
        if (!story.isSeen) {
            story.isSeen = true
            doView(story)
            mDB.updateStory(story)
        }
    }

    /**
     * Replaces any existing player with a fresh one, prepares it on the current story's media
     * through the application's shared cache, and attaches a listener that ties loading state to
     * the progress bar.
     */
    private fun initializePlayer() {
        // A previous player is released before a new one is created, so only one instance is held
        // at a time.
        if (simpleExoPlayer == null) {
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(requireContext())
        } else {
            simpleExoPlayer?.release()
            simpleExoPlayer = null
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(requireContext())
        }

        val simpleCache = MyApplication.simpleCache

        // The inner call builds a user agent from the app name, and the outer call wraps that
        // string again.
        val userAgent = Util.getUserAgent(
            context,
            Util.getUserAgent(
                requireContext(),
                getString(R.string.app_name)
            )
        )

        val defaultHttpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)

        // Reads go through MyApplication.simpleCache, and data missing from the cache is fetched
        // over HTTP.
        mediaDataSourceFactory = CacheDataSourceFactory(
            simpleCache,
            defaultHttpDataSourceFactory
        )

        // This is the MediaSource representing the media to be played.
        val videoSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
            .createMediaSource(Uri.parse(stories[counter].media))

        // The two false flags keep the player's position and state instead of resetting them on
        // prepare.
        simpleExoPlayer?.prepare(
            videoSource,
            false,
            false
        )

        // Before the first onResume, playback is left to onResume to start.
        if (onResumeCalled) simpleExoPlayer?.playWhenReady = true

        requireView().findViewById<PlayerView>(R.id.storyDisplayVideo)
            .setShutterBackgroundColor(Color.BLACK)
        requireView().findViewById<PlayerView>(R.id.storyDisplayVideo).player = simpleExoPlayer

        simpleExoPlayer?.addListener(object : Player.EventListener {
            // A failed video moves on: to the next page if it is the last story, otherwise to the
            // next bar.
            override fun onPlayerError(error: ExoPlaybackException) {
                requireView().findViewById<SpinKitView>(R.id.storyDisplayVideoProgress).hide()

                if (counter == stories.size - 1)
                    pageViewOperator?.nextPageView()
                else
                    requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.skip()
            }

            // While loading, the spinner shows and the story pauses; when loading stops, this bar
            // takes the video's duration and the story resumes.
            override fun onLoadingChanged(isLoading: Boolean) {
                if (isLoading) {
                    requireView().findViewById<SpinKitView>(R.id.storyDisplayVideoProgress).show()
                    pressTime = System.currentTimeMillis()
                    pauseCurrentStory()
                } else {

                    requireView().findViewById<SpinKitView>(R.id.storyDisplayVideoProgress).hide()

                    // The 8000 ms fallback applies only when the player field is null; otherwise
                    // the player's reported duration is used.
                    requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)
                        ?.getProgressWithIndex(counter)
                        ?.setDuration(simpleExoPlayer?.duration ?: 8 * 1000L)
                    onVideoPrepared = true
                    resumeCurrentStory()
                }
            }
        })
    }

    /**
     * Starts the looping swipe-up hint, installs one touch listener on both tap areas, and
     * configures the progress bars with a count, a default duration and this fragment as listener.
     */
    private fun setUpUi() {
        val animSlideUp =
            AnimationUtils.loadAnimation(context, R.anim.swipe_up)
        // The hint animation repeats until the view goes away.
        animSlideUp.repeatCount = Animation.INFINITE
        requireView().findViewById<AppCompatImageView>(R.id.swipe_up).startAnimation(animSlideUp)

        val onTouchListener = object : OnSwipeTouchListener(requireActivity()) {
            override fun onSwipeTop() {
                // Swipe up does nothing for stories without link content.
                if (stories[counter].link_content.isNotEmpty()) {
                    if (stories[counter].link_type == "course") {
                        val intent = Intent(activity, CourseActivity::class.java)
                        // The leading "0" makes empty content parse as 0; for example "42" becomes
                        // "042" and then 42.
                        intent.putExtra("id", ("0" + stories[counter].link_content).toLong())
                        startActivity(intent)
                    } else if (stories[counter].link_type == "course_category") {
                        val intent = Intent(activity, CoursesCategoryActivity::class.java)
                        intent.putExtra("id", ("0" + stories[counter].link_content).toLong())
                        startActivity(intent)
                    } else if (stories[counter].link_type == "instructor") {
                        val intent = Intent(activity, InstructorActivity::class.java)
                        intent.putExtra("id", ("0" + stories[counter].link_content).toLong())
                        startActivity(intent)
                    } else Intents.browseWebViaIntent(
                        context,
                        "",
                        stories[counter].link_content
                    )

                    // A click is posted for every link opened, whichever branch handled it.
                    doClick(stories[counter])
                }
            }

            override fun onClick(view: View) {
                // Tapping next on the last story leaves the page; otherwise the progress view
                // skips to the next bar and triggers onNext.
                if (view == requireView().findViewById<View>(R.id.next)) {
                    if (counter == stories.size - 1)
                        pageViewOperator?.nextPageView()
                    else
                        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.skip()
                } else if (view == requireView().findViewById<View>(R.id.previous)) {
                    // Tapping previous on the first story goes back a page; otherwise the progress
                    // view reverses and triggers onPrev.
                    if (counter == 0)
                        pageViewOperator?.backPageView()
                    else
                        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.reverse()
                }
            }

            override fun onLongClick() {
                // A long hold hides the overlay; the release in onTouchView shows it again.
                hideStoryOverlay()
            }

            override fun onTouchView(view: View, event: MotionEvent): Boolean {
                super.onTouchView(view, event)
                // Press pauses and stamps pressTime, and release or cancel resumes; the result is
                // true only for holds longer than limit, so 700 ms gives true and 300 ms gives
                // false.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        pressTime = System.currentTimeMillis()
                        pauseCurrentStory()
                        return false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        showStoryOverlay()
                        resumeCurrentStory()
                        return limit < System.currentTimeMillis() - pressTime
                    }
                }
                return false
            }

            override fun onSwipeBottom(): Boolean {
                // Swipe down is not handled.
                return false
            }
        }
        requireView().findViewById<View>(R.id.previous).setOnTouchListener(onTouchListener)
        requireView().findViewById<View>(R.id.next).setOnTouchListener(onTouchListener)

        // Passes the story count and the page position, or -1 when arguments are missing.
        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)
            ?.setStoriesCountDebug(stories.size, arguments?.getInt(EXTRA_POSITION) ?: -1)
        // Each bar defaults to 4000 ms; video stories overwrite their own bar's duration once
        // loading ends.
        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)
            ?.setAllStoryDuration(4000L)
        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)
            ?.setStoriesListener(this)
    }

    /**
     * Fades in over 100 ms only from fully hidden; at an alpha part way through a fade neither
     * this nor hideStoryOverlay starts a new animation.
     */
    private fun showStoryOverlay() {
        if (requireView().findViewById<ConstraintLayout>(R.id.storyOverlay) != null && requireView().findViewById<ConstraintLayout>(
                R.id.storyOverlay
            ).alpha == 0f
        ) {
            requireView().findViewById<ConstraintLayout>(R.id.storyOverlay).animate()
                .setDuration(100).alpha(1f).start()
        }
    }

    /**
     * Fades out over 200 ms, and only from fully shown.
     */
    private fun hideStoryOverlay() {
        if (requireView().findViewById<ConstraintLayout>(R.id.storyOverlay) != null && requireView().findViewById<ConstraintLayout>(
                R.id.storyOverlay
            ).alpha == 1f
        ) {
            requireView().findViewById<ConstraintLayout>(R.id.storyOverlay).animate()
                .setDuration(200).alpha(0f).start()
        }
    }

    /**
     * Progress is stored per page in the activity's shared map under this page's position.
     */
    private fun savePosition(pos: Int) {
        StoriesActivity.progressState[position] = pos
    }

    /**
     * Start index comes from the course data, with negatives raised to 0: -1 gives 0 and 3 stays
     * 3.
     */
    private fun restorePosition(): Int {
        return max(storyCourse.newStoryIndex, 0)
    }

    /**
     * Used both on a press and while a video loads, so the player and the bars stop together.
     */
    fun pauseCurrentStory() {
        simpleExoPlayer?.playWhenReady = false
        requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.pause()
    }

    /**
     * Does nothing before the first onResume, so loading callbacks during setup cannot start
     * playback early.
     */
    fun resumeCurrentStory() {
        if (onResumeCalled) {
            simpleExoPlayer?.playWhenReady = true
            showStoryOverlay()
            requireView().findViewById<StoriesProgressView>(R.id.storiesProgressView)?.resume()
        }
    }

    /**
     * Posts a view action for the story with the member id; on an "Invalid Session" error it runs
     * checkLogin and, on success, posts the view again, and other outcomes are ignored or logged.
     */
    fun doView(story: Story) {
        mAPIManager.postRequest(
            mEndPoints.doObroNixStoryAction(
                story.id
            ), object : HashMap<String, String>() {
                init {
                    // The member id is turned into a string by concatenating it with an empty
                    // string.
                    put("id", "" + MemberUtils.getId(context))
                    put("action", "view")
                }
            }, object : APIManager.OnResponseListener {
                override fun onSuccess(
                    status: Int,
                    message: String,
                    dataObject: JSONObject,
                    errorObject: JSONObject
                ) {

                }

                override fun onError(
                    status: Int,
                    message: String,
                    dataObject: JSONObject,
                    errorObject: JSONObject
                ) {
                    try {
                        // Only this exact message triggers the re-login; any other error is
                        // dropped.
                        if (errorObject.has("message") && errorObject.getString("message") == "Invalid Session") {
                            MemberUtils.checkLogin(context, object : APIManager.OnResponseListener {
                                override fun onSuccess(
                                    status: Int,
                                    message: String,
                                    dataObject: JSONObject,
                                    errorObject: JSONObject
                                ) {
                                    // Retries with the same story once the login check succeeds.
                                    doView(story)
                                }

                                override fun onComplete(
                                    status: Int,
                                    message: String,
                                    dataObject: JSONObject,
                                    errorObject: JSONObject
                                ) {
                                }

                                override fun onError(
                                    status: Int,
                                    message: String,
                                    dataObject: JSONObject,
                                    errorObject: JSONObject
                                ) {
                                }

                                override fun onFail(message: String) {
                                }
                            })
                        }
                    } catch (e: Exception) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e))
                    }
                }

                override fun onFail(message: String) {
                    LogUtils.e(1, TAG, message)
                }

                override fun onComplete(
                    status: Int,
                    message: String,
                    dataObject: JSONObject,
                    errorObject: JSONObject
                ) {

                }

            })
    }

    /**
     * Same request flow as doView, with the action set to click.
     */
    fun doClick(story: Story) {
        mAPIManager.postRequest(
            mEndPoints.doObroNixStoryAction(
                story.id
            ), object : HashMap<String, String>() {
                init {
                    put("id", "" + MemberUtils.getId(context))
                    put("action", "click")
                }
            }, object : APIManager.OnResponseListener {
                override fun onSuccess(
                    status: Int,
                    message: String,
                    dataObject: JSONObject,
                    errorObject: JSONObject
                ) {

                }

                override fun onError(
                    status: Int,
                    message: String,
                    dataObject: JSONObject,
                    errorObject: JSONObject
                ) {
                    try {
                        if (errorObject.has("message") && errorObject.getString("message") == "Invalid Session") {
                            MemberUtils.checkLogin(context, object : APIManager.OnResponseListener {
                                override fun onSuccess(
                                    status: Int,
                                    message: String,
                                    dataObject: JSONObject,
                                    errorObject: JSONObject
                                ) {
                                    doClick(story)
                                }

                                override fun onComplete(
                                    status: Int,
                                    message: String,
                                    dataObject: JSONObject,
                                    errorObject: JSONObject
                                ) {
                                }

                                override fun onError(
                                    status: Int,
                                    message: String,
                                    dataObject: JSONObject,
                                    errorObject: JSONObject
                                ) {
                                }

                                override fun onFail(message: String) {
                                }
                            })
                        }
                    } catch (e: Exception) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e))
                    }
                }

                override fun onFail(message: String) {
                    LogUtils.e(1, TAG, message)
                }

                override fun onComplete(
                    status: Int,
                    message: String,
                    dataObject: JSONObject,
                    errorObject: JSONObject
                ) {

                }

            })
    }

    companion object {

        /**
         * Argument keys shared by newInstance and the lazy fields that read them.
         */
        private const val EXTRA_POSITION = "EXTRA_POSITION"
        private const val EXTRA_STORY_COURSE = "EXTRA_STORY_COURSE"

        /**
         * Bundles the page position and its StoryCourse as arguments, the only setup the lazy
         * fields expect.
         */
        fun newInstance(position: Int, storyCourse: StoryCourse): StoryDisplayFragment =
            StoryDisplayFragment().also {
                it.arguments = Bundle().apply {
                    putInt(EXTRA_POSITION, position)
                    putParcelable(EXTRA_STORY_COURSE, storyCourse)
                }
            }
    }
}
