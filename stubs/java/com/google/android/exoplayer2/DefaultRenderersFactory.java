// DefaultRenderersFactory: stand-in for ExoPlayer's class of the same name (ExoPlayer is not served here); written for this project.
package com.google.android.exoplayer2;

import android.content.Context;

/** The default renderers of a context. */
public class DefaultRenderersFactory implements RenderersFactory {
    public final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
