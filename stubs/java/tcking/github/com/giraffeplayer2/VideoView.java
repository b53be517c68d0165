// Stand-in for giraffeplayer2's VideoView (not the library itself): a FrameLayout that records
// the path it is given in a VideoInfo and hands out a GiraffePlayer for it; it plays nothing.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout {

    private VideoInfo videoInfo = new VideoInfo();
    private GiraffePlayer player;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView setVideoPath(String path) {
        videoInfo = new VideoInfo().setUri(Uri.parse(path));
        player = new GiraffePlayer(videoInfo);
        return this;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public GiraffePlayer getPlayer() {
        if (player == null) {
            throw new IllegalStateException("no video path set");
        }
        return player;
    }
}
