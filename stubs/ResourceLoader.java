import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing service that sends the purchase text messages. It sends nothing and
 * does not read its configuration: each request takes a moment, as a message would, and answers
 * unpaid unless a test has called setPaid(true).
 */
public final class ResourceLoader {
    private static boolean paid;

    public ResourceLoader(MIDlet midlet, String config) {
    }

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Says whether message number was sent and paid for.
     */
    public final boolean request(int number, boolean confirm) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        return paid;
    }
}
