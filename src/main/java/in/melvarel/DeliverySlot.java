/*
 * Holds one delivery time window as 24-hour begin and end hour and minute values, plus a
 * period-of-day label and two identifiers. It converts the window to minutes since midnight for
 * comparison and formats it as 12-hour text. The static formatters accept raw values so callers
 * can format times without building a slot, and the instance formatters pass in this slot's own
 * fields.
 */
package in.melvarel;

public class DeliverySlot {
    /**
     * Both an int id and a string objectId are held. The seven-argument constructor sets both,
     * while the six-argument one leaves id at 0.
     */
    int id;
    String objectId;
    int beginHour;
    int beginMinute;
    int endHour;
    int endMinute;
    String periodOfDay;

    public DeliverySlot() {
    }

    public DeliverySlot(String objectId, int beginHour, int beginMinute, int endHour, int endMinute, String periodOfDay) {
        this.objectId = objectId;
        this.beginHour = beginHour;
        this.beginMinute = beginMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.periodOfDay = periodOfDay;
    }

    public DeliverySlot(int id, String objectId, int beginHour, int beginMinute, int endHour, int endMinute, String periodOfDay) {
        this(objectId, beginHour, beginMinute, endHour, endMinute, periodOfDay);
        this.id = id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setBeginHour(int beginHour) {
        this.beginHour = beginHour;
    }

    public void setBeginMinute(int beginMinute) {
        this.beginMinute = beginMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public void setPeriodOfDay(String periodOfDay) {
        this.periodOfDay = periodOfDay;
    }

    public int getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getBeginHour() {
        return beginHour;
    }

    public int getBeginMinute() {
        return beginMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public String getPeriodOfDay() {
        return periodOfDay;
    }

    /**
     * Minutes since midnight. For example, 13:30 gives 13*60+30 = 810.
     */
    public int getStartMinuteOfDay() {
        return beginHour*60 + beginMinute;
    }

    public int getEndMinuteOfDay() {
        return endHour*60 + endMinute;
    }

    public String getFormattedTimeSlotText() {
        return getFormattedTimeSlotText(this.beginHour, this.beginMinute, this.endHour, this.endMinute);
    }


    /**
     * Builds compact 12-hour range text with no spaces. Zero minutes are dropped, and the begin
     * AM/PM mark is dropped when both ends share it. For example, 18:00 to 20:00 gives "6-8PM",
     * and 11:00 to 13:30 gives "11AM-1:30PM".
     */
    public static String getFormattedTimeSlotText(int beginHour, int beginMinute, int endHour, int endMinute) {
        String beginHourText;
        String endHourText;
        String beginMinuteText;
        String endMinuteText;
        String beginTimePeriod;
        String endTimePeriod;

        // Every hour from 13 to 23 has 12 subtracted, 0 becomes 12, and 1 to 12 stay as written,
        // with no zero padding.
        if (beginHour > 21) {
            beginHourText = String.valueOf(beginHour-12);
        }
        else if (beginHour > 12) {
            beginHourText = String.valueOf(beginHour-12);
        }
        else if (beginHour == 0) {
            beginHourText = "12";
        }
        else if (beginHour < 10) {
            beginHourText = String.valueOf(beginHour);
        }
        else {
            beginHourText = String.valueOf(beginHour);
        }

        if (endHour > 21) {
            endHourText = String.valueOf(endHour - 12);
        }
        else if (endHour > 12) {
            endHourText = String.valueOf(endHour - 12);
        }
        else if (endHour == 0) {
            endHourText = "12";
        }
        else if (endHour < 10) {
            endHourText = String.valueOf(endHour);
        }
        else {
            endHourText = String.valueOf(endHour);
        }

        // A zero minute adds nothing, and minutes under 10 are padded. For example, 5 gives ":05".
        if (beginMinute == 0) {
            beginMinuteText = "";
        }
        else if (beginMinute < 10) {
            beginMinuteText = ":0" + String.valueOf(beginMinute);
        }
        else {
            beginMinuteText = ":" + String.valueOf(beginMinute);
        }

        if (endMinute == 0) {
            endMinuteText = "";
        }
        else if (endMinute < 10) {
            endMinuteText = ":0" + String.valueOf(endMinute);
        }
        else {
            endMinuteText = ":" + String.valueOf(endMinute);
        }

        // Hour 12 counts as PM and hour 0 as AM, so 12:00 reads as "12PM" and 0:00 as "12AM".
        if (beginHour < 12) {
            beginTimePeriod = "AM";
        } else {
            beginTimePeriod = "PM";
        }

        if (endHour < 12) {
            endTimePeriod = "AM";
        } else {
            endTimePeriod = "PM";
        }

        if (beginTimePeriod.equals(endTimePeriod)) {
            beginTimePeriod = "";
        }

        return beginHourText + beginMinuteText + beginTimePeriod + "-" + endHourText + endMinuteText + endTimePeriod;
    }


    public String getFormattedBeginTimeText() {
        return getFormattedTimeText(beginHour, beginMinute);
    }

    public String getFormattedEndTimeText() {
        return getFormattedTimeText(endHour, endMinute);
    }


    /**
     * Unlike the range formatter, this always shows minutes and usually zero-pads the hour. For
     * example, 9:05 gives "09:05AM", 14:00 gives "02:00PM", 22:15 gives "10:15PM", 12:00 gives
     * "12:00PM" and 0:30 gives "12:30AM".
     */
    public static String getFormattedTimeText(int hour, int minute) {
        String hourText;
        String minuteText;
        String period;

        if (hour > 21) {
            hourText = String.valueOf(hour-12);
        }
        else if (hour > 12) {
            // Hours 13 to 21 become a padded single digit, such as 13 giving "01". Hours 22 and 23
            // already give two digits, "10" and "11".
            hourText = "0" + String.valueOf(hour-12);
        }
        else if (hour == 0) {
            hourText = "12";
        }
        else if (hour < 10) {
            hourText = "0" + String.valueOf(hour);
        }
        else {
            hourText = String.valueOf(hour);
        }

        // Minutes are always shown, padded to two digits. For example, 0 gives ":00".
        if (minute < 10) {
            minuteText = ":0" + String.valueOf(minute);
        }
        else {
            minuteText = ":" + String.valueOf(minute);
        }

        if (hour < 12) {
            period = "AM";
        } else {
            period = "PM";
        }

        // The period follows the minutes with no space, as in "07:30PM".
        return hourText + minuteText + period;
    }
}
