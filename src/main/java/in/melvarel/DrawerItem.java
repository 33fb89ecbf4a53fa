/*
 * Holds a label, an image resource id and a wallet amount text as plain mutable fields with
 * getters and setters; nothing is validated.
 */
package in.melvarel;

public class DrawerItem {

    String itemName;
    int imageResourceId;
    /**
     * Kept as text exactly as passed in, so formatting and null handling are left to whoever reads
     * it.
     */
    String walletAmount;

    public DrawerItem(String itemName, int imageResourceId,String walletAmount) {
        this.itemName = itemName;
        this.imageResourceId = imageResourceId;
        this.walletAmount=walletAmount;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getWalletAmount() {
        return walletAmount;
    }

    public void setWalletAmount(String walletAmount) {
        this.walletAmount = walletAmount;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }
}
