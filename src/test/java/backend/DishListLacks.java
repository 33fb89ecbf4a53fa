package backend;

/** Test side of the dish list: from now on it serves a dish under another id, so its menu's dish is missing from it. */
public class DishListLacks {
    public static void on(Backend backend, String dishId) {
        synchronized (backend.store) {
            backend.store.dishes.get(dishId).id = dishId + "-other";
        }
    }
}
