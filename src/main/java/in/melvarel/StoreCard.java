package in.melvarel;

/**
 * A card saved with the payment gateway: masked number, the gateway's token for it, brand
 * (e.g. "VISA") and mode (e.g. "CC"). radioSelect tells a list whether this card is the chosen one.
 */
public class StoreCard {

    String cardNum;
    String cardToken;
    String cardBrand;
    String cardType;
    boolean radioSelect;

    public StoreCard() {
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getCardToken() {
        return cardToken;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardType() {
        return cardType;
    }

    public boolean getRadioSelect() {
        return radioSelect;
    }
}
