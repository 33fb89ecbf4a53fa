package in.melvarel;

/**
 * One row of the menu_dates table: a menu date (yyyyMMdd) and the categories served on it as a
 * comma list without spaces, e.g. "Lunch,Evening_Snacks".
 */
public class MDates {

    int id;
    String date;
    String categories;

    public MDates() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getCategories() {
        return categories;
    }
}
