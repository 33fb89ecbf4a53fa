/*
 * Holds one notification entry as three plain strings behind setters and getters; the notification
 * screen fills only the message and date.
 */
package in.melvarel;

public class NotificationAndOffer {
    String offerMessage;
    String validTill;
    /**
     * Read by NotificationAdapter.convertDate, which expects it in yyyyMMdd form.
     */
    String notificationDate;

    public void setOfferMessage(String offerMessage)
    {
        this.offerMessage = offerMessage;
    }
    public void setValidTill(String validTill)
    {
        this.validTill = validTill;
    }
    public void setNotificationDate(String notificationDate)
    {
        this.notificationDate = notificationDate;
    }
    public String getOfferMessage()
    {
        return offerMessage;
    }
    public String getValidTill()
    {
        return validTill;
    }
    public String getNotificationDate()
    {
        return notificationDate;
    }
}
