// Stand-in for the country item of the rilixtech CountryCodePicker library (com.rilixtech.Country),
// written from SignUpActivity / ForgotPasswordActivity, which receive it in onCountrySelected.
package com.rilixtech;

public class Country {
    private final String mIso;
    private final String mPhoneCode;
    private final String mName;

    public Country(String iso, String phoneCode, String name) {
        mIso = iso;
        mPhoneCode = phoneCode;
        mName = name;
    }

    /** Region code, e.g. "TW". */
    public String getIso() {
        return mIso;
    }

    /** Calling code without "+", e.g. "886". */
    public String getPhoneCode() {
        return mPhoneCode;
    }

    public String getName() {
        return mName;
    }

    // Shown by the picker's open list.
    @Override
    public String toString() {
        return mName + " (+" + mPhoneCode + ")";
    }
}
