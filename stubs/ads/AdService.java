// Stand-in for the ad network's in-app purchase that turns the ads off. Not the real service:
// no store is reached here, so a purchase never goes through.
package ads;

import android.app.Activity;

public class AdService {
    public static boolean paid = false;

    // Whether the user has paid to remove the ads.
    public static boolean purchaseAdRemoval(Activity activity) {
        return paid;
    }
}
