package backend;

/** Test side of the gateway stand-in: from now on its payments count as paid. */
public class GatewayPaid {
    public static void on(Backend backend) {
        synchronized (backend.store) {
            backend.store.gatewayPaid = true;
        }
    }
}
