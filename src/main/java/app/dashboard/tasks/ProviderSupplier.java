package app.dashboard.tasks;

import android.content.Context;

import java.io.File;

/**
 * Kinds 0 and 1 return view-model creation extras. Any other kind returns the DataStore file.
 */
public final class ProviderSupplier extends f8.i_2 implements e8.a_2 {
    public final int kind;
    public final Object supplier;
    public final Object owner;

    public ProviderSupplier(int i, Context context, Object obj2) {
        super(0);
        this.kind = i;
        this.supplier = context;
        this.owner = obj2;
    }

    @Override
    public final Object b() {
        switch (kind) {
            case 0:
                return creationExtras();
            case 1:
                return creationExtras();
            default:
                // File of the preferences DataStore named by the delegate
                Context context = (Context) supplier;
                e6.c0_2.e(context, "applicationContext");
                String name = ((y0.b_2) owner).a;
                e6.c0_2.f(name, "name");
                String fileName = e6.c0_2.q(".preferences_pb", name);
                e6.c0_2.f(fileName, "fileName");
                // Uses the application context's files directory, so the path is the same
                // whichever context was passed in.
                return new File(context.getApplicationContext().getFilesDir(), e6.c0_2.q(fileName, "datastore/"));
        }
    }

    /**
     * Both branches behave the same. A producer's non-null extras win, and a null producer or null
     * result falls back to the owner's default extras.
     */
    public final j1.b_2 creationExtras() {
        switch (kind) {
            case 0: {
                e8.a_2 producer = (e8.a_2) supplier;
                if (producer != null) {
                    j1.b_2 extras = (j1.b_2) producer.b();
                    if (extras != null)
                        return extras;
                }
                j1.b_2 defaultViewModelCreationExtras = ((b.r_2) owner).getDefaultViewModelCreationExtras();
                return defaultViewModelCreationExtras;
            }
            default: {
                e8.a_2 producer = (e8.a_2) supplier;
                if (producer != null) {
                    j1.b_2 extras = (j1.b_2) producer.b();
                    if (extras != null) {
                        return extras;
                    }
                }
                j1.b_2 defaultViewModelCreationExtras = ((b.r_2) owner).getDefaultViewModelCreationExtras();
                return defaultViewModelCreationExtras;
            }
        }
    }
}
