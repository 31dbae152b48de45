/*
 * Builds the rows of a navigation list, each showing an icon and a title taken from a
 * MenuListItem. getView reuses a recycled row when Android passes one in, and finds its child
 * views through the ViewHolder stored in the row's tag, so the findViewById lookups run only when
 * a row is first inflated.
 */
package cc.grizzly.knips.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.grizzly.knips.R;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuAdapter.MenuListItem> {

    private Context mCtx;
    private ArrayList<MenuListItem> mMenu;

    /**
     * The resource id is handed only to ArrayAdapter; getView always inflates navigation_list_item
     * itself.
     */
    public MenuAdapter(Context context, int resource, ArrayList<MenuListItem> objects) {
        super(context, resource, objects);
        this.mCtx = context;
        this.mMenu = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            LayoutInflater vi = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;
            // A null convertView means there is no row to reuse, so a new one is inflated and its
            // views are cached in a holder set as the tag; a reused row already carries that
            // holder.
            if (v == null) {
                holder = new ViewHolder();
                v = vi.inflate(R.layout.navigation_list_item, null);
                holder.mMenuImage = (ImageView) v.findViewById(R.id.navigation_item_image);
                holder.mMenuTitle = (TextView) v.findViewById(R.id.navigation_item_title);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            MenuListItem element = mMenu.get(position);


            holder.mMenuImage.setImageResource(element.getImageResourceID());
            holder.mMenuTitle.setText(element.getTitle());

        } catch (Error e) {
        }

        return v;
    }

    /**
     * One menu entry: the title is the text shown, and the image id is a drawable resource passed
     * to setImageResource.
     */
    public static class MenuListItem {
        private int id;
        private String mTitle;
        private int mImageResourceID;

        public MenuListItem(int id, String title, int imageResourceID) {
            this.id = id;
            this.mTitle = title;
            this.mImageResourceID = imageResourceID;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public int getImageResourceID() {
            return mImageResourceID;
        }

        public void setImageResourceID(int image) {
            this.mImageResourceID = image;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "MenuListItem{" +
                    "id=" + id +
                    ", mTitle='" + mTitle + '\'' +
                    '}';
        }
    }

    /**
     * Holds a row's icon and title views, so binding a recycled row again skips the lookups.
     */
    public static class ViewHolder {
        private ImageView mMenuImage;
        private TextView mMenuTitle;
    }
}
