/*
 * Wraps an activity's result code and optional returned Intent so they can be printed readably and
 * written to a Parcel. CREATOR is an IndexedParcelableCreator built with index 10.
 */
package app.activityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new IndexedParcelableCreator(10);
    public final int resultCode;
    public final Intent data;

    /**
     * The Intent comes first and the code second, and data may be null.
     */
    public ActivityResult(Intent intent, int resultCode) {
        this.resultCode = resultCode;
        data = intent;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        // For example, code 5 with no data prints ActivityResult{resultCode=5, data=null}.
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int code = resultCode;
        String text = "RESULT_OK";
        // Any code other than RESULT_OK and RESULT_CANCELED prints as its number.
        if (code != Activity.RESULT_OK) {
            if (code == Activity.RESULT_CANCELED) text = "RESULT_CANCELED";
            else text = String.valueOf(code);
        }
        sb.append(text);
        sb.append(", data=");
        sb.append(data);
        sb.append('}');
        return sb.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeInt(resultCode);
        // A 0/1 presence flag goes before the Intent so the reader knows whether Intent bytes
        // follow. With null data only the two ints are written.
        parcel.writeInt((data == null) ? 0 : 1);
        Intent intent = data;
        if (intent == null) return;
        intent.writeToParcel(parcel, flags);
    }
}
