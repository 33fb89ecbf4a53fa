/*
 * Feeds an ExpandableListView from a list of group items and a map from each group item to its
 * child strings. A group position indexes the list, and that group object is then the map key, so
 * child counts, child lookups and child views all go through getChildren. Group rows show an icon,
 * a title and, when it is non-empty, a side text; child rows show one string. Rows are inflated
 * only when the list passes no recycled view.
 */
package in.melvarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The left drawer's rows. Each group is a DrawerItem (icon, title and an optional side text such
 * as the wallet amount); its children are the strings mapped to it, and a group with no entry in
 * the map has none.
 */
public class NavigationDrawerAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<DrawerItem> drawerItemList;
    private HashMap<DrawerItem, List<String>> listDataChild;

    public NavigationDrawerAdapter(Context context, List<DrawerItem> drawerItemList,
                                   HashMap<DrawerItem, List<String>> listDataChild) {
        this.context = context;
        this.drawerItemList = drawerItemList;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return drawerItemList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no map entry gets null here and so reports 0 children.
        List<String> children = getChildren(groupPosition);
        return children != null ? children.size() : 0;
    }

    @Override
    public DrawerItem getGroup(int groupPosition) {
        return drawerItemList.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Valid only for positions below getChildrenCount; for a group with no map entry,
        // getChildren returns null and this call throws.
        return getChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they are not kept across data changes; hasStableIds below
        // says so.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is unique only within its group, because it is the child's position alone.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row to it, because the list adds the row itself.
            row = LayoutInflater.from(context).inflate(R.layout.drawer_list_group, parent, false);
        }
        DrawerItem item = getGroup(groupPosition);

        ImageView icon = (ImageView) row.findViewById(R.id.drawer_item_icon);
        icon.setImageResource(item.getImageResourceId());

        TextView title = (TextView) row.findViewById(R.id.drawer_item_title);
        title.setText(item.getItemName());

        TextView sideText = (TextView) row.findViewById(R.id.drawer_item_side_text);
        String walletAmount = item.getWalletAmount();
        // The wallet amount must be non-null, because length() is called on it; an empty string
        // hides the side text.
        if (walletAmount.length() > 0) {
            sideText.setText(walletAmount);
            sideText.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared and the view set to GONE because a recycled row may still hold
            // another item's amount, and GONE frees the space as well.
            sideText.setText("");
            sideText.setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.drawer_list_child, parent, false);
        }
        TextView childText = (TextView) row.findViewById(R.id.drawer_child_text);
        childText.setText(getChild(groupPosition, childPosition));
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so the list passes taps on any child to its child click
        // listener.
        return true;
    }

    private List<String> getChildren(int groupPosition) {
        // Looks up the map by the group object at that position, not by its index.
        return listDataChild.get(getGroup(groupPosition));
    }
}
