package in.melvarel;

/**
 * One row of the banner table: a banner image link.
 */
public class Banner {

    int id;
    String link;

    public Banner() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }
}
