package com.pelsatro.net.pingpingping.v4preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * A support-library Fragment that hosts android.preference preferences, so that a settings screen
 * can be a ViewPager page or part of a support fragment transaction. Its default view lists the
 * screen's preferences; values persist in the default SharedPreferences.
 */
public class PreferenceFragment extends Fragment {
    public static final String TAG = "PreferenceFragment";
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return new ListView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen's own adapter fills the list, and a tap on a row opens that preference's editor.
        if (mPreferenceScreen != null && view instanceof ListView) {
            mPreferenceScreen.bind((ListView) view);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatchToManager("dispatchActivityStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatchToManager("dispatchActivityDestroy");
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId,
                mPreferenceScreen);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /**
     * The manager's activity callbacks are not public; they let it close open preference dialogs.
     */
    private void dispatchToManager(String methodName) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(mPreferenceManager);
        } catch (Exception e) {
            Log.w(TAG, methodName + ": " + e.toString());
        }
    }
}
