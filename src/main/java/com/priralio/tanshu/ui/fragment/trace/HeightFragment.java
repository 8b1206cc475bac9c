package com.priralio.tanshu.ui.fragment.trace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.priralio.tanshu.R;

/**
 * The height tab of the trace sheet. The server sends no height data, so it only says so.
 */
public class HeightFragment extends Fragment {

    /**
     * refId names whose trace is shown; it is not needed while there is no height data.
     */
    public static HeightFragment newInstance(String refId) {
        return new HeightFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_height, container, false);
    }
}
