/*
 * Runs one printer info request for the dashboard. It takes the activity's current printer, builds
 * a ZPL command set from ZplFactory and passes the printer to its getQueryPrinterInfoCmd. With no
 * printer, or a null command set, nothing is called and the body returns Unit.
 */
package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.ZplFactory;
import com.rt.printerlibrary.printer.RTPrinter;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;

public final class PrinterInfoQuery extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DashboardActivity activity;

    public PrinterInfoQuery(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
       }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PrinterInfoQuery(activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // invoke never suspends. The fresh instance from create runs to its end at once, and Unit
        // is returned.
        PrinterInfoQuery query = (PrinterInfoQuery) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        query.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Only Exception is caught and printed, so an Error still escapes invokeSuspend. BleVersionWriter, by
        // contrast, catches Throwable.
        try {
            RTPrinter printer = activity.printer;
            if (printer != null) {
                Cmd cmd = new ZplFactory().create();
                if (cmd != null) {
                    // The call's return value is not used here.
                    cmd.getQueryPrinterInfoCmd(printer);
                 }
            }
        } catch (Exception e) {
            e.printStackTrace();
                  }
        return Unit.INSTANCE;
    }
}
