// Stand-in for giraffeplayer2's VideoInfo (not the library itself): holds the video's address and
// the aspect ratio mode set on it.
package tcking.github.com.giraffeplayer2;

import android.net.Uri;

public class VideoInfo {

    private Uri uri;
    private int aspectRatio;

    VideoInfo setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public Uri getUri() {
        return uri;
    }

    public VideoInfo setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }
}
