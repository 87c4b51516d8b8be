package androidx.datastore.preferences.protobuf;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.impl.Common;

import java.util.Map;

/**
 * The SDK's result-map helpers: the integer status under a key, and handing a failed result to
 * Common.handleError.
 */
public final class i_2 {

	private i_2() {
	}

	public static int h(Map<String, ?> map, String key) {
		return Integer.parseInt(String.valueOf(map.get(key)));
	}

	public static void w(Map<String, ?> map, String key, String body) throws JalvaliaException {
		Common.handleError(String.valueOf(map.get(key)), body);
	}
}
