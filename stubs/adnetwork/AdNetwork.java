package adnetwork;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad networks' SDKs (tt, gdt, ssp, pdd, ks, vv, op, hw, adx, ctest), which are
 * not rebuilt here. A request is filled only for a unit that the caller stocked for that network;
 * any other gets no fill. It answers at once, on the calling thread.
 */
public final class AdNetwork {

    public static final int NO_FILL = 20001;

    public interface Callback {
        void onFill();

        void onNoFill(int code, String message);
    }

    private static final Set<String> stock = ConcurrentHashMap.newKeySet();

    private AdNetwork() {
    }

    public static void stock(String network, String unitId) {
        stock.add(network + "/" + unitId);
    }

    public static void clear() {
        stock.clear();
    }

    public static void request(String network, String unitId, Callback callback) {
        if (stock.contains(network + "/" + unitId)) {
            callback.onFill();
        } else {
            callback.onNoFill(NO_FILL, network + " has no ad for unit " + unitId);
        }
    }
}
