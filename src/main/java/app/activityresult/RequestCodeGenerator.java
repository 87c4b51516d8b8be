package app.activityresult;

import callbacks.Callback;
import app.collections.LazyBase;
import random.RandomSource;

public final class RequestCodeGenerator extends LazyBase implements Callback {
    public static final RequestCodeGenerator INSTANCE = new RequestCodeGenerator(0);

    // Random request code that is never below 65536
    @Override
    public Object invoke() {
        // nextInt gives 0..2147418111. Adding 65536 gives 65536..2147483647, so the sum never
        // overflows int.
        return Integer.valueOf(RandomSource.defaultRandom.getImpl().nextInt(2147418112) + 65536);
    }

    public RequestCodeGenerator(int arity) {
        super(arity);
    }
}
