// Stand-in for ExoPlayer 2's ExoDatabaseProvider (not the library itself): a database provider
// that opens no database, as the stand-in cache keeps no index.
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class ExoDatabaseProvider implements DatabaseProvider {

    public ExoDatabaseProvider(Context context) {
    }
}
