package ui.compat;

import android.content.Context;

import com.google.android.gms.common.wrappers.PackageManagerWrapper;

/** Holds one shared client, created lazily with the application context. */
public final class ClientProvider {
    public static final ClientProvider instance = new ClientProvider();
    public PackageManagerWrapper client = null;

    public static PackageManagerWrapper getClient(Context context) {
        ClientProvider clientProvider = ClientProvider.instance;
        PackageManagerWrapper result;
        // Locking the shared instance ensures only one client is ever created, even when several
        // threads call this at the same time.
        synchronized (clientProvider) {
            if (clientProvider.client == null) {
                Context clientContext = context;
                // The application context is preferred so the client does not hold on to a
                // shorter-lived context. The given context is used only when there is none.
                if (context.getApplicationContext() != null) {
                    clientContext = context.getApplicationContext();
                }
                clientProvider.client = new PackageManagerWrapper(clientContext);
            }
            result = clientProvider.client;
        }
        return result;
    }
}
