// Stand-in for the rilixtech CountryCodePicker view (com.rilixtech.CountryCodePicker), written from
// SignUpActivity / ForgotPasswordActivity. A plain Spinner listing every region libphonenumber knows
// with its calling code, sorted by display name; it starts on the device locale's country (or the
// first one) and tells the listener when the user picks another.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner here; the library's picker is its own view that opens a searchable country dialog.
 */
public class CountryCodePicker extends Spinner {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private OnCountryChangeListener mOnCountryChangeListener;
    // Last position reported (or the initial one), so the spinner's first layout pass does not fire.
    private int mReportedPosition;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    /**
     * The library's own attributes in attrs are ignored; only Spinner reads them.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        List<Country> countries = loadCountries();
        // Closed, it shows just the calling code (e.g. "+64") so the number field beside it keeps its room;
        // the open list names the countries.
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getContext(), android.R.layout.simple_spinner_item, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText("+" + getItem(position).getPhoneCode());
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);

        int position = 0;
        String localeCountry = Locale.getDefault().getCountry();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIso().equalsIgnoreCase(localeCountry)) {
                position = i;
                break;
            }
        }
        mReportedPosition = position;
        setSelection(position, false);

        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != mReportedPosition) {
                    mReportedPosition = position;
                    if (mOnCountryChangeListener != null) {
                        mOnCountryChangeListener.onCountrySelected(getSelectedCountry());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private static List<Country> loadCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<Country>();
        for (String region : util.getSupportedRegions()) {
            String name = new Locale("", region).getDisplayCountry();
            countries.add(new Country(region, String.valueOf(util.getCountryCodeForRegion(region)), name));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
        return countries;
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        mOnCountryChangeListener = listener;
    }

    public Country getSelectedCountry() {
        return (Country) getSelectedItem();
    }

    /** Calling code of the selected country without "+", e.g. "886"; "" if none. */
    public String getSelectedCountryCode() {
        Country country = getSelectedCountry();
        return country != null ? country.getPhoneCode() : "";
    }
}
