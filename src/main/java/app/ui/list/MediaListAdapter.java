/*
 * Lists local media in a RecyclerView, with header rows (view type 0) that show a section name and
 * media rows that show a name, a formatted duration and a thumbnail. The row kind comes straight
 * from each MediaStoreItem's viewType field. onCreateViewHolder treats 0 as a header and every
 * other value as a media row, and onBindViewHolder reuses getItemViewType to cast the holder the
 * same way. Each thumbnail is tried from a chain of sources: the file itself, an optional stored
 * thumbnail URI, then an image URI the application context builds from the item name. After a load
 * attempt, the file's URI is recorded in ThumbnailCache if it is not already there.
 */
package app.ui.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.world.football.news.latest.R;

import app.common.util.DateUtils2;
import app.download.util.ThumbnailCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext appContext;
    /**
     * May be null: getItem and getItemCount treat a null list as empty.
     */
    public List<MediaStoreItem> items;
    public final int layoutRes;
    public final com.facebook.imagepipeline.common.ResizeOptions imageSize;

    public MediaListAdapter(ApplicationContext appContext, List<MediaStoreItem> items, int layoutRes) {
        this.appContext = appContext;
        this.items = items;
        this.layoutRes = layoutRes;
        // Fixed 200 by 200 pixel decode size, not scaled by screen density.
        this.imageSize = new com.facebook.imagepipeline.common.ResizeOptions(200, 200);
    }

    /**
     * Returns null only when there is no list; a position outside the list still throws
     * IndexOutOfBoundsException.
     */
    public MediaStoreItem getItem(int position) {
        if (this.items == null) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        } else {
            return this.items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's stored viewType is used as is, so items must carry 0 for headers and some
        // other value for media rows.
        return this.items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatching through getItemViewType keeps this cast consistent with the holder type
        // created in onCreateViewHolder.
        if (getItemViewType(position) == 0) {
            final HeaderViewHolder mediaViewHolder = (HeaderViewHolder) holder;
            mediaViewHolder.titleView.setText(this.items.get(position).name);
        } else {
            final MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
            MediaStoreItem oneItem = this.items.get(position);

            // A null item hides both text views, so a recycled holder does not keep the previous
            // row's text.
            if (oneItem != null) {
                mediaViewHolder.nameView.setText(oneItem.name);
                mediaViewHolder.nameView.setVisibility(View.VISIBLE);

                // DateUtils2.formatDuration turns the stored duration into the displayed text.
                mediaViewHolder.durationView.setText(DateUtils2.formatDuration(oneItem.duration));
                mediaViewHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                mediaViewHolder.nameView.setVisibility(View.GONE);
                mediaViewHolder.durationView.setVisibility(View.GONE);
            }

            // Change text color
            if (mediaViewHolder.nameView != null) {
                if (appContext.themeManager.isDarkTheme()) {
                    mediaViewHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    mediaViewHolder.durationView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                } else {
                    mediaViewHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    mediaViewHolder.durationView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Thumb
            List<com.facebook.imagepipeline.request.ImageRequest> requestList = new ArrayList<>();
            // The file path becomes a file scheme Uri. The listener below uses this same Uri as
            // the cache key.
            Uri uri = Uri.fromFile(new File(this.items.get(position).path));
            com.facebook.imagepipeline.request.ImageRequestBuilder request = com.facebook.imagepipeline.request.ImageRequestBuilder
                    .newBuilderWithSource(uri);
            request.setResizeOptions(imageSize);
            requestList.add(request.build());
            if (!TextUtils.isEmpty(oneItem.thumbnailUri)) {
                com.facebook.imagepipeline.request.ImageRequestBuilder requestThumb =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(oneItem.thumbnailUri));
                requestThumb.setResizeOptions(imageSize);
                requestList.add(requestThumb.build());
            }
            com.facebook.imagepipeline.request.ImageRequestBuilder requestFallback = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(this.appContext.getImageUri(oneItem.name)));
            requestFallback.setResizeOptions(imageSize);
            requestList.add(requestFallback.build());
            com.facebook.imagepipeline.request.ImageRequest[] requests = requestList.toArray(new com.facebook.imagepipeline.request.ImageRequest[requestList.size()]);
            com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
            // The first loadable request in list order is displayed, and false means there is no
            // separate cache-only pass first.
            builder.setFirstAvailableImageRequests(requests, false);
            builder.setAutoPlayAnimations(false);
            builder.setOldController(mediaViewHolder.thumbView.getController());
            // Runs after each load attempt without checking the successful flag. The file Uri is
            // saved in ThumbnailCache under a file name derived from its string, whichever source
            // actually supplied the image, and only if isCached reports it missing.
            com.facebook.drawee.controller.AbstractDraweeController controller = builder.setImageOriginListener(new com.facebook.drawee.backends.pipeline.info.ImageOriginListener() {
                @Override
                public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String producerName) {
                    if (!ThumbnailCache.isCached(uri)) {
                        String fileName = ThumbnailCache.getFileName(uri.toString());
                        ThumbnailCache.save(fileName, uri.toString());
                    }
                }
            }).build();
            mediaViewHolder.thumbView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Header rows use a fixed layout. The bar tag is colored with the theme's primary color
        // only when the holder is created.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            HeaderViewHolder viewHolder = new HeaderViewHolder(view);
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(this.appContext.themeManager.getPrimaryColor());
            return viewHolder;
        } else {
            // Every non-zero view type inflates layoutRes, which must contain the ids looked up in
            // MediaViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
            MediaViewHolder viewHolder = new MediaViewHolder(view);
            return viewHolder;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // Reads the section title view by its group_ba_title id. onBindViewHolder fills it
            // with the header item's name.
            this.titleView = (TextView) itemView.findViewById(R.id.group_ba_title);

        }
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public SimpleDraweeView thumbView;
        public TextView durationView;

        /**
         * Looks up the name, thumbnail and duration views once per holder, so binding does no
         * repeated findViewById calls.
         */
        public MediaViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.media_file_name);

            this.thumbView = (SimpleDraweeView) itemView.findViewById(R.id.media_file_image);
            this.durationView = (TextView) itemView.findViewById(R.id.media_folder_duration);

        }
    }
}
