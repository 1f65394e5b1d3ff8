/*
 * Shows a single-choice list of layouts with the module's current layout checked; picking one
 * saves it for moduleId, reports it to listener and closes the dialog, and every dismissal is
 * forwarded to dismissListener. The public fields are read when the dialog is built or clicked, so
 * they are set before it is shown.
 */
package app.download.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.world.football.news.latest.R;

import java.util.Arrays;

/** Lets the user choose the layout of a module's article list; the choice is stored with the module. */
public class SpeedDialogFragment extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static SpeedDialogFragment newInstance() {
        return new SpeedDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        final String[] values = getResources().getStringArray(R.array.layout_values);
        // A missing module or an empty stored layout falls back to the app's default layout.
        String current = module == null || TextUtils.isEmpty(module.getLayout()) ? appContext.settings.getDefaultLayout() : module.getLayout();
        // layout_entries and layout_values must line up by index; a current value that is not
        // among the values gives -1, so nothing is checked.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, Arrays.asList(values).indexOf(current), (dialog, which) -> {
                    // With no moduleId nothing is stored, and only the listener hears the choice.
                    if (moduleId != null) {
                        appContext.db.setModuleLayout(moduleId, values[which]);
                    }
                    if (listener != null) {
                        listener.onLayoutSelected(values[which]);
                    }
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
