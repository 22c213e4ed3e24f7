/*
 * Validates and saves the three AI settings typed into a dialog when its save button is clicked.
 * The handler reads key, model and endpoint and rejects the click with a toast if any is blank.
 * Otherwise it stores them through AiConfig, closes the dialog and then runs the optional
 * follow-up task.
 */
package app.io;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.dorbenia.webcloner.AiConfig;
import com.dorbenia.webcloner.MainActivity;
import com.dorbenia.webcloner.R;

public final class AiConfigSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextInputEditText keyInput;
    public final TextInputEditText modelInput;
    public final TextInputEditText endpointInput;
    public final Dialog dialog;
    /**
     * Optional and may be null; it runs only after a successful save and dismissal.
     */
    public final MainActivityTask onSaved;

    public AiConfigSaveListener(MainActivity activity, TextInputEditText keyInput, TextInputEditText modelInput,
                                TextInputEditText endpointInput, Dialog dialog, MainActivityTask onSaved) {
        this.activity = activity;
        this.keyInput = keyInput;
        this.modelInput = modelInput;
        this.endpointInput = endpointInput;
        this.dialog = dialog;
        this.onSaved = onSaved;
    }

    @Override
    public void onClick(View view) {
        MainActivity a = activity;
        String key = keyInput.getText() == null ? "" : keyInput.getText().toString().trim();
        String model = modelInput.getText() == null ? "" : modelInput.getText().toString().trim();
        String endpoint = endpointInput.getText() == null ? "" : endpointInput.getText().toString().trim();
        // A blank field keeps the dialog open and saves nothing, so partial settings never reach
        // storage; whitespace-only input counts as blank because each value is trimmed first.
        if (key.isEmpty() || model.isEmpty() || endpoint.isEmpty()) {
            a.showToast(a.getString(R.string.ai_need_config));
            return;
        }
        AiConfig config = new AiConfig();
        config.baseUrl = AiConfig.normalizeText(endpoint);
        config.apiKey = AiConfig.normalizeText(key);
        config.model = AiConfig.normalizeText(model);
        config.save(a);
        dialog.dismiss();
        a.showToast(a.getString(R.string.ai_saved));
        if (onSaved != null) {
            onSaved.run();
        }
    }
}
