/*
 * Supplies random request codes as a no-argument Kotlin function, through one shared INSTANCE.
 */
package app.activityresult;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.random.Random;

public final class RequestCodeGenerator extends Lambda implements Function0 {
    public static final RequestCodeGenerator INSTANCE = new RequestCodeGenerator(0);

    // Random request code that is never below 65536
    @Override
    public Object invoke() {
        // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives at most 2147483647 and
        // never overflows int.
        return Integer.valueOf(Random.Default.nextInt(2147418112) + 65536);
    }

    public RequestCodeGenerator(int arity) {
        super(arity);
    }
}
