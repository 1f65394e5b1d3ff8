package app.ui.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.ErrorLogger;
import app.ui.ExploreHome;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps HomeItem.type to three view types: _HEADER to 0, _GROUP to 2, and anything else, including
 * null, to 1.
 */
public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public List<ExploreHome.HomeItem> items;
    public int itemLayout;
    public int textSize;
    public ApplicationContext context;

    // setting how large to scale down the image
    public g.h.e.d.e_2 resizeOptions;

    public HomeListAdapter2(ApplicationContext context, List<ExploreHome.HomeItem> items, int itemLayout)
    {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        int imageSize = DisplayUtils.dpToPx(context, 150.0F);
        this.resizeOptions = new g.h.e.d.e_2(imageSize, imageSize);
        // The base size is 13 in dip. On tablets 13 * 1.2 = 15.6, which the compound assignment
        // narrows to the int 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet))
        {
            textSize *= 1.2f;
        }
    }

    /**
     * Unlike getItemCount, there is no null check, so a null items list throws.
     */
    public ExploreHome.HomeItem getItem(int position)
    {
        return items.get(position);
    }

    public List<ExploreHome.HomeItem> getItems()
    {
        return items;
    }

    /**
     * indexOf uses equals and finds only the first match. An item not in the list is ignored.
     * Passing item as payload still gives a full bind, because only the two-argument
     * onBindViewHolder is overridden.
     */
    public void refreshItem(ExploreHome.HomeItem item)
    {
        if (items == null || item == null) return;
        int index = items.indexOf(item);
        if (index >= 0)
        {
            notifyItemChanged(index, item);
        }
    }

    @Override
    public int getItemCount()
    {
        if (items != null) return items.size();
        else return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        ExploreHome.HomeItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER"))
        {
            return 0;
        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            return 2;
        }
        return 1;
    }

    public void replaceItems(final List<ExploreHome.HomeItem> s)
    {
        // Runs before items changes, so HomeItemDiffCallback gets the old contents. items is
        // cleared in place, so passing the adapter's own list as s empties it.
        c.w.e.f.a(new HomeItemDiffCallback(s, items)).e(this);
        items.clear();
        items.addAll(s);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final ExploreHome.HomeItem item = items.get(position);

        // Header rows bind no data.
        if (item.type != null && item.type.equals("_HEADER"))
        {
        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            ((GroupHolder) holder).title.setText(item.title);
        }
        else
        {
            final ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.title.setText(item.title);
            if (context.themeManager.isDarkTheme())
            {
                itemHolder.title.setTextColor(context.getResources().getColor(com.world.football.news.latest.R.color.theme_dark_title));
            }
            else
            {
                itemHolder.title.setTextColor(context.getResources().getColor(com.world.football.news.latest.R.color.theme_light_title));
            }
            // Size and typeface are set on every bind because holders are recycled between type 1
            // rows.
            itemHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.title.setTypeface(null, Typeface.BOLD);
            }

            // The √ badge and the selected background both follow item.selected. Both branches set
            // the background, so a recycled row does not keep the other state.
            if (item.selected)
            {
                itemHolder.badge.c("√");
                itemHolder.root.setBackgroundColor(context.getResources().getColor(com.world.football.news.latest.R.color.home_item_background_selected));
            }
            else
            {
                itemHolder.badge.e(false);
                itemHolder.root.setBackgroundColor(context.getResources().getColor(com.world.football.news.latest.R.color.home_item_background));
            }
            List<g.h.e.q.a> list = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0)
            {
                for (String url : item.imageUrls)
                {
                    // A url that throws while being parsed or built is logged and skipped. The
                    // remaining urls are still requested.
                    try
                    {
                        ImageRequestBuilder builder = ImageRequestBuilder.s(Uri.parse(url));
                        builder.w(false);
                        builder.C(resizeOptions);
                        list.add(builder.a());
                    }
                    catch (Exception ex)
                    {
                        ErrorLogger.log(ex);
                    }
                }
            }
            g.h.e.q.a[] requestList = list.toArray(new g.h.e.q.a[list.size()]);

            if (requestList.length > 0)
            {
                com.facebook.drawee.d.b controllerBuilder = com.facebook.drawee.b.a.c_2.g();
                controllerBuilder.C(requestList, false);
                com.facebook.drawee.b.a.e_2 builder = (com.facebook.drawee.b.a.e_2) controllerBuilder;


                ((com.facebook.drawee.b.a.e_2) builder).y(false);
                ((com.facebook.drawee.b.a.e_2) builder).E(itemHolder.thumb.getController());

                com.facebook.drawee.d.a controller = ((com.facebook.drawee.b.a.e_2) builder).build();

                itemHolder.thumb.setController(controller);
                itemHolder.thumb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 0)
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.home_list_header_footer, parent, false);
            return new HeaderHolder(item);
        }
        else if (viewType == 2)
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(com.world.football.news.latest.R.layout.explore_home_list_group, parent, false);
            item.findViewById(com.world.football.news.latest.R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupHolder(item);
        }
        else
        {
            View item = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemHolder holder = new ItemHolder(item);
            // These run after the ItemHolder constructor, which already called d and a with the
            // explore badge colours. The theme values passed here are therefore the last ones
            // applied.
            holder.badge.d(this.context.themeManager.getBadgeBackgroundColor());
            holder.badge.a(this.context.themeManager.getBadgeTextColor());
            return holder;
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public t.a.a.a badge;

        public ItemHolder(View v)
        {
            super(v);

            root = v.findViewById(com.world.football.news.latest.R.id.home_item_root);
            title = v.findViewById(com.world.football.news.latest.R.id.home_item_title);
            thumb = v.findViewById(com.world.football.news.latest.R.id.home_item_thumb);
            thumbWrap = v.findViewById(com.world.football.news.latest.R.id.home_item_thumb_wrap);

            // Created once per holder on the holder's own context and handed thumbWrap through b,
            // not rebuilt on each bind.
            t.a.a.e_2 text = new t.a.a.e_2(v.getContext());

            text.z(0.0F, true);
            text.h(17.0F, true);
            text.a(v.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_text_color));
            text.d(v.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_bg_color));
            text.g(false);
            text.f(0.0F, 0.0F, true);
            text.b(thumbWrap);

            badge = text;
            // Starts with √. onBindViewHolder calls c("√") or e(false) on every bind according to
            // item.selected.
            text.c("√");
            badge.a(v.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_text_color));
            badge.d(v.getContext().getResources().getColor(com.world.football.news.latest.R.color.explore_badge_bg_color));
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder
    {
        public HeaderHolder(View v)
        {
            super(v);
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder
    {
        public TextView title;

        public GroupHolder(View v)
        {
            super(v);

            title = v.findViewById(com.world.football.news.latest.R.id.group_title);
        }
    }
}
