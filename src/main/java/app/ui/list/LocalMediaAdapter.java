/*
 * Shows local media from MediaStoreItem rows in a RecyclerView. An item's viewType of 0 makes a
 * header showing its name, and any other value makes a media tile. Each tile loads its picture
 * through Fresco from a chain of candidates: the file at the item's path, then its thumbnailUri if
 * set, then the uri ApplicationContext.getImageUri returns for its name. The first of these that
 * loads is shown. When a load is reported, the file's uri is recorded in ThumbnailCache unless it
 * is already there, and videos also show their formatted duration.
 */
package app.ui.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public List<MediaStoreItem> items;
    public final ApplicationContext context;
    public final int itemLayout;
    /**
     * A fixed 200 x 200 pixel decode cap shared by all the requests of every tile. Unlike in
     * MediaFolderAdapter, it is not converted from dp.
     */
    public final com.facebook.imagepipeline.common.ResizeOptions resizeOptions;
    public LocalMediaAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout)
    {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.resizeOptions = new com.facebook.imagepipeline.common.ResizeOptions(200, 200);
    }

    /**
     * Returns null when there is no list; otherwise an out-of-range pos throws as List.get does.
     */
    public MediaStoreItem getItem(int pos)
    {
        if (items == null) return null;
        return items.get(pos);
    }

    @Override
    public int getItemCount()
    {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The item's own viewType is passed through unchanged: 0 creates a HeaderHolder, and every
        // other value creates a MediaItemHolder.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Header rows set only their title and return before any media binding.
        if (getItemViewType(position) == 0)
        {
            ((HeaderHolder) holder).title.setText(items.get(position).name);
            return;
        }
        final MediaItemHolder itemHolder = (MediaItemHolder) holder;
        final MediaStoreItem item = items.get(position);
        if (item != null)
        {
            itemHolder.fileName.setText(item.name);
            // The name is set but the label is hidden on every tile, so only the picture and, for
            // videos, the duration are visible.
            itemHolder.fileName.setVisibility(View.GONE);
            // mediaType must be non-null here. Only the exact string "Local.Video" shows the
            // duration strip; infoText and infoLayout are shown or hidden together.
            if (item.mediaType.equals("Local.Video"))
            {
                itemHolder.infoText.setText(DateUtils2.formatDuration(item.duration));
                itemHolder.infoText.setVisibility(View.VISIBLE);
                itemHolder.infoLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                itemHolder.infoText.setVisibility(View.GONE);
                itemHolder.infoLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            itemHolder.fileName.setVisibility(View.GONE);
            itemHolder.infoText.setVisibility(View.GONE);
            itemHolder.infoLayout.setVisibility(View.GONE);
        }

        if (itemHolder.fileName != null)
        {
            // Only the file name label takes the theme title colour; the duration text keeps its
            // layout colour.
            if (this.context.themeManager.isDarkTheme())
            {
                itemHolder.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
            }
            else
            {
                itemHolder.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
            }
        }

        final List<com.facebook.imagepipeline.request.ImageRequest> list = new ArrayList<>();
        // path must be non-null, since File rejects null. The listener below checks this local
        // file uri against ThumbnailCache.
        final Uri uri = Uri.fromFile(new File(items.get(position).path));

        ImageRequestBuilder builder1 = ImageRequestBuilder.newBuilderWithSource(uri);
        builder1.setResizeOptions(resizeOptions);
        list.add(builder1.build());

        // thumbnailUri is added only when non-empty, and the name-based uri is always added last,
        // so a tile has two or three candidates in that order.
        if (!TextUtils.isEmpty(item.thumbnailUri))
        {
            ImageRequestBuilder builder2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri));
            builder2.setResizeOptions(resizeOptions);
            list.add(builder2.build());
        }
        ImageRequestBuilder builder3 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getImageUri(item.name)));
        builder3.setResizeOptions(resizeOptions);
        list.add(builder3.build());

        final com.facebook.imagepipeline.request.ImageRequest[] requestList = list.toArray(new com.facebook.imagepipeline.request.ImageRequest[list.size()]);
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        builder.setFirstAvailableImageRequests(requestList, false);
        builder.setAutoPlayAnimations(false);
        // Reuses the recycled view's controller.
        builder.setOldController(itemHolder.image.getController());
        com.facebook.drawee.controller.AbstractDraweeController controller = builder.setImageOriginListener(new com.facebook.drawee.backends.pipeline.info.ImageOriginListener() {
            @Override
            public void onImageLoaded(String id, int origin, boolean successful, String source)
            {
                // The callback does not read successful, origin or source, and it checks the file
                // uri rather than the request that loaded. Any load reported for this tile
                // therefore records the file's uri if ThumbnailCache lacks it.
                if (!ThumbnailCache.isCached(uri))
                {
                    ThumbnailCache.save(ThumbnailCache.getFileName(uri.toString()), uri.toString());
                }
            }
        }).build();
        itemHolder.image.setController(controller);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 0)
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            HeaderHolder holder = new HeaderHolder(item);
            // The header's tag bar takes the theme's primary colour once, when the holder is
            // created; binding only changes the title.
            item.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return holder;
        }
        else
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new MediaItemHolder(item);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public HeaderHolder(View v)
        {
            super(v);

            // onBindViewHolder writes the header item's name into this view.
            title = v.findViewById(R.id.group_ba_title);
        }
    }

    /**
     * Views of a media tile: fileName stays hidden, and infoText and infoLayout appear only for
     * videos.
     */
    public static class MediaItemHolder extends RecyclerView.ViewHolder
    {
        public TextView fileName;
        public SimpleDraweeView image;
        public TextView infoText;
        public LinearLayout infoLayout;


        public MediaItemHolder(View v)
        {
            super(v);

            fileName = v.findViewById(R.id.media_file_name);
            image = v.findViewById(R.id.media_file_image);
            infoText = v.findViewById(R.id.media_info_text);
            infoLayout = v.findViewById(R.id.media_info);
        }

    }
}
