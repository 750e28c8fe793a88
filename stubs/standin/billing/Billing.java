/*
 * Stand-in for the store's billing service, which is not rebuilt here. Every purchase answers
 * unpaid; only a test's own call to setPaidForTest makes it answer paid.
 */
package standin.billing;

public class Billing {

    private static boolean sPaid = false;

    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    /** True when the purchase of the product is paid. */
    public static boolean purchase(String productId) {
        return sPaid;
    }
}
