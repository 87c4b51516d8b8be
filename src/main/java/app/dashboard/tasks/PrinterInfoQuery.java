package app.dashboard.tasks;

import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.ZplFactory;
import com.rt.printerlibrary.printer.RTPrinter;

import e8.Function2;
import o8.CoroutineScope;
import u7.Unit;
import w7.Continuation;
import y7.SuspendLambda;
import e6.ResultKt;

/**
 * Asks a ZPL command object to query printer info from activity.printer. It does nothing when no
 * printer is set.
 */
public final class PrinterInfoQuery extends SuspendLambda implements Function2 {
    public final DashboardActivity activity;

    public PrinterInfoQuery(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
       }

    @Override
    public final Continuation c(Object obj, Continuation continuation) {
        return new PrinterInfoQuery(activity, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        PrinterInfoQuery query = (PrinterInfoQuery) c((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.a;
        query.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        ResultKt.u(obj);
        // Only Exception is caught and printed, so an Error still escapes p. BleVersionWriter, by
        // contrast, catches Throwable.
        try {
            RTPrinter printer = activity.printer;
            if (printer != null) {
                Cmd cmd = new ZplFactory().create();
                if (cmd != null) {
                    // The printer is passed in directly, and the return value of the call is not
                    // used.
                    cmd.getQueryPrinterInfoCmd(printer);
                 }
            }
        } catch (Exception e) {
            e.printStackTrace();
                  }
        return Unit.a;
    }
}
