package in.melvarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu's pages, one per category (period of day) of the host screen, titled categoryArray[i]
 * of the host. The host is MainActivity or SidesMenuActivity; each files its dish lists in its own
 * tabDishListMap: MainActivity under the page index, SidesMenuActivity under its categoryOrderMap
 * of the category. Hosts refresh the pages by setting a new adapter;
 * a state adapter then builds fresh pages instead of reattaching old ones, and getItemPosition
 * makes notifyDataSetChanged rebuild them too.
 */
public class MenuPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;

    public MenuPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return MenuFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return getCategoryCount(context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String[] categories = getCategoryArray(context);
        if (categories == null || position < 0 || position >= categories.length) {
            return "";
        }
        return categories[position];
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    static int getCategoryCount(Context host) {
        if (host instanceof SidesMenuActivity) {
            return SidesMenuActivity.categoryCount;
        }
        return MainActivity.categoryCount;
    }

    static String[] getCategoryArray(Context host) {
        if (host instanceof SidesMenuActivity) {
            return SidesMenuActivity.categoryArray;
        }
        return MainActivity.categoryArray;
    }

    static List<Dish> getDishList(Context host, int page) {
        Integer key = page;
        if (host instanceof SidesMenuActivity) {
            String[] categories = SidesMenuActivity.categoryArray;
            key = categories != null && page < categories.length ? SidesMenuActivity.categoryOrderMap.get(categories[page]) : null;
        }
        List<Dish> dishes = (host instanceof SidesMenuActivity ? SidesMenuActivity.tabDishListMap : MainActivity.tabDishListMap).get(key);
        return dishes != null ? dishes : new ArrayList<Dish>();
    }

    static String getTodaysDate(Context host) {
        if (host instanceof SidesMenuActivity) {
            return SidesMenuActivity.todaysDate;
        }
        return MainActivity.todaysDate;
    }

    /**
     * One menu page: a list of dish cards for the category at the page index kept in its
     * arguments. The list is read from the host when the view is built.
     */
    public static class MenuFragment extends Fragment {

        private static final String ARG_PAGE = "page";

        public MenuFragment() {
        }

        public static MenuFragment newInstance(int page) {
            MenuFragment fragment = new MenuFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragmentActivity host = getActivity();
            int page = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;

            ListView listView = new ListView(host);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setAdapter(new DishCardAdapter(host, R.layout.dish_list_item_card,
                    getDishList(host, page), getTodaysDate(host)));
            return listView;
        }
    }
}
