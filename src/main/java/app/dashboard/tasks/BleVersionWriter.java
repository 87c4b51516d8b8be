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
 * Sends the BLE version request from the ZPL command set to activity.printer. It does nothing when
 * the printer or the command bytes are null.
 */
public final class BleVersionWriter extends SuspendLambda implements Function2 {
    public final DashboardActivity activity;

     public BleVersionWriter(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
       }

    @Override
    public final Continuation c(Object obj, Continuation continuation) {
        return new BleVersionWriter(activity, continuation);
    }

    @Override
    public final Object j(Object obj, Object obj2) {
        BleVersionWriter writer = (BleVersionWriter) c((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.a;
        writer.p(unit);
        return unit;
    }

    @Override
    public final Object p(Object obj) {
        ResultKt.u(obj);
        DashboardActivity activity = this.activity;
        if (activity.printer != null) {
            Cmd cmd = new ZplFactory().create();
             // The field is read again into a local and rechecked, so a value cleared after the
             // first check is not used.
             RTPrinter printer = activity.printer;
            if (printer != null) {
         byte[] bleVersionCmd = cmd.getPrinterBleVersionCmd();
                if (bleVersionCmd != null) {
                    try {
                         // Any Throwable from the asynchronous write, errors included, is caught
                         // here and passed to ResultKt.f.
                         printer.writeMsgAsync(bleVersionCmd);
                    } catch (Throwable th) {
                        ResultKt.f(th);
                                              }
                }
            }
        }
        return Unit.a;
   }
}
