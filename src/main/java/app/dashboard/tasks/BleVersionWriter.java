/*
 * Sends the printer's BLE version query as bytes. It builds a ZPL command set from ZplFactory,
 * asks it for the BLE version command and hands those bytes to the activity's printer through
 * writeMsgAsync. A null printer or a null command ends the body quietly with Unit, and no reply is
 * read here.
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

public final class BleVersionWriter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DashboardActivity activity;

     public BleVersionWriter(DashboardActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
       }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new BleVersionWriter(activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // invoke never suspends. The fresh instance from create runs to its end at once.
        BleVersionWriter writer = (BleVersionWriter) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        writer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        DashboardActivity activity = this.activity;
        // Skips building a command at all when no printer is attached.
        if (activity.printer != null) {
            Cmd cmd = new ZplFactory().create();
             // The field is copied to a local and checked again, so the write below uses one
             // non-null reference even if the field changes.
             RTPrinter printer = activity.printer;
            if (printer != null) {
         byte[] bleVersionCmd = cmd.getPrinterBleVersionCmd();
                if (bleVersionCmd != null) {
                    try {
                         // Any Throwable from the asynchronous write, errors included, is caught
                         // here and passed to ResultKt.createFailure.
                         printer.writeMsgAsync(bleVersionCmd);
                    } catch (Throwable th) {
                        // The failure is only wrapped. invokeSuspend still returns Unit, so the
                        // launched job completes normally.
                        ResultKt.createFailure(th);
                                              }
                }
            }
        }
        return Unit.INSTANCE;
   }
}
