/*
 * Shows media folders from MediaStoreItem rows in a RecyclerView. An item's viewType of 0 makes a
 * header with its name, and any other value makes a folder tile with a name, a count and a rounded
 * cover picture. The cover loads through Fresco from the folder's path, then its thumbnailUri if
 * set, then the uri ApplicationContext.getImageUri gives for its name, and the first that loads is
 * shown. A reported load records the path's uri in ThumbnailCache if it is missing. Rounding and
 * its overlay colour are fixed per holder in onCreateViewHolder, while text colours follow the
 * theme on every bind.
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

import app.util.DisplayUtils;
import app.download.util.ThumbnailCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public List<MediaStoreItem> items;
    public final ApplicationContext context;
    public final int itemLayout;
    /**
     * A square cap of 200 dp in pixels, applied only to the thumbnailUri and name-based fallback
     * requests.
     */
    public final com.facebook.imagepipeline.common.ResizeOptions resizeOptions;
    public MediaFolderAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout)
    {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        int imageSize = DisplayUtils.dpToPx(context, 200.0F);
        this.resizeOptions = new com.facebook.imagepipeline.common.ResizeOptions(imageSize, imageSize);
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
        // The item's own viewType is used as is: 0 creates a HeaderHolder, and every other value
        // creates a FolderItemHolder.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Header rows set only their title and return before any folder binding.
        if (getItemViewType(position) == 0)
        {
            ((HeaderHolder) holder).title.setText(items.get(position).name);
            return;
        }

        final MediaStoreItem item = items.get(position);
        final FolderItemHolder itemHolder = (FolderItemHolder) holder;
        if (item != null)
        {
            itemHolder.fileName.setText(item.name);
            // Name and count are made VISIBLE again here because the null-item branch hides them
            // and holders are recycled.
            itemHolder.fileName.setVisibility(View.VISIBLE);
            // The count is shown as plain decimal text, so 12 becomes "12".
            itemHolder.folderCount.setText(String.valueOf(item.count));
            itemHolder.folderCount.setVisibility(View.VISIBLE);
        }
        else
        {
            itemHolder.fileName.setVisibility(View.GONE);
            itemHolder.folderCount.setVisibility(View.GONE);
        }

        if (itemHolder.fileName != null)
        {
            // Both labels take the same theme title colour.
            if (this.context.themeManager.isDarkTheme())
            {
                itemHolder.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                itemHolder.folderCount.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
            }
            else
            {
                itemHolder.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                itemHolder.folderCount.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
            }
        }
        final List<com.facebook.imagepipeline.request.ImageRequest> list = new ArrayList<>();
        final Uri uri = Uri.fromFile(new File(items.get(position).path));
        // The folder's own path is the first candidate and is built without resizeOptions, unlike
        // the two fallbacks below, which use the 200 dp cap.
        list.add(ImageRequestBuilder.newBuilderWithSource(uri).build());

        // thumbnailUri joins only when non-empty, so a tile has two or three candidates, and the
        // name-based uri is always last.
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
        // Fresco tries the candidates in list order and shows the first that yields an image.
        builder.setFirstAvailableImageRequests(requestList, false);
        builder.setAutoPlayAnimations(false);
        builder.setOldController(itemHolder.image.getController());
        com.facebook.drawee.controller.AbstractDraweeController controller = builder.setImageOriginListener(new com.facebook.drawee.backends.pipeline.info.ImageOriginListener() {
            @Override
            public void onImageLoaded(String id, int origin, boolean successful, String source)
            {
                // The callback ignores successful, origin and source and always checks the path's
                // uri, so any reported load records that uri if ThumbnailCache lacks it.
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
            // created.
            item.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return holder;
        }
        else
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            FolderItemHolder holder = new FolderItemHolder(item);
            // Starts with zero-radius corners, then sets all four to 10 dp converted to pixels.
            com.facebook.drawee.generic.RoundingParams roundingParams = com.facebook.drawee.generic.RoundingParams.fromCornersRadius(0.0F);
            roundingParams.setCornersRadius(DisplayUtils.dpToPx(this.context, 10.0F));
            // With an overlay colour, Fresco paints the corners in that solid colour instead of
            // clipping the bitmap. The colour is therefore chosen to match the surface behind the
            // tile: the dark main background or the light card background. It is fixed once per
            // holder.
            if (this.context.themeManager.isDarkTheme())
            {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            }
            else
            {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            holder.image.getHierarchy().setRoundingParams(roundingParams);
            return holder;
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
     * Views of a folder tile; image needs to be a SimpleDraweeView because its hierarchy takes the
     * rounding set in onCreateViewHolder.
     */
    public static class FolderItemHolder extends RecyclerView.ViewHolder
    {
        public TextView fileName;
        public TextView folderCount;
        public SimpleDraweeView image;


        public FolderItemHolder(View v)
        {
            super(v);

            fileName = v.findViewById(R.id.media_file_name);
            folderCount = v.findViewById(R.id.media_folder_count);
            image = v.findViewById(R.id.media_file_image);
        }
    }
}
