/*
 * Adapts the clone engine's progress listener to the service by passing percent, current count and
 * message unchanged to CloneService.reportProgress, together with the owning service.
 */
package app.io;

import com.dorbenia.webcloner.CloneEngine;
import com.dorbenia.webcloner.CloneService;

public final class CloneEventForwarder implements CloneEngine.Listener {
    public final CloneService service;

    public CloneEventForwarder(CloneService service) {
        this.service = service;
    }

    @Override
    public void onProgress(int percent, int current, String message) {
        CloneService.reportProgress(this.service, percent, current, message);
    }
}
