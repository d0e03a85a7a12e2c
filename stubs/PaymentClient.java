/**
 * Stand-in for the SMS billing SDK, which is not available here. It sends nothing and
 * always answers unpaid: status -1 before a request, 12 (failed) after one.
 */
public class PaymentClient {
    public static final int STATUS_NONE = -1;
    public static final int STATUS_FAILED = 12;
    /** The answer a request gets; nothing in the game changes it. */
    static int answer = STATUS_FAILED;
    int status = STATUS_NONE;

    public PaymentClient(String appId, String appKey) {
    }

    public void requestPayment() {
        this.status = answer;
    }

    public int getStatus() {
        return this.status;
    }
}
