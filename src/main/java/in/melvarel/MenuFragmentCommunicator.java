package in.melvarel;

import java.util.List;

/**
 * Interface used for implementing communication mechanism between Activity
 * and hosted Fragments
 */
public interface MenuFragmentCommunicator {
    void passDataToFragment(String category, String searchQuery, int cartCount, List<Dish> cart);

}
