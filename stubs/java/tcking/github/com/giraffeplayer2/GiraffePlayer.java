// Stand-in for giraffeplayer2's GiraffePlayer (not the library itself): records that start was
// asked for the video it was made for; it decodes and shows nothing.
package tcking.github.com.giraffeplayer2;

public class GiraffePlayer {

    private final VideoInfo videoInfo;
    private boolean playing;

    GiraffePlayer(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void start() {
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
