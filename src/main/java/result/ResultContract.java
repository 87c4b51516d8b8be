/*
 * An ActivityResultContract that hands both steps to one RequestMultiplePermissions instance: it
 * builds the permission request from the names given and returns a map from each permission name
 * to whether it was granted.
 */
package result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Map;

/** Asks for a list of permissions and answers with each permission's grant. */
public final class ResultContract extends ActivityResultContract<String[], Map<String, Boolean>> {
    /**
     * One shared delegate serves every launch; the calls below pass their arguments straight
     * through to it.
     */
    public final ActivityResultContracts.RequestMultiplePermissions permissions = new ActivityResultContracts.RequestMultiplePermissions();

    @Override
    public Intent createIntent(Context context, String[] input) {
        return this.permissions.createIntent(context, input);
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        return this.permissions.parseResult(resultCode, intent);
    }
}
