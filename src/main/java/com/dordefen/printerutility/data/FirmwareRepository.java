/*
 * Both calls send a service name through Session.getInstance().executeService and parse the
 * response's string form with Gson into a typed list. Nothing is caught here, so a
 * JalvaliaException from the session, or a Gson parse error, reaches the caller.
 */
package com.dordefen.printerutility.data;

import com.dordefen.printerutility.data.model.FirmWareFontResult;
import com.dordefen.printerutility.data.model.LatestFirmware;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.impl.Session;

import java.util.List;
import java.util.Map;

/**
 * The dashboard's firmware repository: asks the backend's code services for the firmware and font
 * files of the MATT printers. Each service answers with a JSON array.
 */
public final class FirmwareRepository {

    /**
     * The newest firmware per printer model and chipset.
     */
    public final List<LatestFirmware> fetchLatestFirmware() throws JalvaliaException {
        Object response = Session.getInstance().executeService("GetFirmwareForMattPrinters", null, true);
        // The anonymous TypeToken subclass keeps the list's element type, which a plain class
        // literal would lose.
        return new Gson().fromJson(String.valueOf(response), new TypeToken<List<LatestFirmware>>() {
        }.getType());
    }

    /**
     * The files offered to a printer with the versions in params; the parameters go in the query
     * string as given, so values that need it arrive already URL-encoded.
     */
    public final List<FirmWareFontResult> fetchFirmwareFonts(Map<String, String> params) throws JalvaliaException {
        StringBuilder query = new StringBuilder("GetFirmwareFontsByPrinterModel");
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first parameter gets "?" and later ones "&", so {A=1, B=2} becomes
            // "GetFirmwareFontsByPrinterModel?A=1&B=2" in the map's iteration order.
            query.append(query.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=').append(param.getValue());
        }
        Object response = Session.getInstance().executeService(query.toString(), null, true);
        return new Gson().fromJson(String.valueOf(response), new TypeToken<List<FirmWareFontResult>>() {
        }.getType());
    }
}
