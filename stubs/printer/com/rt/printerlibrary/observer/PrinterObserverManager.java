// The printer SDK stand-in: stands in for the vendor's printer SDK. Keeps the printer observers and
// hands each report to them on the main looper, as the SDK's callbacks arrive there.
package com.rt.printerlibrary.observer;

import android.os.Handler;
import android.os.Looper;

import com.rt.printerlibrary.bean.PrinterInfoBean;
import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterObserverManager {

    private static final PrinterObserverManager INSTANCE = new PrinterObserverManager();
    private final List<PrinterObserver> observers = new CopyOnWriteArrayList<>();

    public static PrinterObserverManager getInstance() {
        return INSTANCE;
    }

    public void add(PrinterObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void remove(PrinterObserver observer) {
        observers.remove(observer);
    }

    public void printerObserverCallback(PrinterInterface printerInterface, int state) {
        post(o -> o.printerObserverCallback(printerInterface, state));
    }

    public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] data) {
        post(o -> o.printerReadMsgCallback(printerInterface, data));
    }

    public void printerInfoCallback(PrinterInterface printerInterface, PrinterInfoBean bean, byte[] data) {
        post(o -> o.printerInfoCallback(printerInterface, bean, data));
    }

    public void onBtVersion(String btVersion, boolean isGD) {
        post(o -> o.onBtVersion(btVersion, isGD));
    }

    private interface Call {
        void on(PrinterObserver observer);
    }

    private void post(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (PrinterObserver observer : observers) call.on(observer);
        });
    }
}
