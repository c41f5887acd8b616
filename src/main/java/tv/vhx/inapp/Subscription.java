package tv.vhx.inapp;

/**
 * A store product (subscription, purchase or rental) as the store describes it: its SKU, the price formatted for
 * display, the price in micros and the ISO currency code.
 */
public class Subscription {
    private final String id;
    private final String price;
    private final long priceAmountMicros;
    private final String currencyCode;

    public Subscription(String id, String price, long priceAmountMicros, String currencyCode) {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
