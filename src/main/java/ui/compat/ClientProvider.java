package ui.compat;

import android.content.Context;

import j.a_2;

/** Holds one shared client, created lazily with the application context. */
public final class ClientProvider {
    public static final ClientProvider instance = new ClientProvider();
    public a_2 client = null;

    public static a_2 getClient(Context context) {
        ClientProvider clientProvider = ClientProvider.instance;
        a_2 result;
        // Locking the shared instance ensures only one client is ever created, even when several
        // threads call this at the same time.
        synchronized (clientProvider) {
            if (clientProvider.client == null) {
                Context context2 = context;
                // The application context is preferred so the client does not hold on to a
                // shorter-lived context. The given context is used only when there is none.
                if (context.getApplicationContext() != null) {
                    context2 = context.getApplicationContext();
                }
                clientProvider.client = new a_2(context2, 12, 0);
            }
            result = clientProvider.client;
        }
        return result;
    }
}
