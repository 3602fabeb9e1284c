/*
 * Shows either a prebuilt Dialog handed in, or an AlertDialog built from a title, message and one
 * or two button labels kept in the argument Bundle, with button clicks reported to a weakly held
 * listener. The newInstance overload used decides the mode: the prebuilt dialog lives only in a
 * field, while the AlertDialog settings live in arguments and survive recreation. onCreate turns
 * the stored style number into a DialogFragment style and Holo theme for the argument mode, and
 * closes a recreated fragment that has neither. onCreateDialog then returns the prebuilt dialog or
 * builds the AlertDialog from the arguments.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Class encapsulates generic Alert dialog application wide.
 * 
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * Weak, so this fragment does not keep the listener alive. Only the six-argument newInstance
     * sets it, and it is not stored in arguments, so after recreation it is null and both click
     * handlers skip the callback.
     */
    private WeakReference<AlertDialogResultListener> listenerRef;

    private static final String KEY_TITLE = "title";

    private static final String KEY_TEXT = "text";

    private static final String KEY_POSB_LABEL = "posButton";

    private static final String KEY_NEGB_LABEL = "negButton";

    private static final String KEY_STYLE = "style";

    /**
     * Set only by newInstance(Dialog) and not kept in arguments, so it is lost if the fragment is
     * recreated by the framework; onCreate then closes the recreated fragment.
     */
    private Dialog dialog = null;

    /**
     * Sets no arguments, so onCreate skips style setup and onCreateDialog hands back this exact
     * dialog.
     */
    public static DialogFragment newInstance(Dialog dialog) {
        AlertDialogFragment frag = new AlertDialogFragment();
        frag.dialog = dialog;

        return frag;
    }

    /**
     * The style number is decoded later in onCreate. Passing a null negButtonLabel leaves the
     * negative button out.
     */
    public static DialogFragment newInstance(AlertDialogResultListener listener, int style, String title, String text,
            String posButtonLabel, String negButtonLabel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        frag.listenerRef = new WeakReference<AlertDialogResultListener>(listener);

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_TEXT, text);
        args.putString(KEY_POSB_LABEL, posButtonLabel);
        args.putString(KEY_NEGB_LABEL, negButtonLabel);
        args.putInt(KEY_STYLE, style);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Single-button form: forwards a null negative label, so the built dialog shows only the
     * positive button.
     */
    public static DialogFragment newInstance(AlertDialogResultListener listener, int style, String title,
            String text, String posButtonLabel) {
        return newInstance(listener, style, title, text, posButtonLabel, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dialog == null && getArguments() == null) {
            // Recreated from a prebuilt dialog that is gone: there is nothing to show.
            setShowsDialog(false);
            dismiss();
            return;
        }
        // Style and theme are applied only in argument mode; a prebuilt dialog keeps its own look.
        if (dialog == null) {
            int style = DialogFragment.STYLE_NORMAL;
            int theme = 0;
            int styleNum = getArguments().getInt(KEY_STYLE);
            // (styleNum - 1) % 6 only yields -5 to 5, so cases 6, 7 and 8 are never reached. An
            // unset style reads as 0, giving -1, so both switches fall through, style stays
            // STYLE_NORMAL and theme stays 0. Example: styleNum 6 gives 5, so STYLE_NORMAL with
            // Theme_Holo_Light_Dialog; styleNum 7 gives 0, which no case matches.
            switch ((styleNum - 1) % 6) {
                case 1:
                    style = DialogFragment.STYLE_NO_TITLE;
                    break;
                case 2:
                    style = DialogFragment.STYLE_NO_FRAME;
                    break;
                case 3:
                    style = DialogFragment.STYLE_NO_INPUT;
                    break;
                case 4:
                    style = DialogFragment.STYLE_NORMAL;
                    break;
                case 5:
                    style = DialogFragment.STYLE_NORMAL;
                    break;
                case 6:
                    style = DialogFragment.STYLE_NO_TITLE;
                    break;
                case 7:
                    style = DialogFragment.STYLE_NO_FRAME;
                    break;
                case 8:
                    style = DialogFragment.STYLE_NORMAL;
                    break;
            }
            // Only cases 4 and 5 can match here. Example: styleNum 5 gives 4, so STYLE_NORMAL with
            // Theme_Holo. styleNum 2 gives 1, so STYLE_NO_TITLE with theme 0. A styleNum below 1
            // gives a zero or negative remainder, because Java keeps the sign of the dividend, so
            // it matches no case.
            switch ((styleNum - 1) % 6) {
                case 4:
                    theme = android.R.style.Theme_Holo;
                    break;
                case 5:
                    theme = android.R.style.Theme_Holo_Light_Dialog;
                    break;
                case 6:
                    theme = android.R.style.Theme_Holo_Light;
                    break;
                case 7:
                    theme = android.R.style.Theme_Holo_Light_Panel;
                    break;
                case 8:
                    theme = android.R.style.Theme_Holo_Light;
                    break;
            }

            Log.d(TAG, "Setting style to:" + style + " theme:" + theme);
            // A theme of 0 leaves DialogFragment to choose its default theme for the style. This
            // runs in onCreate, before onCreateDialog, so the style applies to the dialog built
            // there.
            setStyle(style, theme);
        }
    }

    /**
     * Receives button clicks from the argument-built dialog only; a prebuilt dialog wires its own
     * buttons.
     */
    public interface AlertDialogResultListener {

        public void onPositiveClick();

        public void onNegativeClick();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog()");
        Dialog result;
        if (dialog != null) {
            Log.d(TAG, "Dialog already exists, returning existing!");
            result = dialog;
        } else {
            String title = getArguments().getString(KEY_TITLE);
            String text = getArguments().getString(KEY_TEXT);
            String posLabel = getArguments().getString(KEY_POSB_LABEL);
            String negLabel = getArguments().getString(KEY_NEGB_LABEL);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(text);
            builder.setPositiveButton(posLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The reference may never have been set, as after recreation, or its listener
                    // may have been collected. In either case the click only closes the dialog.
                    AlertDialogResultListener listener = listenerRef != null ? listenerRef.get() : null;
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });

            // A null label means a one-button dialog, as made by the five-argument newInstance.
            if (negLabel != null) {
                builder.setNegativeButton(negLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialogResultListener listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null) {
                            listener.onNegativeClick();
                        }
                    }
                });
            }
            result = builder.create();
        }
        return result;
    }
}
