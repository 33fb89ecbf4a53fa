/*
 * Holds fixed service tax, VAT and delivery charge rates as private static values, read only
 * through static getters, so other classes cannot reassign them.
 */
package in.melvarel;

public class TaxRates {
    private static double SERVICE_TAX_PERCENT_RATE = 4.944;
    private static double VAT_PERCENT_RATE = 13.13;
    private static double DELIVERY_CHARGE_RATE = 0.0;

    public TaxRates() {

    }

    public static double getServiceTaxPercentRate() {
        return SERVICE_TAX_PERCENT_RATE;
    }

    public static double getVATPercentRate() {
        return VAT_PERCENT_RATE;
    }

    public static double getDeliveryChargeRate() { return DELIVERY_CHARGE_RATE; }
}
