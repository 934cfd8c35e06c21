package com.pelsatro.net.pingpingping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelsatro.net.pingpingping.v4preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Preference screen for the host expression list, the two reference hosts and the theme.
 */
public class SettingsFragment extends PreferenceFragment {
    public static final String TAG="PingSettings";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        // readAgain false writes defaults only on the first run.
        PreferenceManager.setDefaultValues(this.getActivity(), R.xml.preference, false);
        updatePreferences();
    }

    //helper functions
    private static ArrayList<Integer> parseAddressOctet(String octetExpr){
        // Parses comma-separated numbers and inclusive ranges; for example "1,5-7" gives
        // [1,5,6,7]. Values are not range-checked, duplicates are kept, and a reversed range such
        // as "7-5" adds nothing. A part that fails to parse is logged and skipped.
        ArrayList<Integer> res=new ArrayList<Integer>();
        int start,end;
        String[] octets;
        String[] octetRange;
        octets=octetExpr.split(",");
        for (String octet:octets){
            try {

                if (octet.contains("-")) {
                    // For "1-2-3", only the first two fields are used, giving 1..2.
                    octetRange=octet.split("-");
                    start=Integer.parseInt(octetRange[0]);
                    end=Integer.parseInt(octetRange[1]);
                    for (int i=start;i<=end;i++){
                        res.add(i);

                    }
                }else{
                    int num=Integer.parseInt(octet);
                    res.add(num);
                }
            }catch (Exception e) {
                Log.d(TAG,"parseAddressOctet exception: "+e.toString());
            }
        }
        return res;
    }

    /**
     * Parses IP address expressions into Iterable list of IP addresses
     */
    public static HashSet<String> parseAddressExpr(String addressExpr){
        // Needs four dot-separated parts, or it returns an empty set; extra parts are ignored. The
        // HashSet drops duplicate addresses.
        HashSet<String> res=new HashSet<String>();
        String[] octetExprs;
        ArrayList<Integer> octet1,octet2,octet3,octet4;
        try {
            octetExprs=addressExpr.split("\\.");

            octet1=parseAddressOctet(octetExprs[0]);
            octet2=parseAddressOctet(octetExprs[1]);
            octet3=parseAddressOctet(octetExprs[2]);
            octet4=parseAddressOctet(octetExprs[3]);
        }catch (Exception e) {
            Log.w(TAG,"parseAddressExpr "+addressExpr+" : "+e.toString());
            return res;
        }
        // ranges in the first octet yield no addresses
        if (octet1.size()<=1){
            // Yields the product of the octet list sizes; "10.0.0-1.1-254" gives 2*254 = 508
            // addresses.
            for (int i : octet1) {
                for (int j : octet2) {
                    for (int k : octet3) {
                        for (int l : octet4) {
                            res.add("" + i + "." + j + "." + k + "." + l);
                        }
                    }
                }
            }
        }
        return res;
    }





    /**
     * The recent expressions are stored as one ':'-joined string, so an entry must not contain
     * ':'. A non-null topEntry moves to the front and the list is cut to 5. "local" is appended
     * after the cut, so up to 6 entries can come back, and the result is written back.
     */
    private CharSequence[] csFromIpExprRecent(String topEntry) {
        String recentExprsStr=getSharedPrefVal(ConfigData.HOST_IP_EXPR_RECENT, getString(R.string.search_expr_default));
       LinkedList<String> exprList = new LinkedList<String>(Arrays.asList(recentExprsStr.split(":")));
        //move topEntry to the front, keep at most 5
        if (topEntry!=null) {
            exprList.remove(topEntry);
            exprList.add(0, topEntry);
            Log.i(TAG, "removed last1: " + exprList.size());
            while (exprList.size() > 5) {
                Log.i(TAG, "removed last2: " + exprList.size());
                exprList.remove(exprList.size() - 1);
                Log.i(TAG, "removed last3: " + exprList.size());
            }
        }
        if (!exprList.contains("local")){
            exprList.add(exprList.size(),"local");
        }
        Log.i(TAG, "recentExprsStr: " + recentExprsStr+" topEntry: "+topEntry);
        // For example, [a, b, local] becomes "a:b:local"; each entry is kept as it is.
        recentExprsStr=TextUtils.join(":", exprList);
        Log.i(TAG, "recentExprsStr: " + recentExprsStr+" topEntry: "+topEntry);

            setSharedPrefVal(ConfigData.HOST_IP_EXPR_RECENT, recentExprsStr);
        return exprList.toArray(new CharSequence[exprList.size()]);
    }

    private void updateSearchExprPref(PreferenceScreen root){
        final CharSequence[] cs=csFromIpExprRecent(null);
        final ListPreference listPref=(ListPreference)root.findPreference(getString(R.string.search_expr_title));
        listPref.setEntries(cs);
        listPref.setEntryValues(cs);
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());

                return true;
            }
        });
        String searchExpr=getSharedPrefVal(getString(R.string.search_expr_title),null);
        // cs is never empty because "local" is always appended, so cs[0] is a valid default.
        if (searchExpr == null) {
            setSharedPrefVal(getString(R.string.search_expr_title), cs[0].toString());
        }

        EditTextPreference editPref=(EditTextPreference)root.findPreference(getString(R.string.search_expr_add_title));

        editPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean res=false;
                String expr=newValue.toString();
                HashSet<String> addrSet=parseAddressExpr(expr);
                // An expression expanding to more than 5000 addresses is rejected and returning
                // false keeps the old value. One that yields no addresses still passes.
                if (addrSet.size()> 5000){
                    Toast.makeText(getActivity(),
                            String.format(getString(R.string.expr_limit_warning),addrSet.size(),5000),
                            Toast.LENGTH_SHORT).show();
                }else{
                    res=true;
                    // An accepted expression becomes the newest recent entry and the selected
                    // search expression.
                    CharSequence[] cs=csFromIpExprRecent(expr);
                    listPref.setEntries(cs);
                    listPref.setEntryValues(cs);
                    listPref.setSummary(newValue.toString());
                    listPref.setValue(expr);
                }
                return res;
            }
        });
    }

    private void updateRefHosts(PreferenceScreen root){
        final SettingsFragment settingsFragment=this;
        Preference.OnPreferenceChangeListener opcl=new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String ref=newValue.toString();
                try {
                    ref=ref.replace("https://","");
                    ref=ref.replace("http://","");
                    ref=ref.substring(0,ref.indexOf('/'));
                }catch (Exception e){
                    //not a url
                }
                settingsFragment.setSharedPrefVal(preference.getKey(),ref);
                preference.setSummary(ref);
                // Returning false stops the raw input from being stored; the cleaned value was
                // saved above.
                return false;
            }
        };
        EditTextPreference ref1Pref=(EditTextPreference)root.findPreference(getString(R.string.ref_host1_title));
        EditTextPreference ref2Pref=(EditTextPreference)root.findPreference(getString(R.string.ref_host2_title));
        ref1Pref.setOnPreferenceChangeListener(opcl);
        ref2Pref.setOnPreferenceChangeListener(opcl);

    }

    private void updateOtherPrefs(PreferenceScreen root){
        ListPreference listPref=(ListPreference)root.findPreference(getString(R.string.theme_title));
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Restarts the activity so initUi applies the chosen theme.
                getActivity().finish();
                Intent i = new Intent(SettingsFragment.this.getActivity(),PingMainActivity.class);
                SettingsFragment.this.startActivity(i);
                return true;
            }
        });
    }

    private void updatePreferences(){
        PreferenceScreen root = getPreferenceScreen();
        updateSearchExprPref(root);
        updateRefHosts(root);
        updateOtherPrefs(root);
    }

    public String getSharedPrefVal(String key,String def){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        return sharedPref.getString(key, def);
    }
    public void setSharedPrefVal(String key,String val){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key,val);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    public void onPause(){
        Log.d(TAG, "onPause");
        super.onPause();
    }
}
