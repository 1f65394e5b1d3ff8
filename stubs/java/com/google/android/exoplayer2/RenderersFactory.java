// RenderersFactory: stand-in for ExoPlayer's interface of the same name (ExoPlayer is not served here); written for this project.
package com.google.android.exoplayer2;

/** Makes the renderers of a player or a download helper. */
public interface RenderersFactory {
}
