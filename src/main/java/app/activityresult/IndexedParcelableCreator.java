/*
 * Rebuilds activity-result objects from parcels. The kind fixed at construction picks both the
 * object that is read and the array type that is made. Fields must be read in exactly the order
 * the writer wrote them, or every later field is misread.
 */
package app.activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the parcels that the activity-result types write: kind 10 an ActivityResult, kind 11 an
 * IntentSenderRequest, each in the order its writeToParcel uses.
 */
public final class IndexedParcelableCreator implements Parcelable.Creator {
    public final int kind;

    public IndexedParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 10: {
                int resultCode = parcel.readInt();
                // A leading int says whether an Intent follows. 0 means none, so data is null and
                // no Intent bytes are read.
                Intent data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
                return new ActivityResult(data, resultCode);
            }
            // Any kind other than 10 reads an IntentSenderRequest.
            default: {
                IntentSender sender = parcel.readParcelable(IntentSender.class.getClassLoader());
                Intent fillInIntent = parcel.readParcelable(Intent.class.getClassLoader());
                // The two ints are read left to right, in the order of the constructor arguments.
                return new IntentSenderRequest(sender, fillInIntent, parcel.readInt(), parcel.readInt());
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        return this.kind == 10 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
