package com.vm.shadowsocks.fragment;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments: keeps the host context in {@link #context} from attach on,
 * for the subclasses' onCreateDialog.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
