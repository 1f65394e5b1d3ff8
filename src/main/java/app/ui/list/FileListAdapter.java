/*
 * Shows a list of File objects in a RecyclerView, one row per file with its name, last-modified
 * date, readable size and an icon chosen from the file's MIME type. Every row uses the single
 * layout given to the constructor, and onBindViewHolder fills it from the shared files list, which
 * removeFile also edits in place. Taps on a row's context view go to the registered
 * OnItemClickListener with the position that row was bound at.
 */
package app.ui.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.world.football.news.latest.R;

import app.common.util.DateUtils2;
import app.util.ErrorLogger;
import app.util.MimeTypeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Receives the adapter position captured when the row was bound, plus the view that was
	 * tapped.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position, View view);
	}

	public ApplicationContext context;
	/**
	 * Held by reference, not copied, so removeFile also changes the caller's list; a null list
	 * counts as empty.
	 */
	public List<File> files;
	/**
	 * Inflated for every row, so it must contain each id that FileViewHolder looks up.
	 */
	public int layoutRes;
	public FileListAdapter.OnItemClickListener listener;

	public FileListAdapter(ApplicationContext context, List<File> items, int layoutRes) {
		this.context = context;
		this.files = items;
		this.layoutRes = layoutRes;
	}

	/**
	 * Looks up the row's child views once per inflated layout, so later binds don't search the
	 * view tree again.
	 */
	public static class FileViewHolder extends RecyclerView.ViewHolder {

		public TextView titleView;
		public SimpleDraweeView iconView;
		public TextView sizeView;
		public TextView modifiedView;
		public ImageView contextView;

		public FileViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.title);
			modifiedView = (TextView) view.findViewById(R.id.modified);
			sizeView = (TextView) view.findViewById(R.id.size);
			iconView = (SimpleDraweeView) view.findViewById(R.id.icon);
			contextView = (ImageView) view.findViewById(R.id.context);
		}

	}

	/**
	 * Returns null when there is no list; with a list, an out-of-range position throws from
	 * List.get.
	 */
	public File getItem(int position) {
		if (this.files != null) {
			return this.files.get(position);
		}
		return null;
	}

	/**
	 * Removes the first entry equal to file (File.equals compares paths) and updates the view. The
	 * range change after the removal makes the rows below rebind, because each bind captures its
	 * position in the click listener; without it those rows would report their old positions. A
	 * null list, a null file or a file not in the list does nothing.
	 */
	public void removeFile(File file) {
		if (this.files == null || file == null) {
			return;
		}

		final int index = this.files.indexOf(file);
		if (index >= 0) {
			this.files.remove(index);
			notifyItemRemoved(index);
			notifyItemRangeChanged(index, this.files.size());
		}
	}

	@Override
	public int getItemCount() {
		if (this.files != null) {
			return this.files.size();
		} else {
			return 0;
		}
	}

	public void setOnItemClickListener(FileListAdapter.OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Any exception during binding is caught and logged, so a failing file leaves its row partly
	 * filled instead of crashing the list.
	 */
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		FileViewHolder viewHolder = (FileViewHolder)holder;
		try {
			// Only the context view is clickable, and it reports the position passed to this bind.
			viewHolder.contextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(position, v);
					}
				}
			});
			File file = getItem(position);
			// The theme is read on every bind, so rows follow a theme change once they are
			// rebound.
			if (context.themeManager.isDarkTheme()) {
				viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				viewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
				viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			} else {
				viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				viewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
				viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
			}
			String title = "";
			if (file != null) {
				title = file.getName();
			}
			viewHolder.titleView.setText(title);

			final String modified = DateUtils2.formatDate(context, new Date(file.lastModified()), null);
			viewHolder.modifiedView.setText(modified);

			// Sizes above 1024 × 1024 bytes use the megabyte label, sizes above 1024 use
			// kilobytes, and the rest use bytes, with at most one decimal. For example 1,572,864
			// bytes gives "1.5" megabytes. 2048 bytes gives "2" kilobytes, because "#.#" drops a
			// trailing zero. Exactly 1024 bytes stays "1024" bytes, because the tests are strict.
			final DecimalFormat df = new DecimalFormat("#.#");
			final String size;
			if (file.length() > 1024 * 1024) {
				size = String.format("%s", df.format((double) file.length() / (1024 * 1024))) + " " + context.getResources().getString
						(R.string.megabyte_short);
			} else if (file.length() > 1024) {
				size = String.format("%s", df.format((double) file.length() / (1024))) + " " + context.getResources().getString(R.string
						.kilobyte_short);
			} else {
				size = String.format("%s", df.format(file.length())) + " " + context.getResources().getString(R.string.bytes);
			}
			viewHolder.sizeView.setText(size);

			// A recycled row may still carry the generic file icon's tint.
			viewHolder.iconView.clearColorFilter();
			// Audio gets a fixed icon and images and videos get a thumbnail decoded from the file
			// itself. Any other type, or a path with no known MIME type, gets the tinted generic
			// file icon.
			String mimeType = MimeTypeUtils.getMimeType(file.getPath());
			if (mimeType != null) {
				if (mimeType.contains("audio")) {
					viewHolder.iconView.setImageResource(R.drawable.ic_audio);
				} else if (mimeType.contains("image") || mimeType.contains("video")) {
					ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file));

					// Progressive rendering and local thumbnail previews are off, so the icon
					// appears only after the full decode.
					imageRequestBuilder.setProgressiveRenderingEnabled(false);
					imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);

					com.facebook.imagepipeline.request.ImageRequest request = imageRequestBuilder.build();

					com.facebook.drawee.controller.AbstractDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
					// Handing over the recycled view's controller lets Fresco reuse it instead of
					// building a fresh one.
					controllerBuilder.setOldController(viewHolder.iconView.getController());
					controllerBuilder.setImageRequest(request);
					controllerBuilder.setAutoPlayAnimations(false);
					controllerBuilder.setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
						@Override
						public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {
						}

						@Override
						public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable animatable) {
							super.onFinalImageSet(id, imageInfo, animatable);
						}

						@Override
						public void onFailure(String id, Throwable throwable) {
						}
					});

					viewHolder.iconView.setController(controllerBuilder.build());
				} else {
					viewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
					viewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
				}
			} else {
				viewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
				viewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			}

		} catch(Exception e) {
			ErrorLogger.log(e);
		}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; the parent is still
		// passed so the layout params resolve against it.
		final View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
		return new FileViewHolder(view);
	}

}
