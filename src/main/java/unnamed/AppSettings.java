/*
 * Holds the packages whose notifications may become drafts and the private preferences file that
 * stores capture settings; the capture service reads both on every notification.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;

public final class AppSettings {
    /**
     * Package -> label of the banking and e-wallet apps whose notifications may become drafts.
     */
    public static final LinkedHashMap<String, String> sourceLabels = new LinkedHashMap<>();

    static {
        // A LinkedHashMap iterates these six packages in the order they are put; a package not put
        // here never yields a draft.
        sourceLabels.put("com.bca", "BCA mobile");
        sourceLabels.put("id.co.bri.brimo", "BRImo");
        sourceLabels.put("id.bmri.livin", "Livin' by Mandiri");
        sourceLabels.put("id.dana", "DANA");
        sourceLabels.put("ovo.id", "OVO");
        sourceLabels.put("com.gojek.gopay", "GoPay");
    }

    private AppSettings() {
    }

    /**
     * Consent, overlay, the demo counter and the "source:" account routes.
     */
    public static SharedPreferences prefs(Context context) {
        // Every caller opens the same named file, so values the activity writes are the ones the
        // service reads.
        return context.getSharedPreferences("capture", Context.MODE_PRIVATE);
    }
}
